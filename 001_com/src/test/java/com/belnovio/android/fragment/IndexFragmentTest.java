/*
 * Runs the home screen of the launcher activity against the local web-service stub. The stub also
 * acts as the HTTP proxy, and its request log can be counted by path. Helpers find the
 * pinned-header list, then the gallery among its laid-out children, and report the screen as
 * loaded once the gallery has an adapter and a section header exists. The tests cover posters,
 * sections and images, pull-to-refresh, taps that open details, a section's more link, an
 * unreachable server, and an image download cut off midway.
 */
package com.belnovio.android.fragment;

import static com.belnovio.android.activity.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.view.MRIndexGalleryView;
import com.belnovio.android.view.PinnedHeaderListView;
import com.belnovio.model.WebVideoContext;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {
	private WebServiceStub server;
	private MReliPlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		// As the launcher's onDestroy does: an earlier test's image loader thread has ended.
		MRImageLoader.destoryInstance();
		// The image loader is reset before the stub starts, so no loader from an earlier test
		// serves this one.
		server = new WebServiceStub();
		server.start();
		server.useAsHttpProxy();
		// Unlike the favourites tests, this always replaces the provider.
		BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());
	}

	@After
	public void tearDown() {
		server.stop();
		// Shuts down the shared download helper so its work does not run into the next test.
		DownloadHelper.getInstance().destory();
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(MReliPlayerActivity.class).setup().get();
		// The main fragment is set asynchronously. The wait ends only when it is an IndexFragment
		// whose view holds the list.
		idleUntil(() -> activity.getMainFragment() instanceof IndexFragment && list() != null);
	}

	private PinnedHeaderListView list() {
		View root = activity.getMainFragment().getView();
		// Returns null until the fragment has a view, which lets idleUntil keep polling.
		return root == null ? null : (PinnedHeaderListView) root.findViewById(R.id.webvideo_recommand_list);
	}

	private MRIndexGalleryView gallery() {
		PinnedHeaderListView list = list();
		// The gallery is a child row of the list. This finds it only while it is laid out, and
		// returns null otherwise.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof MRIndexGalleryView)
				return (MRIndexGalleryView) list.getChildAt(i);
		return null;
	}

	private boolean loaded() {
		MRIndexGalleryView gallery = gallery();
		// The section header's title view appears only once the recommend data has been bound.
		return gallery != null && gallery.getAdapter() != null && activity.findViewById(R.id.header) != null;
	}

	private int requests(String path) {
		int n = 0;
		// toArray takes a fixed copy of the log, so the count runs over an array that requests
		// arriving at the same time cannot change.
		for (String r : server.requests.toArray(new String[0]))
			n += r.contains(path) ? 1 : 0;
		return n;
	}

	@Test
	public void homeShowsTheServersPostersAndSectionsWithImages() throws Exception {
		start();
		idleUntil(this::loaded);
		MRIndexGalleryView gallery = gallery();
		// The first load gives four posters, and the first one is "Harbor Lights".
		assertEquals(4, gallery.getAdapter().getCount());
		assertEquals("Harbor Lights", ((TextView) gallery.getChildAt(0).findViewById(R.id.gallery_title)).getText().toString());
		assertEquals("Movie", ((TextView) activity.findViewById(R.id.header)).getText().toString());
		assertEquals("Iron Orchard", ((TextView) activity.findViewById(R.id.WebVideoTitle)).getText().toString());
		// The stand-in's images are 160 px wide; the placeholders are smaller.
		ImageView poster = (ImageView) gallery.getChildAt(0).findViewById(R.id.gallery_icon);
		ImageView cell = (ImageView) activity.findViewById(R.id.WebVideoImg);
		// Waits until both views show downloaded 160 px bitmaps instead of placeholders.
		idleUntil(() -> width(poster) == 160 && width(cell) == 160);
	}

	private static int width(ImageView view) {
		// Any non-bitmap drawable, or none at all, counts as width 0.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void pullToRefreshLoadsTheListsAgain() throws Exception {
		// A device's window is in touch mode, so the list keeps its pull header at the top.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		start();
		idleUntil(this::loaded);
		// Marking the second catalogue video as a poster makes the next fetch return five posters.
		// A count of 5 therefore proves the refresh reloaded.
		server.catalogue().getJSONArray("videos").getJSONObject(1).put("poster", true);
		PinnedHeaderListView list = list();
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
		// The drag goes down at y 200, then moves and lifts at y 600, which is a 400 px pull from
		// the top.
		idleUntil(() -> gallery().getAdapter().getCount() == 5);
		// Two recommend requests: the first load and the refresh.
		assertEquals(2, requests("/moli20/recommend"));
	}

	@Test
	public void aPosterOrACellOpensTheVideosDetails() throws Exception {
		start();
		idleUntil(this::loaded);
		// Drops the activities started during launch, so the next read sees only the one the tap
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MRIndexGalleryView gallery = gallery();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap on the first poster.
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebVideoInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The tap also stores the chosen video as the shared current video. Its id is 101 for the
		// first poster.
		assertEquals(101, WebVideoContext.shareInstance.getCurrentWebVideo().id);

		// The tappable cell is the parent of the title view, and its video has id 105.
		View cell = (View) activity.findViewById(R.id.WebVideoTitle).getParent();
		assertTrue(cell.performClick());
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebVideoInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(105, WebVideoContext.shareInstance.getCurrentWebVideo().id);
	}

	@Test
	public void aSectionsMoreOpensItsCategory() throws Exception {
		start();
		idleUntil(this::loaded);
		ViewGroup header = (ViewGroup) activity.findViewById(R.id.header).getParent();
		assertTrue(header.findViewById(R.id.section_more).performClick());
		idleUntil(() -> activity.getMainFragment() instanceof WebVideoFragment);
		// The first section's more link opens the category with id 1, shown under the header
		// "Movie".
		assertEquals(1, activity.getMainFragment().getArguments().getInt("categoryId"));
	}

	@Test
	public void withTheServerDownTheHomeShowsItsEmptyView() throws Exception {
		// Stopped before launch, so every service request fails.
		server.stop();
		// The cache folder outlives runs; nothing may be cached for this address.
		new File(Setting.getCacheFile(Setting.getPosterWebVideoUrl())).delete();
		new File(Setting.getCacheFile(Setting.getRecommendWebVideoUrl())).delete();
		start();
		View empty = activity.findViewById(R.id.EmptyView);
		assertNotNull(empty);
		idleUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.emptymsg_webvideo),
				((TextView) empty.findViewById(R.id.ListEmptyTextView)).getText().toString());
	}

	@Test
	public void anImageCutOffMidDownloadLeavesNoFileBehind() throws Exception {
		start();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.png");
		// The socket listens on loopback with a backlog of 1, on a port the system picks.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// A chunked answer whose connection closes after the first chunk.
				try (Socket s = host.accept()) {
					// The chunk size 100 is hex for 256. Exactly 256 bytes follow, and the socket
					// then closes without the final zero-length chunk, so the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n".getBytes());
					s.getOutputStream().write(new byte[256]);
				} catch (IOException ignored) {
				}
			}).start();
			// Must throw IOException. The fail call below is reached only if it returns normally.
			MRImageLoader.loadImageFromWeb("http://127.0.0.1:" + host.getLocalPort() + "/cut.png", file.getPath());
			fail("the cut-off download reports no error");
		} catch (IOException expected) {
		}
		// The partly written file must have been removed.
		assertFalse(file.exists());
	}
}
