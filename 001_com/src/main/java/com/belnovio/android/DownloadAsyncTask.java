/*
 * Runs the request on a background thread and delivers the result through onPostExecute, so the
 * callback runs on the UI thread.
 */
package com.belnovio.android;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovio.android.fragment.SettingFragment;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.model.SpecialtopicData;
import com.belnovio.util.MRUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the recommended-apps JSON of the settings page and hands the parsed list to the callback.
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, List<SpecialtopicData>> {
	private final Context _context;
	private final SettingFragment.RecommendCallback _callback;

	public DownloadAsyncTask(Context context, SettingFragment.RecommendCallback callback) {
		_context = context;
		_callback = callback;
	}

	@Override
	protected List<SpecialtopicData> doInBackground(String... urls) {
		// Only the first url passed to execute is fetched.
		String json = HttpRequest.httpRequestString(urls[0]);
		// When the request gives no response, the callback gets an empty list instead of null.
		return json == null ? new ArrayList<SpecialtopicData>() : MRUtility.parseJson(_context, json);
	}

	@Override
	protected void onPostExecute(List<SpecialtopicData> list) {
		_callback.run(list);
	}
}
