package com.jalronor.android.partner.yk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belnovio.android.util.Utility;
import com.belnovio.android.common.BaseSetting;

public class YKService extends Service {
	String logUrl = null;
	String logUrlArg = null;
	int count = 0;
	String pluginUrl = null;
	String yunpanUrl = null;
	String partnerId = null;
	String pluginName = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver receiver = new YKReceiver(this);

	@Override
	public void onCreate() {
		Utility.LogD("YK", "YKService onCreate");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseSetting.getPackageName()  + ".intent.action.YKPlugin");
		registerReceiver(receiver, filter);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Utility.LogD("YK", "YKService onDestroy");
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	boolean started = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utility.LogD("YK", "YKService onStartCommand");

		logUrl = intent.getStringExtra("logUrl");
		logUrlArg = intent.getStringExtra("logUrlArg");
		String pluginUrlTemp = intent.getStringExtra("pluginUrl");

		PluginLoader.instance().load(pluginUrlTemp);

		return START_NOT_STICKY;
	}
}
