/*
 * A singleton around one Brightness model: it clamps a level to [0, max], stores it and can
 * broadcast "notify_player_brightness_changed" with the level and the model's string.
 * initBrightness picks the starting level from the saved config or the system setting, and
 * addRelBrigthenss steps from the current level.
 */
package com.belnovio.android.view.player;

import android.app.Activity;
import android.provider.Settings;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.Brightness;
import com.belnovio.util.Setting;

public class BrightnessManagerController {
	private static BrightnessManagerController _instance = null;
	private Brightness mBrightness = null;
	private BrightnessManagerController(){
		this.mBrightness = new Brightness();
	}
	public static synchronized BrightnessManagerController getInstance(){
		if(_instance == null){
			_instance = new BrightnessManagerController();
		}
		return _instance;
	}
	public int getCurrentBrigthenss(){
		return this.mBrightness==null?0: this.mBrightness.getCurrentBrightness();
	}
	public int getMaxBrigthenss(){
		return this.mBrightness==null?10: this.mBrightness.getMaxBrightness();
	}
	/**
	 * A zero step still sends a notification carrying the unchanged level, as the volume
	 * controller does.
	 */
	public void addRelBrigthenss(int value){
		if(this.mBrightness!=null){
			int currValue = this.mBrightness.getCurrentBrightness();
			int percent = currValue + value;
			if(currValue!=percent){
				this.setBrightness(false, true, percent);
			}
			else{
				ObserverManager.getInstance().notify("notify_player_brightness_changed", percent, this.mBrightness.toString());
			}
		}
	}
	public void initBrightness(Activity activity){
		if(this.mBrightness!=null && activity != null){
			// A stored 0, which is also the default when nothing is saved, is treated as unset.
			int percent = Setting.getConfigInt("config_brightness", 0);
			if(percent > 0){
				this.setBrightness(true, true, percent);
			}
			else{
				// This fallback stays in effect if the system setting cannot be read, because the
				// exception is swallowed.
				percent = 6;
				try{
					// Integer division truncates: a system value of 128 gives 1280/255 = 5.
					int systemBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					// system brightness 0-255 scaled to 0-10
					percent = systemBrightness * 10/255;
				}
				catch(Exception e){}
				// The saved-config path notifies, but starting from the system setting passes
				// notify as false, so nothing is broadcast.
				this.setBrightness(true, false, percent);
			}
		}
	}
	public void setBrightness(boolean init, boolean notify, int percent){
		if(this.mBrightness!=null){
            // Out-of-range levels are clamped before storing; if max is 10, 14 becomes 10 and -2
            // becomes 0.
            if(percent < 0) percent = 0;
            else if(percent > this.mBrightness.getMaxBrightness()) percent = this.mBrightness.getMaxBrightness();
            this.mBrightness.setCurrentBrightness(init, percent);
            if(notify)
            	ObserverManager.getInstance().notify("notify_player_brightness_changed", percent, this.mBrightness.toString());
        }
	}
}
