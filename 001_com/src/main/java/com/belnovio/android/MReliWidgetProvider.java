/*
 * Drives a home-screen widget that shows thumbnails for two videos taken from a JSON array kept in
 * shared preferences, and opens MReliPlayerActivity on the video behind a tapped slot. A system
 * update broadcast starts a repeating alarm that sends REFRESH_ACTION every 10 seconds. Each
 * refresh advances a shared index through the array, picks the next two entries and redraws every
 * widget instance. The index, the two picked entries and one RemoteViews are static, so they
 * outlive the per-broadcast provider objects and are shared by all instances and callbacks, while
 * onDeleted cancels the alarm.
 */
package com.belnovio.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MReliWidgetProvider extends AppWidgetProvider {	
    private static final String PLAY_ACTION = "com.belnovio.android.action.widget.play";
    private static final String REFRESH_ACTION = "com.belnovio.android.action.widget.refresh";
    public static final String URI_SCHEME = "belnovio_widget";    
    
    /**
     * Position of the entry last placed in the second slot; setCurrentFiles moves it forward two
     * steps per call, wrapping by the array length.
     */
    private static int _currentIndex = 0;
    private static JSONObject _currentFile1 = null;
    private static JSONObject _currentFile2 = null;
    /**
     * One RemoteViews reused for every widget instance; initView builds it lazily with both click
     * handlers attached, and afterwards only its image contents and visibility change.
     */
    private static RemoteViews _view;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Utility.LogW("debug", "onUpdate");     
        // Picks the next pair before drawing, so a system update also rotates the shown videos.
        setCurrentFiles(context);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {        
        super.onReceive(context, intent);
        Utility.LogW("debug", "onReceive");
        String action = intent.getAction();
        Utility.LogW("debug", "action = " + action);
        // The final push below sends _view to the widgets for every action, so it must exist even
        // when no update has run yet in this process.
        if (_view == null)
        	initView(context);
        if (action.equals(REFRESH_ACTION)) {
        	setCurrentFiles(context);
        	AppWidgetManager appWidgeManger = AppWidgetManager.getInstance(context);
            int[] appIds = appWidgeManger.getAppWidgetIds(new ComponentName(context, MReliWidgetProvider.class));
            final int N = appIds.length;
            for (int i = 0; i < N; i++) {
                int appWidgetId = appIds[i];
                updateAppWidget(context, appWidgeManger, appWidgetId);
            } 
        } else if (action.equals(PLAY_ACTION)) {
        	// Slot 1 plays the first picked entry; any other seq value, including the default 0
        	// when the extra is absent, plays the second.
        	int seq = intent.getIntExtra("seq", 0);
        	if (seq == 1) {
	        	if (_currentFile1 != null) {
		            Intent newAct = new Intent(context, MReliPlayerActivity.class);
					try {
						newAct.putExtra("file", _currentFile1.getString("path"));
	                    // The start comes from a broadcast receiver context rather than an
	                    // activity, which is why the new-task flag is needed.
	                    newAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    Utility.LogW("debug", "play file: " + _currentFile1.getString("path"));
	                    context.startActivity(newAct);	                    
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
        	} else {
        		if (_currentFile2 != null) {
		            Intent newAct = new Intent(context, MReliPlayerActivity.class);
					try {
						newAct.putExtra("file", _currentFile2.getString("path"));
                        newAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utility.LogW("debug", "play file: " + _currentFile2.getString("path"));
                        context.startActivity(newAct);	                    
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        	}
        }
        else if(action.endsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && !URI_SCHEME.equals(intent.getScheme())) {
          Intent newIntent = new Intent(REFRESH_ACTION);
          PendingIntent newPending = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
          alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000, newPending);
       }     
       // Pushes the shared view to every instance whatever the action was, so a tap or an
       // unrelated broadcast also re-sends the current thumbnails.
       AppWidgetManager appWidgeManger = AppWidgetManager.getInstance(context);
       int[] appIds = appWidgeManger.getAppWidgetIds(new ComponentName(context, MReliWidgetProvider.class));
       appWidgeManger.updateAppWidget(appIds, _view);
    }
    
    @Override
    public void onDeleted (Context context, int[] appWidgetIds) {
        Utility.LogW("debug", "onDeleted");
        // Builds a PendingIntent equal to the one the alarm was set with (same action, request
        // code 0), which is what lets cancel find it; deleting any one instance stops refreshing
        // for all.
        Intent newIntent = new Intent(REFRESH_ACTION);
        PendingIntent newPending = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(newPending);
    }
    
    @Override
    public void onDisabled(Context context)
    {
        Utility.LogW("debug", "onDisabled");
    }

    @Override
    public void onEnabled(Context context)
    {
        Utility.LogW("debug", "onEnabled");
    }
    
    /**
     * Rotates the pair: an index past the end restarts at 0, otherwise it steps once; that entry
     * fills slot 1 and the next fills slot 2. With 5 entries and index 0, slot 1 gets 1 and slot 2
     * gets 2; the next call gives 3 and 4, then 0 and 1. With one entry both slots get entry 0. A
     * null or empty array keeps the previous pair.
     */
    private static void setCurrentFiles(Context context) {
    	 JSONArray videos = updateVideos(context);
    	 if (videos != null) {
    		 int size  = videos.length();
    		 Utility.LogW("debug", "setCurrentFiles, size = " + String.valueOf(size));
    		 if (size > 0) {
    			 try {
    				 if (_currentIndex >= size)
    					 _currentIndex = 0;
    				 else
    					 _currentIndex = (_currentIndex + 1) % size;
    				 _currentFile1 = (JSONObject) videos.get(_currentIndex);
    				 _currentIndex = (_currentIndex + 1) % size;
    				 _currentFile2 = (JSONObject) videos.get(_currentIndex);
    			 } catch (JSONException e) {
					e.printStackTrace();
				}
    		 }
    	 }
    }
    
    /**
     * Tapping VideoLayout1 or VideoLayout2 sends PLAY_ACTION with seq 1 or 2, which onReceive maps
     * to a slot.
     */
    private static void initView(Context context) {
    	if (_view == null) {
    		_view = new RemoteViews(context.getPackageName(), R.layout.widget);
    		 Intent intent = new Intent(PLAY_ACTION);
    		 intent.putExtra("seq", 1);
    		 PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    		 _view.setOnClickPendingIntent(R.id.VideoLayout1, pIntent);
    		 intent = new Intent(PLAY_ACTION);
    		 intent.putExtra("seq", 2);
    		 // distinct request code, otherwise the first PendingIntent (seq 1) is reused
    		 pIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
    		 _view.setOnClickPendingIntent(R.id.VideoLayout2, pIntent);
    	}
    }
    
    /**
     * Shows each slot's "sample" string as an image URI and hides the image when the value is
     * empty. A slot with no picked entry keeps whatever the shared view last showed. Called once
     * per widget id from onUpdate and from the refresh branch.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgeManger, int appWidgetId) {
        Utility.LogW("debug", "updateAppWidget appWidgetId = " + String.valueOf(appWidgetId));
        initView(context);
        
        if (_currentFile1 != null) {
        	String sample = null;
			try {
				// A missing key only logs the exception and leaves sample null.
				sample = _currentFile1.getString("sample");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    if (!Utility.stringIsEmpty(sample)) {
		    	Utility.LogW("debug", "sample = " + sample);
		    	_view.setViewVisibility(R.id.VideoSample1, View.VISIBLE);
		    	_view.setImageViewUri(R.id.VideoSample1, Uri.parse(sample));
		    } else {
		    	_view.setViewVisibility(R.id.VideoSample1, View.GONE);
		    }
        }
        if (_currentFile2 != null) {
        	String sample = null;
			try {
				sample = _currentFile2.getString("sample");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    if (!Utility.stringIsEmpty(sample)) {
		    	Utility.LogW("debug", "sample = " + sample);
		    	_view.setViewVisibility(R.id.VideoSample2, View.VISIBLE);
		    	_view.setImageViewUri(R.id.VideoSample2, Uri.parse(sample));
		    } else {
		    	_view.setViewVisibility(R.id.VideoSample2, View.GONE);
		    }
        }

        appWidgeManger.updateAppWidget(appWidgetId, _view);
    }
    
    /**
     * Reads the array stored under "video" in the private "moliwidget" preferences; returns null
     * when the value is empty or not valid JSON, which setCurrentFiles treats as no videos.
     */
    public static JSONArray updateVideos(Context context) {
    	JSONArray videos = null;
    	SharedPreferences preference = context.getSharedPreferences("moliwidget", Context.MODE_PRIVATE);
        final String data = preference.getString("video", "");
        Utility.LogW("debug", "data = " + data);
        if (!Utility.stringIsEmpty(data)) {
        	try {
				videos = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return videos;
    }
}
