package com.belnovio.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: "starts the app" under Robolectric and prints what is on screen.
 * Run with: mvn -q test-compile exec:exec@start-fork (the name does not match surefire's includes).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		WebServiceStub server = new WebServiceStub();
		server.start();
		server.useAsHttpProxy();
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());

		ActivityController<MReliPlayerActivity> controller = Robolectric.buildActivity(MReliPlayerActivity.class).setup();
		MReliPlayerActivity activity = controller.get();
		waitUntilReady(activity);
		System.out.println("Started " + activity.getClass().getName() + " with ServerDomain " + Setting.getServerDomain());
		dump(activity.getWindow().getDecorView(), "");
		server.stop();
	}

	/**
	 * Idles the main looper until the starter screen is gone and the home screen has loaded. The
	 * looper's clock advances with each step, so delayed messages (the home's first load) run.
	 */
	static void waitUntilReady(MReliPlayerActivity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		View starter = activity.findViewById(R.id.StarterLayout);
		while (System.currentTimeMillis() < end && starter.getVisibility() != View.GONE) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ");
		}
	}
}
