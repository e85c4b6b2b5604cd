package com.belnovio.android.activity;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plain main() that "starts the app" by running {@link Start} under Robolectric's sandbox.
 */
public final class StartMain {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// Robolectric's main thread is not a daemon thread: exit explicitly.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
