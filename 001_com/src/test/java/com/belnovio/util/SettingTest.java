/*
 * Starts a local WebServiceStub and points the ServerDomain config at it. It then checks that
 * Setting.sync copies the server's data into config values: the settings, the version, the
 * categories, sites and sorts, the per-category filters and the category totals. Before the sync,
 * the test edits the catalogue, so some asserted values come straight from those edits.
 */
package com.belnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.stub.WebServiceStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private WebServiceStub server;

	@Before
	public void setUp() throws Exception {
		server = new WebServiceStub();
		server.start();
		BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncWritesTheServersSettingsIntoConfig() throws Exception {
		JSONObject data = server.catalogue();
		// The catalogue object is live: the server builds its next answer from it, so these edits
		// reach the data sync receives.
		data.getJSONObject("setting").put(Setting.CONFIG_WEBVIDEOCACHE, "600");
		data.put("version", 7);
		// A setting_rt of 0 lies more than 60 s in the past, so sync asks the server again. The
		// total is cleared so the wait below can tell when the new value has been written.
		Setting.setConfig("setting_rt", "0");
		Setting.setConfig(Setting.CONFIG_SETTINGTOTALVIDEO, "");
		// Sync finishes its writes in the background, so the loop polls every 50 ms for at most 30
		// s.
		Setting.sync();
		// The category totals are written last.
		for (long end = System.currentTimeMillis() + 30000; Setting.getConfig(Setting.CONFIG_SETTINGTOTALVIDEO) == null && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals("7", Setting.getConfig("setting_version"));
		assertEquals("600", Setting.getConfig(Setting.CONFIG_WEBVIDEOCACHE));
		// Nothing here sets this key, so its "true" can only come from the catalogue's setting
		// section.
		assertEquals("true", Setting.getConfig("config_enable_lua_parse"));
		// Both sides go through JSONArray.toString, so the comparison does not depend on how the
		// stored text is formatted.
		assertEquals(data.getJSONArray("categories").toString(), new JSONArray(Setting.getConfig(Setting.CONFIG_SETTINGCATEGORY)).toString());
		assertEquals(data.getJSONArray("sites").toString(), new JSONArray(Setting.getConfig(Setting.CONFIG_SETTINGSITE)).toString());
		assertEquals(data.getJSONArray("sorts").toString(), new JSONArray(Setting.getConfig(Setting.CONFIG_SETTINGSORT)).toString());
		// Filters are stored per category id as a key suffix; category 2 must offer "UK", a value
		// found in its own videos.
		assertTrue(Setting.getConfig(Setting.CONFIG_SETTINGFILTER + "_2").contains("\"UK\""));
		// The server counts the catalogue videos in each category, and 20 is the count for the one
		// named Movie.
		assertEquals("20", new JSONObject(Setting.getConfig(Setting.CONFIG_SETTINGTOTALVIDEO)).getString("Movie"));
	}
}
