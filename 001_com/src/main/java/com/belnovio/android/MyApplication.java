/*
 * Sets global app state at process start and, on Android 4.0 and later, starts the CocosPlayTiny
 * runtime with a cache folder under the local folder.
 */
package com.belnovio.android;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;

import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.belnovio.android.common.AppType;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;

public class MyApplication extends Application
{
    public static String GAME_CHANNEL_ID = "YOUR_GAME_CHANNEL_ID"; //申请的channelId
    public static String GAME_CHANNEL_KEY = "YOUR_GAME_CHANNEL_KEY";//申请的key
    
	@Override
	public void onCreate()
	{
	    // Runs before super.onCreate so the shared context and app type are set before the rest of
	    // onCreate uses Utility.
	    init();
		super.onCreate();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            String rootpath = PreferenceManager.getDefaultSharedPreferences(
                    this).getString("rootpath", "");
            // An unset "rootpath" preference falls back to "GameCache", which initRootPath joins
            // to the local folder.
            if(rootpath.equals(""))
            {
                rootpath = "GameCache";
            }
		    CocosPlayTiny.init(this, GAME_CHANNEL_ID, initRootPath(rootpath));
		    if (CocosPlayTiny.isCocosPlayProcess(this)) {  
		        return;
		    }
        }
	}
	
    private String initRootPath(String path) {
        String rootChannel = Utility.combinePath(Setting.getLocalFolder(), path);
        return rootChannel;
    }
	
	private void init()
	{
		//init some data
		Utility.setContext(getApplicationContext());
		Utility.DEBUG = false;
		Utility.setAppType(AppType.MoliVideo);
	}
}
