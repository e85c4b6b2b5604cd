/*
 * Starts video playback from a single item or a playlist, resolving the subtitle first and then
 * launching PlayerActivity. A process-wide singleton keeps a playing flag that play sets and
 * playEnd clears; while it is set and no PlayerActivity exists, new requests are dropped. When a
 * player or render screen is already open, those screens are finished and the request goes to
 * MReliPlayerActivity's message listener. Choosing a subtitle may show a dialog, so playback
 * continues in a callback instead of directly.
 */
package com.belnovio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.MRUtility;
import com.molivideo.android.R;

public class PlayerLoader {
    private static PlayerLoader _instance = null;
    
	public synchronized static PlayerLoader getInstance() {
		if (_instance == null) {
			_instance = new PlayerLoader();
		}
		return _instance;
	}

	private PlayerLoader() {
	}
	
	/**
	 * Set by play and cleared only by playEnd; it blocks beginPlayWithItem and, while no
	 * PlayerActivity exists, playBegin.
	 */
	private boolean _isPlaying;
	public void playBegin(final Object data) {
		if (LibraryManager.isUsingWrongLib()) {		    
		    LibraryManager.showDecoderWarning();
		    return;
		}
        Context context = Utility.getCurrentContext();
        if (context == null) return;
        PlayerActivity playerActivity = PlayerActivity.getInstance();            
        MReliPlayerActivity reliActivity = MReliPlayerActivity.getCurrentInstance();
        RenderControlActivity renderActivity = RenderControlActivity.getInstance();
        if (_isPlaying && playerActivity == null) {
            return;
        } 
        // Nothing is started unless an MReliPlayerActivity exists, even on the direct path that
        // does not use it.
        if (reliActivity == null) {
            return;
        }
        // With a live player or render screen, both are finished and the data is reposted as
        // message 4 to reliActivity after 30 ms instead of being played here.
        if (playerActivity != null || (renderActivity != null && !renderActivity.isFinishing())) {
        	if (playerActivity != null && !playerActivity.isFinishing())
        		playerActivity.finish();
        	if (renderActivity != null && !renderActivity.isFinishing())
        		renderActivity.finish();
            Message msg = new Message();
            msg.what = 4;
            msg.obj = data;
            reliActivity.messageListener.sendMessageDelayed(msg, 30);
        }
        else {
        	PlayList playList = null;
        	// A lone PlayItem becomes a one-entry list at position 0, so both inputs take the list
        	// path; any other object is cast to PlayList.
        	if (data instanceof PlayItem){
            	playList = new PlayList();
            	playList.add((PlayItem) data);
            	playList.setCurrentPos(0);
            }
            else
            	playList = (PlayList) data;
            beginPlayWithList(playList, context);
        }
	}

	public interface SubTitleCompleteCallback {
		public void getSubTitleComplete(PlayItem playItem, String subTitlePath);
	}

	/**
	 * Choice index shared by the dialog's two listeners; reset to 0 before each dialog so the
	 * first entry starts selected.
	 */
	private int _subtitleIndex = 0;

