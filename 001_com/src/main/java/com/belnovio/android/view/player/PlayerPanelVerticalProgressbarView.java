/*
 * Keeps two vertical seek bars in step with the volume and brightness levels. On attach each bar
 * takes its range and current level from the AudioManagerController or BrightnessManagerController
 * singleton. It then listens for volume and brightness change notifications and moves the matching
 * bar. The bars are looked up after inflation, and detaching drops them and unregisters, so any
 * later notification is ignored.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.widget.VerticalSeekBar;
import com.molivideo.android.R;

public class PlayerPanelVerticalProgressbarView extends RelativeLayout implements MRObserver{

	private VerticalSeekBar _audioSeekBar = null;
	private VerticalSeekBar _brightnessSeekBar = null;
	
	public PlayerPanelVerticalProgressbarView(Context context) {
		super(context);		
	}

	public PlayerPanelVerticalProgressbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerPanelVerticalProgressbarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		// The lookups run before super.onFinishInflate and are skipped in the layout editor, where
		// the fields stay null and the null checks below skip all work.
		if (!this.isInEditMode()) {
			_audioSeekBar = (VerticalSeekBar)findViewById(R.id.AudioVerticalSeekbar);
			_brightnessSeekBar = (VerticalSeekBar)findViewById(R.id.BrightnessVerticalSeekbar);			
		}

		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		if(_audioSeekBar != null) {
			// The range and starting position are refreshed on every attach, so a reattached panel
			// shows levels changed while it was detached.
			_audioSeekBar.setMax(AudioManagerController.getInstance().getMaxVolume());
			_audioSeekBar.setProgress(AudioManagerController.getInstance().getCurrentVolume());
		}
		
		if(_brightnessSeekBar != null) {
			_brightnessSeekBar.setMax(BrightnessManagerController.getInstance().getMaxBrigthenss());
			_brightnessSeekBar.setProgress(BrightnessManagerController.getInstance().getCurrentBrigthenss());
		}					
		// Registration follows initialisation, so the first notification moves a bar whose range
		// is already set.
		ObserverManager.getInstance().addObserver("notify_player_volume_changed", this);
		ObserverManager.getInstance().addObserver("notify_player_brightness_changed", this);	
		super.onAttachedToWindow();
	}	
	
	@Override
	protected void onDetachedFromWindow() {
		_audioSeekBar = null;
		_brightnessSeekBar = null;	
		ObserverManager.getInstance().removeObserver(this);
		this.removeAllViews();
		super.onDetachedFromWindow();
	}

	public void show(boolean animated) {
	
	}
	
	public void setLocked(boolean locked) {
		
	}

	@Override
	public void notify(String key, Object sender, Object info) {
		if(key.equals("notify_player_volume_changed")){
			if(_audioSeekBar != null){
				// The new level is read from sender as an Integer and info is ignored; the same
				// keys carry a String message in info for PlayerInfoView.
				_audioSeekBar.setProgress((Integer)sender);
			}
		}
		else if(key.equals("notify_player_brightness_changed")){
			if(_brightnessSeekBar != null){
				_brightnessSeekBar.setProgress((Integer)sender);
			}
		}
	}

}
