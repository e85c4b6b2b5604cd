/*
 * Checks with Robolectric that MRUtility.popToMainActivity finishes an activity registered through
 * Utility.addContext. The activity is unregistered at the end so it stays out of later tests.
 */
package com.belnovio.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belnovio.android.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRUtilityTest {
	@Test
	public void popToMainActivityFinishesTheTrackedScreens() {
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		Utility.addContext(screen);
		MRUtility.popToMainActivity();
		assertTrue(screen.isFinishing());
		Utility.removeContext(screen);
	}
}
