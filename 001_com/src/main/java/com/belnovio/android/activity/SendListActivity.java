package com.belnovio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The auto-send screen the share code reports to while it is open; nothing starts it, so
 * getInstance() stays null.
 */
public class SendListActivity extends Activity {
	private static SendListActivity _instance;
	public Handler MessageListener = new Handler();

	public static SendListActivity getInstance() {
		return _instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
	}

	@Override
	protected void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	public void startRefreshServiceTimer() {
	}
}
