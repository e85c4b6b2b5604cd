/*
 * Starts a WebServiceStub, points the ServerDomain setting at it and syncs the settings, then
 * waits until the synced config_enable_lua_parse flag is true before any parse runs. The cases
 * then resolve page URLs to media URLs through the plugin parser's asyncParse2 and through
 * VideoUrlParserJob. The stub records each request, so the cases can check which pages were
 * actually fetched.
 */
package com.belnovio.android.plugin;

import static com.belnovio.android.activity.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.VideoUrlParserJob;
import com.belnovio.model.UrlParseSource;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page parse through the Lua parser package, switched on by the settings the service sends. */
@RunWith(RobolectricTestRunner.class)
public class LuaParserTest {
	private WebServiceStub stub;

	@Before
	public void setUp() throws Exception {
		stub = new WebServiceStub();
		stub.start();
		// The content provider and database are set up before Setting is used.
		BaseContentProvider.Default = new MoliContentProvider();
		DBHelper.checkDatabase();
		Setting.setConfig("ServerDomain", stub.domain());
		Setting.sync();
		// Blocks until the sync has stored the flag, so every case runs with the parse switched
		// on.
		idleUntil(() -> Setting.getConfigBoolean("config_enable_lua_parse", false));
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** The first media URL parsed from a page, or "failed". */
	private Object parse(String page) throws InterruptedException {
		// Gets the first result's URL or "failed"; poll gives null if neither callback runs within
		// 60 s.
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		// Only parseSuccess2 and parseFailed feed the queue; the single-result parseSuccess is
		// ignored.
		PluginFactory.single().getParserPlugin().asyncParse2(new UrlParseSource(page), new IVideoParserCallback() {
			public void parseSuccess(IParseSource source, IParseResult result, boolean isCache) {
			}

			public void parseSuccess2(IParseSource source, List<IParseResult> results, boolean isCache) {
				answer.add(results.get(0).getVideoUrl());
			}

			public void parseFailed(IParseSource source, ParserException error) {
				answer.add("failed");
			}
		}, true);
		return answer.poll(60, TimeUnit.SECONDS);
	}

	@Test
	public void onlyExistingEpisodePagesParse() throws Exception {
		// The media path repeats the page's numbers, for example page 401/4011/3/7.html gives
		// media 401/4011/3/7.m3u8.
		assertEquals(stub.baseUrl() + "/media/401/4011/3/7.m3u8", parse(stub.baseUrl() + "/page/401/4011/3/7.html"));
		assertEquals("failed", parse(stub.baseUrl() + "/moli20/poster"));
		assertEquals("failed", parse(stub.baseUrl() + "/page/401/4011/3/13.html"));
		// Episode 13 was requested from the stub, so its failure comes from the page's answer and
		// not from a skipped fetch.
		assertTrue(stub.requests.toString().contains("/page/401/4011/3/13.html"));
	}

	@Test
	public void parserJobResolvesAPageUrlToItsMedia() throws Exception {
		final String page = stub.baseUrl() + "/page/202/2021/1/4.html";
		final String[] media = new String[1];
		VideoUrlParserJob job = new VideoUrlParserJob(RuntimeEnvironment.getApplication(), page, new VideoUrlParserJob.VideoUrlParserCallback() {
			public void OnCompleted(String webUrl, String title, String videoUrl, String duration) {
				media[0] = videoUrl;
			}
		});
		job.run(true);
		// The test reports the page as finished itself after starting the job.
		job.onPageFinished(page);
		// The callback may run later, so this waits until it has set the URL.
		idleUntil(() -> media[0] != null);
		assertEquals(stub.baseUrl() + "/media/202/2021/1/4.m3u8", media[0]);
	}
}
