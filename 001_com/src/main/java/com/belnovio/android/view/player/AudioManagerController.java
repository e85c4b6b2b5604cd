/*
 * A process-wide singleton around one Audio model: it moves the volume by a step or to a level
 * clamped to [0, max], and broadcasts each result under "notify_player_volume_changed" with the
 * level and the model's string.
 */
package com.belnovio.android.view.player;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.Audio;

public class AudioManagerController {
	private static AudioManagerController _instance = null;
	private Audio mAudio = null;
	private AudioManagerController(){
		this.mAudio = new Audio();
	}
	public static synchronized AudioManagerController getInstance(){
		if(_instance == null){
			_instance = new AudioManagerController();
		}
		return _instance;
	}
	public int getCurrentVolume(){
		return this.mAudio==null?0: this.mAudio.getCurrentVolume();
	}
	public int getMaxVolume(){
		return this.mAudio==null?10: this.mAudio.getMaxVolume();
	}
	public void addRelVolume(int value){
		if(this.mAudio!=null){
			int currVolume = this.mAudio.getCurrentVolume();
			int destVolume = currVolume + value;
			// A zero step leaves the level unchanged, but listeners still get the current level so
			// they can redraw; a step of +3 from 4 goes through setVolume(7).
			if(currVolume!=destVolume){
				this.setVolume(destVolume);
			}
			else{
				ObserverManager.getInstance().notify("notify_player_volume_changed", destVolume, this.mAudio.toString());
			}
		}
	}
	public void setVolume(int percent){
		if(this.mAudio!=null){
			// Clamping example: with max 10, current 9 and a step of +3, 12 becomes 10, and 10 is
			// both stored and sent.
			if(percent < 0) percent = 0;
			else if(percent > this.mAudio.getMaxVolume()) percent = this.mAudio.getMaxVolume();
			this.mAudio.setCurrentVolume(percent);
			ObserverManager.getInstance().notify("notify_player_volume_changed", percent, this.mAudio.toString());
		}
	}
}
