/*
 * Runs the favourites screen against a local web-service stub that records every request it
 * receives. A video starred on its details screen shows up in the favourites grid. A refresh sends
 * its id to the service, and edit mode deletes both the bookmark and the stored video. Before each
 * test, setUp starts the stub, points the server-domain setting at it, installs a content provider
 * if none is set and checks the database. tearDown stops the stub.
 */
package com.belnovio.android.fragment;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.clickInSheet;
import static com.belnovio.android.activity.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.view.MRWebVideoListView;
import com.belnovio.model.Bookmark;
import com.belnovio.model.WebVideo;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DBHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
	/**
	 * The tests wait on the stub's request log to know when a screen has talked to the service.
	 */
	private WebServiceStub server;

	/** One row per three videos: the favourites grid. */
	private static ListAdapter videos(MRWebVideoListView list) {
		// The favourites list wraps its grid adapter in a HeaderViewListAdapter. Unwrapping it
		// leaves only the video rows, with no header or footer rows mixed in.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Before
	public void setUp() throws Exception {
		server = new WebServiceStub();
		server.start();
		// A provider left by an earlier test is kept. One is created only when none is set.
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		// This runs before any screen is built, so every service URL the screens form points at
		// the stub.
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());
		DBHelper.checkDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The details screen of "Harbor Lights", once its intro has come from the service. */
	private WebVideoInfoActivity openDetails() throws Exception {
		Intent details = new Intent(RuntimeEnvironment.getApplication(), WebVideoInfoActivity.class).putExtra("vid", 101);
		WebVideoInfoActivity info = Robolectric.buildActivity(WebVideoInfoActivity.class, details).setup().get();
		// Waits until the stub has served the intro for video 101, so the star acts on loaded
		// details.
		idleUntil(() -> server.requests.toString().contains("videointro?vid=101"));
		return info;
	}

	@Test
	public void listsTheVideoStarredOnItsDetailsAndEditModeRemovesIt() throws Exception {
		WebVideoInfoActivity info = openDetails();
		// RightView in the details action bar is the star. Clicking it once adds the favourite, as
		// the last test asserts.
		info.getSupportActionBar().getCustomView().findViewById(R.id.RightView).performClick();

		MRBaseActivity activity = Robolectric.buildActivity(MRBaseActivity.class).setup().get();
		FavoriteFragment fragment = new FavoriteFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		MRWebVideoListView list = (MRWebVideoListView) fragment.getView().findViewById(R.id.WebVideoListView);
		// Waits until the adapter exists and holds one row. A single favourite fills one grid row.
		idleUntil(() -> list.getAdapter() != null && videos(list).getCount() == 1);
		ArrayList<View> shown = new ArrayList<View>();
		videos(list).getView(0, null, list).findViewsWithText(shown, "Harbor Lights", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());

		// Clearing the log makes the next wait match only requests sent by this refresh.
		server.requests.clear();
		fragment.doRefresh();
		// The refresh asks the service about the starred video by passing its id in the vids
		// parameter.
		idleUntil(() -> server.requests.toString().contains("vids=101"));

		// These steps enter edit mode from the action bar, select all, press delete and confirm
		// the dialog's OK button.
		activity.getCustomActionBar().getRightView().performClick();
		fragment.getView().findViewById(R.id.AllSelectContainer).performClick();
		fragment.getView().findViewById(R.id.DeleteContainer).performClick();
		clickButton(ShadowDialog.getLatestDialog(), R.string.ok);
		idleUntil(() -> videos(list).getCount() == 0);
		// After the delete, the lookup by parent id returns null rather than an empty list, and
		// video 101 is no longer stored.
		assertNull(Bookmark.getBookmarkByParentId(-10));
		assertNull(WebVideo.getWebVideoById(101));
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.EmptyView).getVisibility());
	}

	@Test
	public void pullToRefreshWithNoFavouritesCloses() throws Exception {
		MRBaseActivity activity = Robolectric.buildActivity(MRBaseActivity.class).setup().get();
		FavoriteFragment fragment = new FavoriteFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		MRWebVideoListView list = (MRWebVideoListView) fragment.getView().findViewById(R.id.WebVideoListView);
		idleUntil(() -> list.getAdapter() != null);
		long now = SystemClock.uptimeMillis();
		// This is a 400 px downward drag: down at y 200, move to y 600, up at y 600. It starts the
		// list's pull-to-refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
		// The pull header's spinner shows while a refresh runs and goes once it completes.
		View spinner = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		// With no favourites the refresh still has to finish. The test passes once the spinner in
		// the pull header's first child is gone.
		idleUntil(() -> spinner.getVisibility() == View.GONE);
	}

	@Test
	public void unstarringOnTheDetailsAsksThenRemovesTheFavourite() throws Exception {
		WebVideoInfoActivity info = openDetails();
		View star = info.getSupportActionBar().getCustomView().findViewById(R.id.RightView);
		// The first click stars the video, which adds one bookmark.
		star.performClick();
		assertEquals(1, Bookmark.getBookmarkByParentId(-10).size());

		// The second click does not unstar at once. It opens a sheet, so the bookmark stays until
		// the remove action is picked.
		star.performClick();
		assertEquals(1, Bookmark.getBookmarkByParentId(-10).size());
		clickInSheet(info, R.string.action_removefavorite);
		assertNull(Bookmark.getBookmarkByParentId(-10));
		// The star keeps the resource id of the icon it shows in its tag. This lets the test check
		// that the empty-star icon is back.
		assertEquals(R.drawable.icon_nostar_details, star.getTag());
	}
}
