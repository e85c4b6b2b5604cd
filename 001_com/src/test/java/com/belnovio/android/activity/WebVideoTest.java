/*
 * Tests the web video screens against a fresh WebServiceStub, one for each test: the category list
 * with paging, search, the details screen with its seasons and episodes, and the episode page that
 * plays or caches a video. setUp installs the content provider, checks the database, points the
 * server domain at the stub and registers an observer. The observer collects every PlayItem posted
 * as "notify_playactivity_begin". Each test builds its activity or fragment, idles the main looper
 * until the data shows, and checks what is shown against the stub's catalogue JSON or its request
 * log. tearDown removes the observer and stops the stub.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.clickInSheet;
import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.sheet;
import static com.belnovio.android.activity.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.fragment.WebVideoFragment;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.ParseResultImp;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.UrlParseSource;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web video jobs against the web service stand-in: category, search, details, episode page. */
@RunWith(RobolectricTestRunner.class)
public class WebVideoTest {
	private WebServiceStub stub;
	/**
	 * These are the PlayItems posted for playing, in order; the episode tests read the first one.
	 */
	private final List<PlayItem> played = new ArrayList<PlayItem>();
	private final MRObserver player = new MRObserver() {
		public void notify(String name, Object sender, Object data) {
			played.add((PlayItem) data);
		}
	};

	@Before
	public void setUp() throws Exception {
		stub = new WebServiceStub();
		stub.start();
		// The provider is replaced in every test, unlike Screens.launch, which sets it only when
		// none is set.
		BaseContentProvider.Default = new MoliContentProvider();
		DBHelper.checkDatabase();
		// The domain is set before any screen is built, so every screen's request goes to this
		// test's stub.
		Setting.setConfig("ServerDomain", stub.domain());
		ObserverManager.getInstance().addObserver("notify_playactivity_begin", player);
	}

	@After
	public void tearDown() {
		ObserverManager.getInstance().removeObserver(player);
		stub.stop();
	}

