/*
 * Checks that a TimeExpiringLruCache entry put with a 1000 ms lifetime is still returned after 999
 * ms of shadow clock time and gone at exactly 1000 ms, while an entry put without a lifetime
 * stays.
 */
package com.belnovio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeExpiringLruCacheTest {
	@Test
	public void entriesWithALifeTimeExpireOthersStay() {
		TimeExpiringLruCache<String, String> cache = new TimeExpiringLruCache<String, String>(10);
		cache.put("short", "a", 1000);
		cache.put("kept", "b");
		ShadowSystemClock.advanceBy(Duration.ofMillis(999));
		assertEquals("a", cache.get("short"));
		// The expiry boundary is inclusive: at 1000 ms elapsed, get already returns null.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertNull(cache.get("short"));
		assertEquals("b", cache.get("kept"));
	}
}
