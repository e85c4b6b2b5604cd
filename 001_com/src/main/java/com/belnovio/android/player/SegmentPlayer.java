/*
 * Plays a video as a sequence of segment files through Anchor3JNILib. The constructor opens the
 * source with TrsOpen. Each EVENT_ADDVIDEO_ITME message fetches a segment's VodList and appends
 * it, and the first segment builds the SegmentItemPlayer whose SurfaceView goes to the listener. A
 * one-second timer asks for the next segment to be preloaded into _itemPlayerLoading near the end
 * of the current one, and EVENT_PLAYNEXT_ITEM swaps it into the layout. mPlayedPostion maps
 * positions between the whole stream and the current segment.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SegmentPlayer extends BasePlayer{
	public static final int EVENT_ADDVIDEO_ITME 	= 0;

	public static final int EVENT_PLAYNEXT_ITEM 	= 1001;
	public static final int EVENT_LOADNEXT_ITEM		= 1002;
	public static final int EVENT_VIDEOSIZE_CHANGED	= 1003;
	
	/**
	 * This is the last constructed instance; getInstance returns it, and it is passed to the
	 * listener on size changes.
	 */
	private static SegmentPlayer mInstance = null;
	private Context mContext;
	public SurfaceView mSurfaceView;

	private LinearLayout mVodlay;
	/**
	 * This is the native session handle from TrsOpen; each native call is skipped unless it is
	 * above 0.
	 */
	private int mhandle = 0;
	private Anchor3JNILib mMyLib;
	String _subfilename= "";
	private boolean _paused = false;

	/**
	 * _itemPlayerLoading holds the preloaded next segment from EVENT_LOADNEXT_ITEM until
	 * EVENT_PLAYNEXT_ITEM swaps it in.
	 */
	public SegmentItemPlayer _itemPlayerPlaying = null;
	private SegmentItemPlayer _itemPlayerLoading = null;

	private Timer m_progressTimer;
	private TimerTask m_progressTask;
	
	private ArrayList<VodList> mSegmentItems = null;
	/**
	 * mPlayedPostion sums the durations of the segments already finished, which is the offset of
	 * the current segment within the stream.
	 */
	private int m_playingpos;
	private int mPlayedPostion = 0;
	private int duration = 0;
	
	/**
	 * This is set once the first segment has started, so Play only drives an item player after
	 * that.
	 */
	private boolean mRequesttoPlay = false;
	
	public SegmentPlayer(Context context, String videoFile, String subfilename, int position, boolean paused, OnPlayerEventListener listener)
	{
		super(context, videoFile, listener);
		this.mContext = context;
		mInstance = this;
		mMyLib = Anchor3JNILib.getInstance();
		_videoSAR = 1.0;
		_paused 			= paused;
		_subfilename = subfilename;
		//will be create the player after create surfaceview
		String dir = videoFile.substring(0, videoFile.lastIndexOf("/") + 1);

		if(mMyLib !=null){
			mhandle = mMyLib.TrsOpen(videoFile, dir, 0.0f, 30.0f, mMyLib.SDKVersion);
		}
		
		mSegmentItems = new ArrayList<VodList>();
		
	}
	
	public static SegmentPlayer getInstance()
	{
		return mInstance;
	}
	
	

	/**
	 * Only the first append sets up playback; later items are only queued for preloading and for
	 * EVENT_PLAYNEXT_ITEM.
	 */
	private void addVideoItem(VodList vodList){
		mSegmentItems.add(vodList);
		if(mSegmentItems.size() == 1){
			m_playingpos = 0;
			VodList item = mSegmentItems.get(m_playingpos);	
			if (item != null && !Utility.stringIsEmpty(item.url))
			{
				_itemPlayerPlaying = new SegmentItemPlayer(item.url, mContext);
			}
			//create the surfaceview first
			if (_itemPlayerPlaying != null)
				mSurfaceView = _itemPlayerPlaying.mSurfaceView;
			if (_playerEventListener != null && mSurfaceView != null)
				_playerEventListener.onCreateSurfaceView(mSurfaceView);
			// The layout the listener put the surface in; later segments swap their surface there.
			if (mSurfaceView != null && mSurfaceView.getParent() instanceof LinearLayout)
				mVodlay = (LinearLayout) mSurfaceView.getParent();
			super.Play();
			if (_itemPlayerPlaying != null){
				if(!_paused){
					_itemPlayerPlaying.Play();
				}
				else{
					_itemPlayerPlaying.Pause();
				}
			}
			mRequesttoPlay = true;
			// The task runs on the timer thread, so it only posts a message and leaves the item
			// player to be built in the handler.
			m_progressTimer = new Timer();
			m_progressTask = new TimerTask()
			{
				@Override
				public void run()
				{
					SegmentItemPlayer player = _itemPlayerPlaying;
					if(player == null)
						return;
					
					if(player.GetDuration() > 0)
					{
						// Positions come in milliseconds and are compared in whole seconds.
						// Example: duration 60000 and pos 51000 give 51+10 > 60, so preloading is
						// requested. The check repeats each second until _itemPlayerLoading is
						// set.
						int pos = player.GetPos()/1000;
						int duration = player.GetDuration()/1000;
						// start loading the next segment near the end of the current one
						if((pos + 10) > duration){
							if(_itemPlayerLoading == null && mSegmentItems.size() > 1){
								int i_next = m_playingpos + 1;
								if(i_next < mSegmentItems.size()){
									Message msg = new Message();
									msg.what = EVENT_LOADNEXT_ITEM;
									msg.arg1 = i_next;
									mSegmentPlayerHander.sendMessage(msg);
								}
							}
						}
					}
					return;
				}					
			};
			m_progressTimer.schedule(m_progressTask, 1000, 1000);
		}
	}
	@Override
	public void Play() {
		// Resumes the native session and applies the _paused flag given at construction to the
		// current item player.
		if(mhandle > 0 && mMyLib!=null)
			mMyLib.TrsStart(mhandle);
		if(mRequesttoPlay && _itemPlayerPlaying != null){
			if(!_paused){
				_itemPlayerPlaying.Play();
			}
			else{
				_itemPlayerPlaying.Pause();
			}	
		}
	}

	@Override
	public void Pause() {
		if(mhandle > 0 && mMyLib!=null)
			mMyLib.TrsPause(mhandle);
		if(_itemPlayerPlaying != null)
			_itemPlayerPlaying.Pause();
	}

	@Override
	public void Close() {
		super.Close();
		if(mhandle > 0 && mMyLib!=null)
			mMyLib.TrsStop(mhandle);	
		if(mhandle > 0 && mMyLib!=null)
			mMyLib.TrsClose(mhandle);
		if(_itemPlayerPlaying != null)
			_itemPlayerPlaying.Close();
		if(m_progressTimer != null)
		{
			m_progressTimer.cancel();
			m_progressTimer.purge();
			m_progressTimer = null;
			m_progressTask.cancel();
			m_progressTask = null;
		}
		if(_itemPlayerLoading != null){
			_itemPlayerLoading.Close();
			_itemPlayerLoading = null;
		}
		for(int i = 0; i < mSegmentItems.size(); i++ ){
			VodList itemNext = mSegmentItems.get(i);	
			if (!Utility.stringIsEmpty(itemNext.url)){
				File videoFile = new File(itemNext.url);
				if(videoFile.exists()){
					videoFile.delete();
				}
			}
		}
	}

	@Override
	public void Seek(int pos) {
		if(mhandle > 0 && mMyLib!=null)
			mMyLib.TrsSeek(mhandle, pos);
		if(_itemPlayerPlaying != null)
			_itemPlayerPlaying.Seek(pos - mPlayedPostion);
	}
	@Override
	public int GetPos() {
		int pos = 0;
		if(_itemPlayerPlaying != null)
			pos = _itemPlayerPlaying.GetPos();
		return mPlayedPostion + pos;
	}

	@Override
	public int GetDuration() {
		// The native duration is scaled by 1000 to milliseconds, and the last value is kept for
		// when no session is open.
		if(mhandle > 0 && mMyLib!=null)
			duration = (int) (mMyLib.TrsGetDuration(mhandle)*1000.0);
		return duration;
	}

	@Override
	public int GetPlayerType() {
		return 0;
	}

	@Override
	public int GetPlayerState() 
	{
		return 0;
	}
	
	@Override
	public boolean isMusic()
	{
		return false;
	}

	@Override
	public String getMInfo()
	{
		return null;
	}

	@Override
	public String getMState()
	{
		return null;
	}
	
	
	 Handler mSegmentPlayerHander = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_ADDVIDEO_ITME:{
					VodList itemList = new VodList();
					if(mMyLib!=null){
						// TrsGetItemByIndex fills the empty VodList for index arg1 before it is
						// appended.
						mMyLib.TrsGetItemByIndex(mhandle, msg.arg1, itemList);
						addVideoItem(itemList);
					}
					break;
				}
				case EVENT_PLAYNEXT_ITEM:{
					// On the last segment, observers are notified with code 304 under
					// notify_playevent.
					if(m_playingpos == mSegmentItems.size() - 1){
						Message playInstanceMsg = new Message();
						playInstanceMsg.arg1 = 304;
						ObserverManager.getInstance().notify("notify_playevent", null, playInstanceMsg);
					}
					if (_itemPlayerPlaying != null){
						// Adding the finished segment's duration before closing it keeps GetPos
						// and Seek continuous across the switch.
						mPlayedPostion += _itemPlayerPlaying.GetDuration();
						_itemPlayerPlaying.Close();
						_itemPlayerPlaying = null;
					}
					if(_itemPlayerLoading != null){
						mSurfaceView = _itemPlayerLoading.mSurfaceView;
						mVodlay.removeAllViews();
						mVodlay.addView(mSurfaceView);
						_itemPlayerPlaying = _itemPlayerLoading;
						_itemPlayerPlaying.Play();	
						_itemPlayerLoading = null;
						m_playingpos++;
					} else if(m_playingpos + 1 < mSegmentItems.size()){
						// nothing preloaded (the next item failed or was skipped): open the next one now
						m_playingpos++;
						_itemPlayerPlaying = new SegmentItemPlayer(mSegmentItems.get(m_playingpos).url, mContext);
						mSurfaceView = _itemPlayerPlaying.mSurfaceView;
						mVodlay.removeAllViews();
						mVodlay.addView(mSurfaceView);
						_itemPlayerPlaying.Play();
					}
					
					break;
				}
				case EVENT_LOADNEXT_ITEM:{
					int i_next = msg.arg1;
					if(mSegmentItems!=null && i_next < mSegmentItems.size()){
						VodList vItem = mSegmentItems.get(i_next);	
						if (vItem!=null && !Utility.stringIsEmpty(vItem.url))
						{
							_itemPlayerLoading = new SegmentItemPlayer(vItem.url, mContext);
						}
					}
					break;
				}
				case EVENT_VIDEOSIZE_CHANGED:{
					// Stores the new size from arg1 and arg2 and asks the listener to reapply the
					// aspect.
					_videoWidth = msg.arg1;
					_videoHeight = msg.arg2;
					if(_playerEventListener != null && mInstance!=null)
						_playerEventListener.onSetVideoAspect(mInstance);
					break;
				}

				default:
					break;
				}
			}
	    };
}