	/** The titles of the video cells a list shows. */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		// A null adapter gives an empty list, so the idle conditions can be polled before loading
		// ends. Each row is built fresh with getView and searched for every WebVideoTitle view, so
		// one row can add several titles.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			collect(adapter.getView(i, null, list), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getId() == R.id.WebVideoTitle)
			out.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), out);
	}

	private List<String> catalogueTitles(int category) throws Exception {
		List<String> out = new ArrayList<String>();
		// The catalogue's "videos" are filtered by their "category" field, which gives the titles
		// the server can return for that category.
		JSONArray videos = stub.catalogue().getJSONArray("videos");
		for (int i = 0; i < videos.length(); i++)
			if (videos.getJSONObject(i).getInt("category") == category)
				out.add(videos.getJSONObject(i).getString("title"));
		return out;
	}

	@Test
	public void categoryPagesThroughTheServersList() throws Exception {
		MRBaseActivity host = Robolectric.buildActivity(MRBaseActivity.class).setup().get();
		WebVideoFragment fragment = new WebVideoFragment();
		Bundle args = new Bundle();
		args.putInt("categoryId", 1);
		fragment.setArguments(args);
		// The fragment is hosted under the activity's content view; its first page loads once the
		// transaction runs on the main looper.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// The first page shows 18 of the 20 videos in category 1.
		idleUntil(() -> fragment.getView() != null && titles((ListView) fragment.getView().findViewById(R.id.webvideolist)).size() == 18);
		ListView list = (ListView) fragment.getView().findViewById(R.id.webvideolist);
		assertTrue(catalogueTitles(1).containsAll(titles(list)));

		// The second page brings the remaining 2, so the total reaches 20.
		fragment.onLoadMore();
		idleUntil(() -> titles(list).size() == 20);
		assertTrue(titles(list).containsAll(catalogueTitles(1)));
		// Both pages hold all 20: the footer says so instead of loading on.
		ArrayList<View> footer = new ArrayList<View>();
		// The last adapter position is the footer row; once every video is loaded, it shows the
		// webvideo_loaded text exactly once.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewsWithText(footer, host.getString(R.string.webvideo_loaded), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, footer.size());
	}

	@Test
	public void searchShowsTheMatchingVideosOnly() throws Exception {
		// The "key" extra starts a search for "station", which only "Northern Station" matches.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("key", "station")).setup().get();
		idleUntil(() -> !titles(search._listView).isEmpty());
		assertEquals(Arrays.asList("Northern Station"), titles(search._listView));

		// "zebra" matches nothing, so the empty view shows and the list has no titles.
		search.search("zebra");
		idleUntil(() -> search.findViewById(R.id.EmptyView).getVisibility() == View.VISIBLE);
		assertEquals(0, titles(search._listView).size());
	}

	/** The details of "Northern Station": season 1 has 8 episodes on site 1, season 2 has 6 on site 2. */
	private WebVideoInfoActivity openDetails() throws Exception {
		WebVideoInfoActivity details = Robolectric.buildActivity(WebVideoInfoActivity.class, new Intent().putExtra("vid", 201)).setup().get();
		idleUntil(() -> episodes(details) != null && episodes(details).getAdapter() != null);
		return details;
	}

	private static GridView episodes(WebVideoInfoActivity details) {
		return (GridView) details.findViewById(R.id.WebVideoInfoEpisodeGridViewLayout);
	}

	@Test
	public void detailsShowTheServersSeasonsAndEpisodes() throws Exception {
		WebVideoInfoActivity details = openDetails();
		ViewGroup seasons = (ViewGroup) details.findViewById(R.id.WebVideoInfoEpisodeScrollview);
		assertEquals(2, seasons.getChildCount());
		assertEquals("Season 1", ((TextView) seasons.getChildAt(0)).getText().toString());
		assertEquals(8, episodes(details).getAdapter().getCount());

		// Tapping the second season's label loads its 6 episodes. The request log shows that
		// season 2 is fetched with cid 2012 and siteid 2.
		seasons.getChildAt(1).performClick();
		idleUntil(() -> episodes(details).getAdapter() != null && episodes(details).getAdapter().getCount() == 6);
		assertTrue(stub.requests.toString().contains("/moli20/videonav?vid=201&cid=2012&siteid=2"));
	}

	@Test
	public void detailsOfAVideoTheServerDoesNotKnowSayItAndClose() throws Exception {
		// For vid 999 the stub knows no video, so the screen shows an error toast and finishes.
		WebVideoInfoActivity details = Robolectric.buildActivity(WebVideoInfoActivity.class, new Intent().putExtra("vid", 999)).setup().get();
		idleUntil(details::isFinishing);
		assertEquals(details.getString(R.string.webvideoinfo_msg_error), ShadowToast.getTextOfLatestToast());
	}

	/** Taps episode 3 of season 1 and opens its page as the details screen asks. */
	private WebVideoInfoBrowerActivity openEpisode3() throws Exception {
		Setting.sync();
		// The episode tests need the "config_enable_lua_parse" flag that the settings sync turns
		// on, so this waits for it.
		idleUntil(() -> Setting.getConfigBoolean("config_enable_lua_parse", false));
		WebVideoInfoActivity details = openDetails();
		// Position 2 is episode 3. Its page URL holds vid 201, then 2011 and 1, then 3.html.
		episodes(details).getAdapter().getView(2, null, episodes(details)).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(stub.baseUrl() + "/page/201/2011/1/3.html", page.getStringExtra("webUrl"));
		return Robolectric.buildActivity(WebVideoInfoBrowerActivity.class, page).setup().get();
	}

	@Test
	public void episodePageParsesToTheMediaUrlAndPlays() throws Exception {
		Robolectric.buildActivity(MReliPlayerActivity.class).setup();
		WebVideoInfoBrowerActivity episode = openEpisode3();
		WebView web = (WebView) episode.findViewById(R.id.moliwebview);
		String url = episode.getIntent().getStringExtra("webUrl");
		// The WebViewClient's page-start callback is called directly, and the title is fed through
		// the page's JavaScript object. The play button becomes enabled once the page has been
		// parsed.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		episode.getBrowserLocaljsObject().getTitle("Northern Station 3");
		View play = episode.findViewById(R.id.WebViewPlayBtn);
		idleUntil(play::isEnabled);

		play.performClick();
		assertEquals(1, played.size());
		// The parsed media URL keeps the page's path, with 3.m3u8 in place of 3.html; pageUrl
		// holds the episode page.
		assertEquals(stub.baseUrl() + "/media/201/2011/1/3.m3u8", played.get(0).videoPath);
		assertEquals(url, played.get(0).pageUrl);
	}

	private static IParseResult result(String url, VideoDefinition vd) {
		// This builds a parse result for the media url with the given definition, to be passed
		// straight to parseSuccess2.
		ParseResultImp result = new ParseResultImp(url);
		result.setVideoDefinition(vd);
		return result;
	}

	@Test
	public void theDefinitionClosestBelowTheSettingIsPlayed() throws Exception {
		Robolectric.buildActivity(MReliPlayerActivity.class).setup();
		WebVideoInfoBrowerActivity episode = openEpisode3();
		String url = episode.getIntent().getStringExtra("webUrl");
		// With the setting at HD, the results offer BluRay, SD and None, and the test expects SD,
		// the closest definition below HD, to be played.
		Setting.setPlayDefinition(VideoDefinition.VideoDefinition_HD.ordinal());
		episode.parseSuccess2(new UrlParseSource(url), Arrays.asList(result("bluray.m3u8", VideoDefinition.VideoDefinition_BluRay),
				result("sd.m3u8", VideoDefinition.VideoDefinition_SD), result("none.m3u8", VideoDefinition.VideoDefinition_None)), false);
		episode.getBrowserLocaljsObject().getTitle("Northern Station 3");
		View play = episode.findViewById(R.id.WebViewPlayBtn);
		idleUntil(play::isEnabled);

		play.performClick();
		assertEquals("sd.m3u8", played.get(0).videoPath);
	}

	@Test
	public void episodeSheetOpensAnotherEpisodeAndCacheSheetActsOnTheDownload() throws Exception {
		WebVideoInfoBrowerActivity episode = openEpisode3();
		WebView web = (WebView) episode.findViewById(R.id.moliwebview);
		shadowOf(web).getWebViewClient().onPageStarted(web, episode.getIntent().getStringExtra("webUrl"), null);
		episode.getBrowserLocaljsObject().getTitle("Northern Station 3");
		idleUntil(episode.findViewById(R.id.WebViewPlayBtn)::isEnabled);

		// The download button queues a Downloading for vid 201, and the cache button shows a sheet
		// whose rows are tagged with download ids.
		episode.findViewById(R.id.WebViewdownloadBtn).performClick();
		Downloading queued = Downloading.getDownloadingByWebVideoId(201).get(0);
		episode.findViewById(R.id.WebViewCache).performClick();
		idleUntil(() -> sheet(episode).findViewWithTag(queued.id) != null);
		tapRow(sheet(episode), queued.id);
		// Deleting from the row's sheet and confirming with OK leaves no downloads for vid 201,
		// and the lookup then returns null.
		clickInSheet(episode, R.string.popup_delete);
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		assertNull(Downloading.getDownloadingByWebVideoId(201));

		// The episode button shows the episode grid in a sheet. Position 4 is episode 5, and
		// tapping it loads its page in the same web view.
		episode.findViewById(R.id.WebViewEpisode).performClick();
		GridView grid = (GridView) sheet(episode).findViewById(R.id.WebVideoInfoEpisodeEpisodeLayout);
		grid.getAdapter().getView(4, null, grid).performClick();
		assertEquals(stub.baseUrl() + "/page/201/2011/1/5.html", shadowOf(web).getLastLoadedUrl());
	}
}
