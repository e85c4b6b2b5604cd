/*
 * Runs WebApi calls against a local WebServiceStub and checks how they use the cache. A list
 * fetched online is later served from its cache file when the network is gone, and a missing cache
 * file then gives an error. A cache older than the web video cache time makes a call with true ask
 * the server again. Every call reports through the shared AsyncRequest, whose callbacks append to
 * answers, and next(count) waits for the count-th answer.
 */
package com.belnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.stub.WebServiceStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
	private WebServiceStub server;
	/** What each call handed back: the result, or "error". */
	private final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * Answers arrive asynchronously into a synchronized list, and next polls that list for them.
	 */
	private final AsyncRequest source = new AsyncRequest() {
		public void RequestComplete(Object context, Object result) {
			answers.add(result);
		}

		public void RequestError(Object context, int errorId, String message) {
			answers.add("error");
		}
	};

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

	/**
	 * Waits at most 30 s, then asserts exactly count answers have come, so a missing or extra
	 * answer fails. For example, next(2) returns the second answer.
	 */
	private Object next(int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; answers.size() < count && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals(count, answers.size());
		return answers.get(count - 1);
	}

	@Test
	public void offlineTheHomeListsComeFromTheCache() throws Exception {
		// This first online call writes the cache file that the offline call reads after the
		// server is stopped.
		WebApi.getRecommendWebVideo(source, 1, false);
		assertEquals(4, ((List<?>) next(1)).size());
		server.stop();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the device looks offline to any code that reads
		// ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);
		WebApi.getRecommendWebVideo(source, 1, true);
		assertEquals(4, ((List<?>) next(2)).size());
		// With the poster cache file deleted and no network, nothing is left to answer from, so
		// the call must report "error".
		new File(Setting.getCacheFile(Setting.getPosterWebVideoUrl())).delete();
		WebApi.getPosterWebVideo(source, 2, true);
		assertEquals("error", next(3));
	}

	@Test
	public void cacheFirstAsksTheServerOnceTheCacheIsOlderThanWebVideoCache() throws Exception {
		WebApi.getPosterWebVideo(source, 1, false);
		next(1);
		WebApi.getPosterWebVideo(source, 1, true);
		next(2);
		// The second call was answered from the fresh cache, so the server saw only one request.
		assertEquals(1, server.requests.size());
		File cached = new File(Setting.getCacheFile(Setting.getPosterWebVideoUrl()));
		// Ages the cache file by 1000 s, past the web video cache time, so the next call with true
		// fetches again.
		cached.setLastModified(System.currentTimeMillis() - 1000 * 1000L);
		WebApi.getPosterWebVideo(source, 1, true);
		next(3);
		assertEquals(2, server.requests.size());
	}
}
