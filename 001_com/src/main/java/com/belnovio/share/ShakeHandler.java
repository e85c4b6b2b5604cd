/*
 * Treats a strong accelerometer reading as a shake and uses it to open or refresh the share
 * screen. The constructor registers the listener, and dispose must be called to unregister it and
 * stop vibration. A shake acts only when sharing is enabled and Wi-Fi is connected. On the share
 * screen it refreshes that screen. On the player screen it vibrates and starts or refreshes the
 * share screen, unless a connected, online remote service already exists.
 */
package com.belnovio.share;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.ShareActivity;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;

public class ShakeHandler implements SensorEventListener {
	
	private Context _context;
	private SensorManager _sensorManager = null;
	private Vibrator _vibrator = null;
	public ShakeHandler(Context context) {
		_context = context;
		_sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		_sensorManager.registerListener(this,
				_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void dispose() {
		_vibrator.cancel();
		_sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {

			// Any single axis above 13 in magnitude counts as a shake. Values are in m/s² and
			// include gravity.
			if ((Math.abs(values[0]) > 13 || Math.abs(values[1]) > 13 || Math
					.abs(values[2]) > 13)) {
				Utility.LogD("Debug",
						String.format("x=%f,y=%f,z=%f", values[0], values[1],
								values[2]));
				if (Setting.getIsOpenShare()
						&& Reachability.getInstance().isWiFiConnected()) {
					Context currentContext = Utility.getCurrentContext();
					if (currentContext != null
							&& currentContext instanceof ShareActivity
							&& !((ShareActivity) currentContext).isFinishing()) {
						((ShareActivity)currentContext).refresh();
					}
					else if (currentContext != null
							&& currentContext instanceof MReliPlayerActivity) {
						MReliPlayerActivity activity = ((MReliPlayerActivity) currentContext);
						if (!activity.isFinishing()
								&& !activity.IsFromOuter()
								&& !activity.isBusy()) {

							if (ShareHelper.getInstance() != null) {
								RemoteService connectedService = ShareHelper
										.getInstance().getRemoteService();
								if (connectedService != null
										&& connectedService.getConnected()
										&& !connectedService.getOffline())
									return;// 已经连接上就不再提示
							}
							// An Android vibration pattern starts with a delay, then alternates
							// vibrate and pause durations in milliseconds. Repeat index -1 plays
							// it once.
							_vibrator.vibrate(new long[] { 100, 10, 100, 1000 }, -1);
							ShareActivity shareActivity = ShareActivity
									.getInstance();
							// One shake fires many sensor events, and the willStart flag keeps
							// them from launching the share screen again before its instance
							// exists.
							if (shareActivity == null && !ShareActivity.willStart) {
								ShareActivity.willStart = true;
								final Intent intent = 
										new Intent(_context, ShareActivity.class);
								_context.startActivity(intent);
							}
							else if (shareActivity != null && !shareActivity.isFinishing()) {
								shareActivity.refresh();
							}
						}
					}
				}
			}
		}
	}

}
