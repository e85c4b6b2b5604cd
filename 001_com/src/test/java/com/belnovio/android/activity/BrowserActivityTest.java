/*
 * Each test starts a local WebServiceStub, points the ServerDomain setting at it and opens
 * BrowserActivity. It then acts through the search bar, the bookmark and download popups and the
 * WebView client's callbacks. Popup screens stack in a BookmarkContainer, and top reads the last
 * one pushed. Results are checked both on screen and in the stored Bookmark and Downloading rows.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.clickInSheet;
import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovio.android.BookmarkContainer;
import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.view.BookmarkView;
import com.belnovio.android.view.SearchBar;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The browser and its bookmark popup; a WebView loads nothing here, so page events are driven. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	private WebServiceStub stub;
	private BrowserActivity browser;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		stub = new WebServiceStub();
		stub.start();
		BaseContentProvider.Default = new MoliContentProvider();
		DBHelper.checkDatabase();
		// Points ServerDomain at the stub, so the screen's server calls reach it.
		Setting.setConfig("ServerDomain", stub.domain());
		browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		web = (WebView) browser.findViewById(R.id.moliwebview);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void type(String text) {
		SearchBar bar = (SearchBar) browser.findViewById(R.id.SearchBar);
		bar.SearchText.setText(text);
		// Sends the keyboard's search action, the same path as pressing search after typing.
		bar.SearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** What the WebView would report for a page: its start, its end and its title (through local_obj). */
	private void visit(String url, String title) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		// Reports the title the way page script would through jsObj, since no script runs here.
		browser.jsObj.getTitle(title);
		idle();
	}

	@Test
	public void addressBarLoadsAUrlAndSearchesWords() {
		type("http://www.site-a.example/show");
		assertEquals("http://www.site-a.example/show", shadowOf(web).getLastLoadedUrl());
		type("sky whale");
		// Text that is not a URL becomes a search query, with the space encoded as +.
		assertEquals("http://www.soku.com/v?keyword=sky+whale", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backFromPagesWhoseTitlesWereNotReportedGoesOneStep() {
		String base = stub.baseUrl() + "/page/202/2021/1/";
		for (int n = 1; n <= 3; n++) {
			type(base + n + ".html");
			// Each load is also pushed onto the shadow's history, so back has entries to step
			// through.
			shadowOf(web).pushEntryToHistory(base + n + ".html");
		}
		browser.onBackPressed();
		// From 3.html, one step back lands on 2.html.
		assertEquals(base + "2.html", web.getUrl());
	}

	private BookmarkView openBookmarks() {
		browser.findViewById(R.id.WebViewBookmarkBtn).performClick();
		return (BookmarkView) top();
	}

	private View top() {
		BookmarkContainer stack = (BookmarkContainer) browser._popView.findViewById(R.id.BookmarkContainer);
		return stack.getChildAt(stack.getChildCount() - 1);
	}

	private static ListView list(View bookmarks) {
		return (ListView) bookmarks.findViewById(R.id.bookmark_listview);
	}

	/** Types a name into the top edit screen and saves it. */
	private void save(String name) {
		((EditText) top().findViewById(R.id.bookmark_editNameText)).setText(name);
		idle();
		top().findViewById(R.id.RightView).performClick();
		idle();
	}

	@Test
	public void bookmarkAddedInThePopupIsListedAndOpensItsPage() {
		String page = stub.baseUrl() + "/page/202/2021/1/4.html";
		visit(page, "City Desk 4");
		openBookmarks();
		// bookmark_current starts a bookmark for the page just visited, and save then names and
		// stores it.
		browser._popView.findViewById(R.id.bookmark_current).performClick();
		idle();
		save("City Desk 4");
		ListView bookmarks = list(top());
		// The saved bookmark sits at position 1 of the two rows, which is the position tapped
		// below.
		assertEquals(2, bookmarks.getAdapter().getCount());
		// The bookmark button turns selected once the current page is bookmarked.
		assertTrue(browser.findViewById(R.id.WebViewBookmarkBtn).isSelected());

		// Moving to the home page first lets the tap's load of the bookmarked page show up as a
		// change in WebUrl.
		browser.setUrl(Setting.getHomeUrl());
		View row = bookmarks.getAdapter().getView(1, null, bookmarks);
		bookmarks.performItemClick(row, 1, 1);
		assertEquals(page, browser.WebUrl);
		assertNull(browser._popView);
	}

	@Test
	public void folderMadeInThePopupOpensAsItsOwnList() {
		BookmarkView root = openBookmarks();
		root.findViewById(R.id.RightView).performClick();
		root.findViewById(R.id.LeftView).performClick();
		idle();
		save("Series");
		// With no bookmarks seeded, the first child of the root (parent id 0) is the folder just
		// saved.
		Bookmark folder = Bookmark.getBookmarkByParentId(0).get(0);
		assertEquals(Bookmark.BOOKMARKTYPE.FOLDER, folder.type);

		root.findViewById(R.id.RightView).performClick();
		ListView bookmarks = list(root);
		// Position 1 is the folder row. Opening it pushes a BookmarkView for that folder's id,
		// which has no entries yet.
		bookmarks.performItemClick(bookmarks.getAdapter().getView(1, null, bookmarks), 1, 1);
		assertEquals(folder.id, ((BookmarkView) top())._bookmarkId);
		assertEquals(0, list(top()).getAdapter().getCount());
	}

	private static void addBookmark(String name) {
		Bookmark bookmark = new Bookmark();
		bookmark.name = name;
		bookmark.url = "http://www.site-b.example/" + name;
		bookmark.type = Bookmark.BOOKMARKTYPE.URL;
		Bookmark.insert(bookmark);
	}

	@Test
	public void checkedBookmarksAreDeletedTogether() {
		addBookmark("one");
		addBookmark("two");
		addBookmark("three");
		BookmarkView root = openBookmarks();
		root.findViewById(R.id.RightView).performClick();
		ListView bookmarks = list(root);
		for (int position : new int[] { 1, 3 })
			bookmarks.getAdapter().getView(position, null, bookmarks).findViewById(R.id.bookmark_checkbox).performClick();
		root.findViewById(R.id.DeleteContainer).performClick();
		// The delete asks for confirmation, and clickButton presses the dialog's popup_delete
		// button.
		clickButton(ShadowDialog.getLatestDialog(), R.string.popup_delete);

		List<Bookmark> left = Bookmark.getBookmarkByParentId(0);
		// Of the 3 bookmarks inserted, checking rows 1 and 3 deletes 2 and leaves 1 in storage.
		// The list, which counts one row besides the bookmarks, falls to 2.
		assertEquals(1, left.size());
		assertEquals(2, bookmarks.getAdapter().getCount());
	}

	private List<String> history() {
		List<String> urls = new ArrayList<String>();
		List<Bookmark> days = Bookmark.getHistoryByParentId(0);
		// History has two levels: rows under parent 0 group the visits, and each group's children
		// are the visits. A null first level means there is no history at all.
		for (int i = 0; days != null && i < days.size(); i++)
			for (Bookmark visit : Bookmark.getHistoryByParentId(days.get(i).id))
				urls.add(visit.url);
		return urls;
	}

	@Test
	public void historyIsWrittenOnlyWhenThePrivacySettingAllowsIt() {
		String first = stub.baseUrl() + "/page/202/2021/1/1.html", second = stub.baseUrl() + "/page/202/2021/1/2.html";
		// 0xFFFF & ~2 = 0xFFFD clears just the bit of value 2, which is enough to keep the visit
		// out of history.
		Setting.setPrivacyMask(0xFFFF & ~2);
		visit(first, "City Desk 1");
		assertTrue(history().isEmpty());

		Setting.setPrivacyMask(0xFFFF);
		visit(second, "City Desk 2");
		// Only the second visit, made with every bit set, is recorded.
		assertEquals(java.util.Arrays.asList(second), history());
	}

	@Test
	public void aParsedPageShowsPlayAndDownload() throws Exception {
		Setting.sync();
		// Setting.sync completes asynchronously, so the test waits until the synced config turns
		// config_enable_lua_parse on.
		idleUntil(() -> Setting.getConfigBoolean("config_enable_lua_parse", false));
		View play = browser.findViewById(R.id.WebViewPlayBtn), download = browser.findViewById(R.id.downloadBtn);
		assertEquals(View.GONE, play.getVisibility());

		visit(stub.baseUrl() + "/page/203/2031/2/5.html", "The Lodgers 5");
		// Parsing is asynchronous, so the play button is awaited rather than checked at once, and
		// download is checked after it.
		idleUntil(() -> play.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, download.getVisibility());
	}

	@Test
	public void thePagesDownloadIsListedInTheDownloadSheetAndDeletedFromItsRowSheet() throws Exception {
		Setting.sync();
		idleUntil(() -> Setting.getConfigBoolean("config_enable_lua_parse", false));
		visit(stub.baseUrl() + "/page/203/2031/2/5.html", "The Lodgers 5");
		View download = browser.findViewById(R.id.downloadBtn);
		idleUntil(() -> download.getVisibility() == View.VISIBLE);

		browser.findViewById(R.id.WebVideoDownloadListBtn).performClick();
		// download_current queues the parsed page's video; the queued row is found by the web
		// video id -999 it is stored under.
		browser._popView.findViewById(R.id.download_current).performClick();
		idle();
		Downloading queued = Downloading.getDownloadingByWebVideoId(-999).get(0);
		// Tapping the row, found by its id tag, opens the row sheet, whose delete item asks for an
		// OK.
		tapRow(browser._popView.findViewById(R.id.dialog_listview), queued.id);
		clickInSheet(browser, R.string.popup_delete);
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		idle();
		assertNull(Downloading.getDownloadingByWebVideoId(-999));
		// Both storage and the sheet's list must lose the row: the query returns null and no view
		// carries the row's tag.
		assertNull(browser._popView.findViewById(R.id.dialog_listview).findViewWithTag(queued.id));
	}
}