	/**
	 * Reports through completeCallback in every branch except a local item when DatabaseHelper has
	 * no instance, where it returns silently. A null item, or one that already has a subtitle,
	 * reports null at once. URL items take candidates from the playlist; a local item with a
	 * stored record reuses its subtitle, otherwise its candidates come from a scan that includes
	 * the "none" label.
	 */
	private void getSubTitle(final PlayItem playItem, PlayList playList, final Context context,
			final SubTitleCompleteCallback completeCallback) {
		if (playItem == null) {
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, null);
			return;
		}
		if (!Utility.stringIsEmpty(playItem.subTitle)) {
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, null);
			return;
		}
		
    	String[] subTitles = null;
    	FileItem info = null;
		if (playItem.isURL()) {
			if (playList == null) {
				subTitles = null;
			} else {
				subTitles = playList.getSubTitles(Utility.decode(playItem.videoPath));
			}
		} else if (playItem.isLocal()){

	        DatabaseHelper db = DatabaseHelper.getInstance();
	        if (db == null)
	            return;
	        info = db.getVideoFileBySub(playItem.videoPath);
	        if (info == null)
	        {
                subTitles = Utility.getSubTitles(playItem.videoPath, context.getString(R.string.setting_subtitle_title));
	        }
	        else
	        {
	            //有记录信息 设置字幕已处理
	            playItem.isSubTitleReady = true;
	        }
		}
		// Only two or more candidates open a chooser, and its callback fires only from the OK
		// button; a single candidate reports null without setting anything.
		if (subTitles != null && subTitles.length > 0 && !playItem.isSubTitleReady) {
		    _subtitleIndex = 0;
		    final String[] subtitles = subTitles;
		    if (subtitles.length >= 2) {
	            Dialog dialog = new MyDialog(context)
	                    .setIcon(R.drawable.dialog_info)
	                    .setTitle(R.string.settingview_subtitle_title)
	                    .setSingleChoiceItems(subTitles, _subtitleIndex, new DialogInterface.OnClickListener(){
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            _subtitleIndex = which;
	                        }
	                    })
	                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
	
	                        public void onClick(View arg0) {
	                            String result = subtitles[_subtitleIndex];
	                            Context context = Utility.getCurrentContext();
	                            // Picking the label entry means no subtitle and is stored as an
	                            // empty string.
	                            if(result.equals(context.getResources().getString(R.string.setting_subtitle_title)))
	                            {
	                                result = "";
	                            }
	                            playItem.subTitle = result;
	                            //字幕设置处理完毕
	                            playItem.isSubTitleReady = true;
	                            if (completeCallback != null)
	                                completeCallback.getSubTitleComplete(playItem, result);
	                        }
	                    })
	                    .create(null);
	            dialog.show();
		    }
		    else
		    {
		        if (completeCallback != null)
		            completeCallback.getSubTitleComplete(playItem, null);
		    }
		}
		else {
	            // Reached for ready or candidate-free items; a database record supplies its stored
	            // subtitle before reporting.
	            if(info != null) {
	                playItem.subTitle = info.subtitle;
	            }            
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, playItem.subTitle);
		}
	}

	/**
	 * Plays the item on its own, without playlist subtitles; ignored while playing or when the
	 * item is invalid.
	 */
	private void beginPlayWithItem(final PlayItem playItem, final Context context) {
		if (!_isPlaying && playItem != null) {
			if (playItem.isInvalid()) {
				return;
			}
			getSubTitle(playItem, null, context, new SubTitleCompleteCallback() {
				@Override
				public void getSubTitleComplete(PlayItem playItem, String subTitlePath) {
					play(context, playItem);
				}
			});
		}
	}

	private void beginPlayWithList(final PlayList playList, final Context context) {
		// An empty list does nothing, and a URL start item without network shows the network
		// notice instead. The chosen subtitle is stored on the item, so play gets the whole list
		// and the path argument goes unused.
		if (playList.size() != 0) {
			PlayItem playItem = playList.getStartItem();
			if (playItem.isURL() && !Utility.checkNetwork()) {
				MRUtility.showNetworkInfo();
				return;
			}
			getSubTitle(playItem, playList, context, new SubTitleCompleteCallback() {
				@Override
				public void getSubTitleComplete(PlayItem playItem, String subTitlePath) {
					play(context, playList);
				}
			});
		}
	}

	private void play(Context context, Object playItem) {
		_isPlaying = true;
		// track
		AnalyticsHelper.onEvent(context,"Play", "Play");
		// Both kinds go under the same "PlayItem" extra, so the receiving activity must check
		// which type it got.
		Intent intent = new Intent(context, PlayerActivity.class);
		if (playItem instanceof PlayItem)
			intent.putExtra("PlayItem", (PlayItem) playItem);
		else if (playItem instanceof PlayList)
			intent.putExtra("PlayItem", (PlayList) playItem);
		context.startActivity(intent);
	}

	/**
	 * Must be called when playback ends, or playBegin keeps rejecting requests whenever no
	 * PlayerActivity exists.
	 */
	public void playEnd() {
		_isPlaying = false;
	}

	/**
	 * The next getInstance builds a fresh loader, which also drops the playing flag.
	 */
	public void destory() {
		_instance = null;
	}
}
