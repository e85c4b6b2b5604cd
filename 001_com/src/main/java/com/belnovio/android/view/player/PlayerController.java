/*
 * Hosts the player screen and connects the video surface view, info overlay, control panel and
 * expand view to whichever BasePlayer is active. onPlayerReady stores the player and current item
 * and builds the touch gesture handler; onPlayerClosed drops them again, and
 * onOperationClickListener ignores every operation while no player or panel view is present. Panel
 * and expand views report user actions as integer type codes to onOperationClickListener, which
 * drives the player and opens choice views. Player events arrive as Messages posted to the UI
 * thread and are dispatched by arg1 in handleMesage. Video aspect, pinch zoom and drag all work by
 * rewriting the surface's LinearLayout size and margins, and a status-bar notification mirrors
 * play state while the activity is in the background.
 */
package com.belnovio.android.view.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.adapter.PlayListStyleAdapter;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.AudioStarck;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.NativePlayer;
import com.belnovio.android.player.Subtitle;
import com.belnovio.android.player.SubtitleTrack;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.android.widget.ProgressDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * Child views and the gesture handler call back into this controller through the Controller
 * interface, so it owns all play state shown on screen.
 */
public class PlayerController extends FrameLayout implements Controller
{
	/**
	 * Set only by onPlayerReady and cleared by onPlayerClosed; nearly every method checks it for
	 * null before use.
	 */
	private BasePlayer _player;
	private PlayerView _playerView;
	private PlayerInfoView _infoView;
	private PlayerPanelView _panelView;
	private PlayerExpandView _expandView;
	private PlayerGesture _gesture;
	private ProgressDialog _progressDialog;
	
	/**
	 * Set together with _player in onPlayerReady; its playItemSubType decides whether seeking is
	 * allowed, because Live items are never seeked.
	 */
	private PlayItem _currentPlayItem;
	//视频比例样式是全频，拉伸，默认
	private int _videoaspect = 2; 
	//声道默认是立体声
	private int _channel = 1;
	//立体声，左声道，右声道的索引
	private int _channelSelectedIndex = 0;
	
	/**
	 * Tracks play state locally through play() and pause() and is never read back from the player,
	 * so any call to _player.Play or Pause must be paired with one of those helpers.
	 */
	private boolean _isPlaying;
	/**
	 * Toggled by operation 1008; while true, onBackPressed consumes the back key and the
	 * orientation is held at landscape.
	 */
	private boolean _isLocked;
	/**
	 * Updated from buffering messages (arg1 308) and reported by isPlayerBuffering.
	 */
	private boolean _isPlayerBuffering;
	/**
	 * Whether the user has opened the operation menu by long click; read from config on each
	 * attach and saved as true the first time operation 1010 runs, which stops the long-click tip.
	 */
	private boolean _hasLongClick = false;
	
	private String _channelName = null;
	private String _audiotrackName = null;
	/**
	 * Loaded from Setting on inflation and flipped by operation 1021; only the All style counts as
	 * supporting background play.
	 */
	private PlayList.PlayInBackgroundStyle _inBackgroundStyle;
	
	/**
	 * Positions in the frame choice view, which lists default, full and stretch in that order;
	 * getFrameSelectedIndex maps aspect modes 1, 3 and 2 onto these.
	 */
	private static final int ChoiceView_FrameChange_Default = 0;
	private static final int ChoiceView_FrameChange_Full = 1;
	private static final int ChoiceView_FrameChange_Stretch = 2;
	/**
	 * Remembers whether video was playing before capture or settings paused it, so
	 * capture-complete (1020) resumes only in that case.
	 */
	private boolean _savedIsPlaying;
	/**
	 * Limits the playback error tip to one showing; cleared after the first error and by a
	 * decoding-mode switch (1015).
	 */
	private boolean _isFirstError = true;
	
	public BasePlayer getPlayer()
	{
		return _player;
	}
	
	public PlayerView getPlayerView() {
		return _playerView;
	}
	
	public PlayerGesture getPlayerGesture()
	{
		return _gesture;
	}
	
	/**
	 * Returns an empty string instead of null when no item is loaded, so callers can show it
	 * directly.
	 */
	public String getCurrentPlayItemTitle()
	{
		return _currentPlayItem == null ? "" : _currentPlayItem.getTitle();
	}
	
	public PlayItem getCurrentPlayItem()
	{
		return _currentPlayItem;
	}
	
	/**
	 * Children are looked up by id only outside edit mode, which keeps the layout editor from
	 * casting its context to Activity; each child is then handed this controller so it can call
	 * back.
	 */
	@Override
    protected void onFinishInflate() {
		if(!this.isInEditMode()){
			_playerView = (PlayerView)findViewById(R.id.PlayerView);
	    	_panelView = (PlayerPanelView)findViewById(R.id.PlayerPanelView);
	    	_expandView = (PlayerExpandView)findViewById(R.id.PlayerExpandView);
	    	_infoView = (PlayerInfoView)findViewById(R.id.PlayerInfoView);
			_progressDialog = new ProgressDialog((Activity)getContext());
			if(_panelView != null)
				_panelView.onAttachedToController(this);
			if(_infoView != null)
				_infoView.onAttachedToController(this);
			if(_expandView != null) {
				_expandView.onAttachedToController(this);
			}
		}
		// Read once per inflation; operation 1021 later updates both this field and the stored
		// setting.
		_inBackgroundStyle = Setting.getPlayInBackgroundStyle();
		super.onFinishInflate();
    }
	
	@Override
	protected void onAttachedToWindow() {
		// The tip below keeps appearing on every attach until the operation menu has been opened
		// once.
		_hasLongClick = Setting.getConfigBoolean("config_playerlongclick");
		if(!_hasLongClick && _infoView != null)
		{
			_infoView.showToast(null, getContext().getString(R.string.player_longclick_tip), Gravity.BOTTOM);
		}
		// The play-position strip forwards its touches to the gesture handler and always returns
		// true, so it swallows touches even before a player is ready.
		final LinearLayout getstureControllPlayPosLayout = (LinearLayout)findViewById(R.id.GestureControllPlayPosView);
		getstureControllPlayPosLayout.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(_gesture != null)
					_gesture.onTouchEvent(getstureControllPlayPosLayout, event);
				return true;
			}
		});
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The progress bar is closed at once rather than through the normal close, and
		// onPlayerClosed runs before the child fields are nulled because it still notifies those
		// views.
		closeProgressBarNow();
		onPlayerClosed();
		_playerView = null;
		_panelView = null;
		_expandView = null;
		_infoView = null;
		_progressDialog = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * While a gesture handler exists (between onPlayerReady and onPlayerClosed) every touch goes
	 * to it and is consumed; otherwise FrameLayout handles the touch.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if(_gesture != null)
		{
			_gesture.onTouchEvent(this, event);
			ret = true;
		}else{
			ret = super.onTouchEvent(event);
		}
		return ret;
	}
	
	/**
	 * A null item is ignored; otherwise the panel gets the new item and the expand view is told to
	 * refresh.
	 */
	public void onPlayItemaChanged(PlayItem playItem) {
        if(playItem == null)
            return;
		if(_panelView != null)
			_panelView.onPlayItemChanged(playItem);
        if(_expandView != null)
            _expandView.onPlayItemChanged();
	}
	
	/**
	 * Both arguments must be non-null or nothing changes. The item is marked playing immediately,
	 * so a background notification shows the playing state.
	 */
	public void onPlayerReady(BasePlayer player, PlayItem playItem){
        if(player == null || playItem == null)
            return;
		_player = player;
		_currentPlayItem = playItem;
		_isPlaying = true;
		if(isInBackground())
			showNotification();
		// Sends arg1 81 through handleMesage, which closes the loading progress bar; NativePlayer
		// instances skip this step.
		if(!(player instanceof NativePlayer))
		{
			// close the loading progress
			Message msg = new Message();
			msg.arg1 = 81;
			sendMessage(msg);
		}
		if(_infoView != null)
			_infoView.onPlayerReady();
		if(_panelView != null)
			_panelView.onPlayerReady(playItem);
		// A new gesture handler is built for every ready player, which requires the context to be
		// a PlayerActivity.
		_gesture = new PlayerGesture((PlayerActivity)getContext(), this);
		// If the player reports audio-only content, the item is flagged as music before the player
		// view is told, so the view receives the corrected flag.
		if(!playItem.isMusic() && player.isMusic())
		{
			playItem.setIsMusic(true);
		}
		if(_playerView != null)
			_playerView.onPlayerReady(player, playItem.isMusic());
	}
	
	/**
	 * Clearing _gesture makes onTouchEvent fall back to default handling; the gesture's thread is
	 * stopped first through cannelThread.
	 */
	public void onPlayerClosed(){
		_player = null;
		_currentPlayItem = null;
		if(_gesture != null)
		{
			_gesture.cannelThread();
			_gesture = null;
		}
		if(_playerView != null)
			_playerView.onPlayerClose();
		if(_infoView != null)
			_infoView.onPlayerClose();
		if(_panelView != null)
			_panelView.onPlayerClose();
	}
	
    public void setIsFirstError(final boolean isFirstError){
	    _isFirstError = isFirstError;
	}

    
	/**
	 * The analytics event is logged on every error, while the tip is shown only while
	 * _isFirstError is still set.
	 */
	public void onPlayerError() {
		AnalyticsHelper.onEvent(getContext(), "Play", "SystemPlay_error");
		if(_isFirstError) {
			if(_infoView != null) {
				_infoView.showToast(null, getContext().getString(R.string.mreliplayer_ultrasnow_prompt) , Gravity.BOTTOM);
			}
			_isFirstError = false;
		}
	}
	
	public void showToast(int resId) {
		if(_infoView != null)
			_infoView.showToast(null, getContext().getString(resId) , Gravity.BOTTOM);
		
	}
	
	public boolean isSupportBackground()
	{
		return _inBackgroundStyle == PlayList.PlayInBackgroundStyle.All;
	}
	
	/**
	 * audioChannel returns without doing anything when this value is below 1, so 0 disables the
	 * channel menu.
	 */
	public void setChannels(int channels)
	{
		this._channel = channels;
	}
	
	/**
	 * Reports whether the expand view is in capture mode; without an expand view it is false.
	 */
	public boolean isShorts() {
		return _expandView != null ? _expandView.isShorts() : false;
	}
	
	public boolean isCannotShorts() {
		return false;
	}
	
	/**
	 * Changes only local state, the background notification and observers of
	 * notify_playstate_changed; the player itself is not paused here.
	 */
	public void pause()
	{
		_isPlaying = false;
		if(isInBackground())
			showNotification();
		ObserverManager.getInstance().notify("notify_playstate_changed", null, _isPlaying);
	}
	
	/**
	 * Mirror of pause(): updates state, the notification when in background, and
	 * notify_playstate_changed observers, but does not start the player.
	 */
	public void play()
	{
		_isPlaying = true;
		if(isInBackground())
			showNotification();
		ObserverManager.getInstance().notify("notify_playstate_changed", null, _isPlaying);
	}
	
	/**
	 * The value is a relative step added to the current volume, not an absolute level.
	 */
	@Override
	public void updateVolume(int relVolume) {
		AudioManagerController.getInstance().addRelVolume(relVolume);
	}

	@Override
	public void updateBright(int brightvalue) {
		BrightnessManagerController.getInstance().addRelBrigthenss(brightvalue);
	}

	@Override
	public boolean isLocked() {
		return _isLocked;
	}

	public boolean isPaused() {
		return false;
	}
	
	/**
	 * Returns true when the back key is used up here: an open capture view is dismissed, and while
	 * locked the key is simply swallowed; otherwise the activity handles it.
	 */
	public boolean onBackPressed()
	{
		boolean ret = false;
		if(isShorts())
		{
			dismissCaptureView();
			ret = true;
		}else if(isLocked()){
			ret = true;
		}
		return ret;
	}
	
	public void addSurfaceView(SurfaceView surfaceView)
	{
		if(_playerView != null)
			_playerView.addSurfaceView(surfaceView);
	}
	

	/**
	 * True once zoom() has resized the surface; drag() works only while it is set, and
	 * setVideoAspect or a return to the original layout in endZoom clears it.
	 */
	private boolean _isZooming;
	
	/**
	 * Computes the surface size for the current aspect mode and stores it as the zoom baseline.
	 * Mode 1 uses the video size with width scaled by SAR, mode 2 fits the window keeping the
	 * aspect, mode 3 fills the window. The frame-changed notification fires before the null check,
	 * so observers hear about the mode even without a player.
	 */
	public void setVideoAspect(BasePlayer player)
	{
		int w = 0;
		int h = 0;
		LinearLayout.LayoutParams localLayoutParams = null;
        _isZooming = false;
        ObserverManager.getInstance().notify("notify_player_frame_changed", null, _videoaspect);
		if (player == null)
			return; 
		double vidaspect = 0;
		switch (this._videoaspect) {
		case 1:
			// original video size
			localLayoutParams =  new LinearLayout.LayoutParams(
                    (int) (player._videoWidth * player._videoSAR), player._videoHeight);
			break;
		case 2:
			// fit the window keeping the video aspect
            if (player._videoHeight <= 0)
                return;
            // Float division of the window size; for example 1920x1080 gives 1.777.
            float dpyaspect = (float) player._windowWidth / player._windowHeight;
            if (player._videoHeight > 0)
            	vidaspect = player._videoWidth * player._videoSAR / player._videoHeight;
            // A window wider than the video fills the height: window 1920x1080 with a 640x480
            // video (SAR 1, aspect 1.333) gives 1440x1080. A narrower window fills the width:
            // 1080x1920 gives 1080x607.
            if (dpyaspect > vidaspect) {
            	w = (int) (player._windowHeight  * vidaspect);
                h = player._windowHeight;
                localLayoutParams = new LinearLayout.LayoutParams(w, h);
            } else {
            	w = player._windowWidth;
                h = (int) (player._windowWidth  / vidaspect);
                localLayoutParams = new LinearLayout.LayoutParams(w, h);
            }
            break;
		case 3:
			// stretch to the window
			localLayoutParams = new LinearLayout.LayoutParams(player._windowWidth, player._windowHeight);
			break;
		default:
			break;
		}
			if(player != null && player._videosurface != null)
			{
				{
					// This size becomes the baseline that zoom() never shrinks below and that
					// endZoom compares against.
					_originalWidth = localLayoutParams.width;
					_originalHeight = localLayoutParams.height;
					player._videosurface.setLayoutParams(localLayoutParams);
				}
			}
	}
	
	/**
	 * Start size and offset are snapshotted by startZoom at the beginning of a pinch; the original
	 * size comes from setVideoAspect.
	 */
	private int _startWidth = 0;
	private int _startHeight = 0;
	private int _originalWidth = 0;
	private int _originalHeight = 0;
	private Point _startPoint = null;
	
	/**
	 * Snapshots the current size and a signed offset at the start of a pinch. The margins store
	 * the offset as positive left/top or as right/bottom for negative values, so rightMargin 50
	 * with leftMargin 0 becomes x = -50. Nothing is captured until setVideoAspect has set a
	 * baseline.
	 */
	public void startZoom(BasePlayer player)
	{
		if(player != null && player._videosurface != null && _originalWidth > 0 && _originalHeight > 0)
		{
			LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)player._videosurface.getLayoutParams();
			if(localLayoutParams != null)
			{
				_startWidth = localLayoutParams.width;
				_startHeight = localLayoutParams.height;
				if(_startWidth > 0 && _startHeight > 0)
				{
					int x = localLayoutParams.leftMargin > 0 ? localLayoutParams.leftMargin : -localLayoutParams.rightMargin; 
					int y = localLayoutParams.topMargin > 0 ? localLayoutParams.topMargin : -localLayoutParams.bottomMargin;
					_startPoint = new Point(x, y);
				}
			}
		}
	}
	
	/**
	 * Clears the pinch snapshot, so zoom() does nothing until the next startZoom. Zooming is
	 * switched off only when all margins are zero and the size equals the baseline.
	 */
	public void endZoom(BasePlayer player)
	{
		_startWidth = 0;
		_startHeight = 0;
		_startPoint = null;
			if(player != null && player._videosurface != null)
			{
				LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)player._videosurface.getLayoutParams();
				if(localLayoutParams != null)
				{
					Utility.LogD("Debug", String.format("left=%d, top=%d, right=%d, bottom=%d, w=%d, h=%d, ow=%d, oh=%d", localLayoutParams.leftMargin, localLayoutParams.topMargin, localLayoutParams.rightMargin, localLayoutParams.bottomMargin, localLayoutParams.width, localLayoutParams.height, _originalWidth, _originalHeight));
					if(localLayoutParams.leftMargin == 0 && 
							localLayoutParams.topMargin == 0 && 
							localLayoutParams.rightMargin == 0 &&
							localLayoutParams.bottomMargin == 0 &&
							localLayoutParams.width == _originalWidth &&
							localLayoutParams.height == _originalHeight)
					{
						_isZooming = false;
						Utility.LogD("Debug", "set _isZooming false");
					}
				}
			}
	}

	/**
	 * Applies a pinch scale relative to the startZoom snapshot, damped by 0.6: a pinch of 1.5
	 * becomes 1.3 and 0.5 becomes 0.7. A scale of exactly 1 or a missing snapshot leaves the
	 * layout alone.
	 */
	public void zoom(BasePlayer player, float zoomScale)
	{
		if(player != null && player._videosurface != null)
		{
			float sf = 0.6f;
			if(zoomScale != 1 && _startPoint != null && _originalWidth > 0 && _originalHeight > 0 && _startWidth > 0 && _startHeight > 0)
			{
				zoomScale = 1 + (zoomScale - 1)*sf;
				LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)player._videosurface.getLayoutParams();
				if(localLayoutParams != null )
				{
					_isZooming = true;
					boolean isMin = false;
					// Shrinking below the original width resets the size to the baseline instead
					// of going smaller.
					if((_startWidth * zoomScale) < _originalWidth)
					{
						isMin = true;
						zoomScale = _originalWidth / _startWidth;
					}
					localLayoutParams.width = isMin ? _originalWidth : (int)(_startWidth * zoomScale);
					localLayoutParams.height =  isMin ? _originalHeight : (int)(_startHeight * zoomScale);
					// The starting offset is scaled by the same factor and split back into
					// margins; for example a start of 1440x1080 at (0,0) scaled by 1.3 becomes
					// 1872x1404 with all margins zero.
					int x = (int)(_startPoint.x * zoomScale);
					int y = (int)(_startPoint.y * zoomScale);
					localLayoutParams.leftMargin =  x > 0 ? x : 0;
					localLayoutParams.topMargin = y > 0 ? y : 0;
					localLayoutParams.rightMargin = x < 0 ? -x : 0;
					localLayoutParams.bottomMargin = y < 0 ? -y : 0;
					player._videosurface.setLayoutParams(localLayoutParams);
				}
			}
		}
	}
	
	/**
	 * Moves the zoomed surface by the given delta. The signed offset is rebuilt from the margins,
	 * shifted, then split again: rightMargin 30 gives x = -30, a drag of +50 gives 20, stored as
	 * leftMargin 20 and rightMargin 0.
	 */
	public void drag(BasePlayer player, Point dragPoint)
	{
		if(player != null && player._videosurface != null)
		{
			if(isZooming() && (dragPoint.x != 0 || dragPoint.y != 0))
			{
				LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)player._videosurface.getLayoutParams();
				if(localLayoutParams != null )
				{
					int x = localLayoutParams.leftMargin == 0 ? -localLayoutParams.rightMargin : localLayoutParams.leftMargin;
					int y = localLayoutParams.topMargin == 0 ? -localLayoutParams.bottomMargin : localLayoutParams.topMargin;
					x += dragPoint.x;
					y += dragPoint.y;
					localLayoutParams.leftMargin =  x > 0 ? x : 0;
					localLayoutParams.topMargin = y > 0 ? y : 0;
					localLayoutParams.rightMargin = x < 0 ? -x : 0;
					localLayoutParams.bottomMargin = y < 0 ? -y : 0;
					player._videosurface.setLayoutParams(localLayoutParams);
				}
			}
		}
	}

	@Override
	public boolean isZooming() {
		return _isZooming;
	}
	
	/**
	 * Posts to this view's queue, so handleMesage always runs on the UI thread whichever thread
	 * sends the message.
	 */
	@Override
	public void sendMessage(final Message msg)
	{
		post(new Runnable() {				
			public void run() {
				handleMesage(msg);
			}
		});
	}

	/**
	 * The delay is in milliseconds and goes straight to postDelayed.
	 */
	public void sendMessageDelayed(final Message msg, final int delay)
	{
		postDelayed(new Runnable() {				
			public void run() {
				handleMesage(msg);
			}
		}, delay);
	}
	
	/**
	 * Dispatches on arg1; codes not listed here are ignored. 80 and 81 show and close the progress
	 * bar.
	 */
	public void handleMesage(Message msg)
	{
		switch (msg.arg1) {
		case 80:
			showProgressBar();
			break;
		case 81:
			closeProgressBar();
			break;
		// Closes the progress bar and marks the state as playing through play(), without telling
		// the player to start.
		case 300: {
				closeProgressBar();
				play();
			}
			break; 
		// Forwarded only while the activity exists, has a listener and is not finishing, so late
		// messages after close are dropped.
		case 304: {
				// forwarded to the player activity
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null && playerActivity.MessageListener != null && !playerActivity.isFinishing()) {
					playerActivity.MessageListener.sendMessage(msg);
				}
			}
			break;
		// A Subtitle object is drawn against the video size; any other obj is treated as text and
		// drawn with arg2.
		case 306: {
				// draw subtitle
		        if(_playerView != null && _player != null)  {
		        	
					if(msg.obj instanceof Subtitle)
						_playerView.setSubTitle(_player._videoWidth, _player._videoHeight, (Subtitle)msg.obj);
					else
		        		_playerView.setSubTitle(msg.arg2, (String)msg.obj);
		        }
			}
		        break;
		case 308:
			// buffering progress in percent
			int percent = msg.arg2;
			// At 100 or more the buffering overlay and progress bar close; below that, for example
			// 45, the tip is formatted with 45 and the progress bar stays up.
			if (percent >= 100) {
				if(_infoView != null)
					_infoView.dismissAngleInfoView();
				_isPlayerBuffering = false;
				closeProgressBar();
			} else {
				if (percent >= 100) {
					_isPlayerBuffering = false;
				} else {
					_isPlayerBuffering = true;
				}
				String format = String.format(getContext().getString(R.string.player_buffer_tip), percent);
				if(_infoView != null)
					_infoView.showAngleInfoView(format, 0, true, false, false);
				showProgressBar();
			}
			break;
		// Passes arg2 unchanged to observers of notify_player_cacheprogress_changed.
		case 311:
			ObserverManager.getInstance().notify("notify_player_cacheprogress_changed", null, msg.arg2);
			break;
		// Frame stepping is enabled only when arg2 is 0.
		case 316:
			{
				Utility.LogD("Debug", "EVENT_MEDIA_FRAMESTEPLOADING: "+String.valueOf(msg.arg2));
				if(_expandView != null)
					_expandView.setStepEnabled(msg.arg2 == 0);
			}
			break;
		}
		
	}
	
	private void showProgressBar(){
		Utility.LogD("Debug", "showProgressBar");
		if(_progressDialog != null)
			_progressDialog.showProgressBar(this);
	}

	private void closeProgressBar(){
		Utility.LogD("Debug", "closeProgressBar");
		if(_progressDialog != null)
			_progressDialog.closeProgressBar();
	}
	/**
	 * Used on detach, where the dialog must go away at once instead of through closeProgressBar.
	 */
	private void closeProgressBarNow(){
		Utility.LogD("Debug", "closeProgressBar");
		if(_progressDialog != null)
			_progressDialog.closeProgressBarNow();
	}
	
	/**
	 * An open capture view takes the touch first; otherwise the panel handles it and its return
	 * value is discarded by the empty statement.
	 */
	public void handleTouchEvent() {
		if(_expandView != null && _expandView.isCaptureViewShowing())
			_expandView.handleTouchEvent();
		else if(_panelView != null && _panelView.handleTouchEvent())
			;
	}

	@Override
	public boolean hasBufferingEvent() {
		return _player != null ? _player.hasBufferingEvent() : false;
	}

	
	public boolean isPlayerBuffering(){
		return _isPlayerBuffering;
	}
	
	public void dismissChoiceVerticalView() {
		if(_expandView != null)
			_expandView.dismissChoiceView();
	}

	/**
	 * Leaves capture mode and restores the centre view and panel; playback is not resumed here,
	 * which is left to capture-complete (1020).
	 */
	public void dismissCaptureView() {
		if(_expandView != null)
			_expandView.dismissCaputreView();
		if(_infoView != null)
			_infoView.setCenterViewEnabled(true, !_isPlaying);
		if(_panelView != null)
			_panelView.show();
	}
	
	public void dismissSettingView(boolean anim) {
		if(_expandView != null)
			_expandView.dismissSettingView(anim);
	}

	public boolean isPlaying()
	{
		return _isPlaying;
	}
	
	/**
	 * False when no PlayerActivity exists, which blocks capture, speed change and audio track
	 * choice.
	 */
	private boolean isSWDecode()
	{
		PlayerActivity playerActivity = PlayerActivity.getInstance(); 
		return playerActivity != null ? playerActivity.isSWDecode() : false;
	}
	
	/**
	 * Entry point for all UI actions, keyed by type. For the chooser-style codes a null obj opens
	 * the chooser and a non-null obj is the chosen item applied. The panel's resetDismiss is
	 * called before any case runs.
	 */
	public void onOperationClickListener(int type, Object obj) {
		if(_panelView == null || _player == null)
			return;
		_panelView.resetDismiss();
		switch(type)
		{
			// Acts only when not already playing: the activity listener gets arg1 803 with arg2
			// 300, then the player and local state are started. A true Boolean obj also refreshes
			// the expand view.
			case 1000:
			{
				// play
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "play");
				if(!_isPlaying)
				{
					PlayerActivity playerActivity = PlayerActivity.getInstance();
					if(playerActivity != null && playerActivity.MessageListener != null)
					{
						Message msg = playerActivity.MessageListener.obtainMessage();
						msg.arg1 = 803;
						msg.arg2 = 300;
						playerActivity.MessageListener.sendMessage(msg);
					}
					if(_player != null)
						_player.Play();
					play();
				}
				if(obj != null && obj instanceof Boolean && (Boolean)obj)
				{
					if(_expandView != null)
						_expandView.onPlayItemChanged();
				}
			}
				break;
			// Mirror of 1000 for pausing, sending arg2 302 instead and only when currently
			// playing.
			case 1001:
			{
				// pause
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "pause");
				if(_isPlaying)
				{
					PlayerActivity playerActivity = PlayerActivity.getInstance();
					if(playerActivity != null && playerActivity.MessageListener != null)
					{
						Message msg = playerActivity.MessageListener.obtainMessage();
						msg.arg1 = 803;
						msg.arg2 = 302;
						playerActivity.MessageListener.sendMessage(msg);
					}
					if(_player != null)
						_player.Pause();
					pause();
				}
				if(obj != null && obj instanceof Boolean && (Boolean)obj)
				{
					if(_expandView != null)
						_expandView.onPlayItemChanged();
				}
			}
				break;
			case 1002:
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "fastBack");
				fastback();
				break;
			case 1003:
			{
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "fastForward");
				fastForward();
			}
				break;
			// Previous (1004) and next (1005) are delegated to the activity with arguments 2 and
			// 1.
			case 1004: {
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "previous");
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
					playerActivity.getPlayNextOrPrevSubtitleExt(2);
				break;
			}
			case 1005: {
				AnalyticsHelper.onEvent(getContext(), "PlayerControl", "next");
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
					playerActivity.getPlayNextOrPrevSubtitleExt(1);
				break;
			}
			// A null obj lists renderers; a string obj is the renderer name chosen from that list.
			case 1006:
			{
				// render to a upnp device
				Utility.LogW("render", "playcontroll on opreraion");
				String text = null;
				if(obj != null)
					text = (String)obj;
				render(text);
			}
			break;
			// When the settings view is open, settings has already paused playback and saved the
			// earlier state, so that saved value is kept instead of the now-false _isPlaying.
			case 1007:
			{
				// capture
				if(_expandView != null && !_expandView.isSettingViewShowing())
					_savedIsPlaying = _isPlaying; 
				caputre();
			}
				
				break;
				
			// Locked holds plain landscape; unlocking allows sensor landscape, guarded by an SDK
			// check and with exceptions ignored.
			case 1008:
				// lock / unlock the screen
				_isLocked = !_isLocked;
				if(_panelView != null)
					_panelView.setLocked(_isLocked);
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
				{
					if(isLocked()){
						playerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}else{
						try {
							if (Build.VERSION.SDK_INT > 8)
								playerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} catch (Exception e) {
						}
					}
				}
				break;
				
			// With no obj, the three frame choices open with the current mode preselected; a
			// chosen obj is an Integer aspect mode that is stored and applied at once.
			case 1009:
					// video frame mode
					if(obj == null)
					{
						int[] dialogtitleResId = new int[]{R.string.choiceview_framechange_default_title, R.string.choiceview_framechange_full_title, R.string.choiceview_framechange_stretch_title};
						int[] iconResId = new int[]{R.drawable.player_btn_frame, R.drawable.player_btn_frame_full, R.drawable.player_btn_frame_stretch};
						if(_panelView != null)
							_panelView.dismiss();
						if(_expandView != null)
							_expandView.showHorizontalChoiceView(getFrameSelectedIndex(_videoaspect), dialogtitleResId, iconResId);
					}else
					{
						_videoaspect = (Integer)obj;
                        setVideoAspect(_player);
					}
				break;
			// obj is the view the operation menu is anchored to; the first opening also saves the
			// long-click flag.
			case 1010:
				// operation menu
				if(obj != null)
				{
					_panelView.showOperationListView((View)obj);
					if(_hasLongClick == false)
					{
						Setting.setConfig("config_playerlongclick", String.valueOf(true));
						_hasLongClick = true;
					}
				}
				break;
			// Settings pauses playback and remembers the previous state, then opens with the
			// current decoding mode, aspect, channel name and audio track name.
			case 1011:
				// settings
				if(_panelView != null)
					_panelView.dismiss();
				{
					_savedIsPlaying = _isPlaying;
					if(_player != null)
					{
						_player.Pause();
						pause();
					}
					if(_expandView != null)
					{
						_expandView.showSettingView(isSWDecode(), _videoaspect, _channelName, _audiotrackName);
					}
				}
				break;
			// playerActivity was declared in case 1008 without braces, so it stays in scope for
			// later cases and is reassigned here; putting braces around 1008 would break these
			// cases.
			case 1012:
				// play list
				playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
				{
					if(obj == null)
						_panelView.showPlayListView(playerActivity.getPlaylist());
					else{
						playerActivity.playAtPosition((Integer)obj);
					}
				}
				break;
			// The current style's ordinal is the preselected row, so the adapter's title order
			// must match the PlayListStyle enum order. A chosen style is only saved to Setting.
			case 1013:
				// play list style
				if(obj == null)
				{
					_panelView.dismiss();
					if(_expandView != null)
					{
						int[] titleResId = PlayListStyleAdapter.getTitleResIds();
						ArrayList<String> titleArray = new ArrayList<String>();
						for(int i=0; i<titleResId.length; i++)
						{
							titleArray.add(getContext().getString(titleResId[i]));
						}
						_expandView.showVerticalChoiceView(Setting.getPlayListStyle().ordinal(), 1013, R.string.playliststyle_title, false, titleArray, PlayListStyleAdapter.getIconResIds(), PlayList.PlayListStyle.values());
					}
				}else
				{
					PlayList.PlayListStyle currentStyle = (PlayList.PlayListStyle)obj;
					Setting.setPlayListStyle(currentStyle);
				}
				break;
			case 1014:
				{
					// close
					playerActivity = PlayerActivity.getInstance();
					if(playerActivity != null)
						playerActivity.finish();
				}
				break;
			// Clearing _isFirstError keeps the error tip from appearing after a deliberate decoder
			// switch.
			case 1015:
			{
				// switch the decoding mode
				if(_panelView != null)
					_panelView.show();
				playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
				{
					_isFirstError = false;
					playerActivity.conversionDecodingPlayer();
				}
			}
				break;
			// Speed change requires software decoding and a non-downloading item. Rows before the
			// middle of the speed array are labelled slower, the middle one normal and later ones
			// faster: with 5 entries, 0 and 1 are slower, 2 normal, 3 and 4 faster. A chosen title
			// is mapped back by its position to parse the rate.
			case 1016:
			{
				// play speed
				if(!isSWDecode())
				{
					if(_infoView != null)
						_infoView.showToast(null, getContext().getString(R.string.controlpanel_cannotCapture_tip), Gravity.BOTTOM);
					break;
				}
				
				if(_currentPlayItem != null && _currentPlayItem.isDownloading())
				{
					if(_infoView != null)
						_infoView.showToast(null, getContext().getString(R.string.player_download_notsupport_tip), Gravity.BOTTOM);
					break;
				}
				
				String[] playSpeedList = getResources().getStringArray(R.array.controlpanle_playfasterspeed);
				if(playSpeedList == null || playSpeedList.length == 0)
					break;
				
				ArrayList<String> titleList = new ArrayList<String>();
				for (int i=0; i < playSpeedList.length; i++) {
					if(i >= 0 && i < playSpeedList.length / 2)
						titleList.add(getContext().getString(R.string.controlpanel_speed_slower) + " " + playSpeedList[i]);
					else if(i == playSpeedList.length / 2)
						titleList.add(getContext().getString(R.string.controlpanel_speed_normal) + " " + playSpeedList[i]);
					else
						titleList.add(getContext().getString(R.string.controlpanel_speed_faster) + " " + playSpeedList[i]);
				}
				if(obj == null)
				{
					if(_panelView != null)
						_panelView.dismiss();
					if(_expandView != null)
					{
						if(_player != null)
							_expandView.showVerticalChoiceView(Utility.getSpeedSelectedIndex(playSpeedList, _player.GetRate()), type, R.string.controlpanel_speed_tip, false, titleList, null, null);
					}
				}else{
					if(_player != null)
					{
						String title = (String)obj;
						int index = titleList.indexOf(title);
						_player.SetRate(1 * Float.valueOf(playSpeedList[index]));
					}
				}
			}
				break;
			case 1017: {
					String text = null;
					if(obj != null)
						text = (String)obj;
					audioTrack(text);
				}
				break;
			case 1018:
			{
				String text = null;
				if(obj != null)
					text = (String)obj;
				audioChannel(text);
			}
				break;
			// obj is the formatted position text; the tip is skipped for live items.
			case 1019:
				{
					// seek complete
					if(_infoView != null && obj != null)
					{
						if(_currentPlayItem != null && _currentPlayItem.playItemSubType != PlayItem.PlayItemSubType.Live)
							_infoView.showAngleInfoView(String.format(getContext().getString(R.string.player_progress_tip), (String)obj), 0, true, false, true);
					}
				}
				break;
			// Resumes only if playback was running before capture, then clears the flag so a
			// second completion does nothing.
			case 1020:
			{
				// capture complete
				if(_savedIsPlaying && _player != null)
				{
					_player.Play();
					play();
					_savedIsPlaying = false;
				}
			}
				break;
			// Any style other than All becomes All, and All becomes Forbidden; the result is saved
			// to Setting.
			case 1021:
				// toggle playing in background
				if(isSupportBackground()){
					_inBackgroundStyle = PlayList.PlayInBackgroundStyle.Forbidden;
				}else{
					_inBackgroundStyle = PlayList.PlayInBackgroundStyle.All;
				}
				Setting.setPlayInBackgroundStyle(_inBackgroundStyle);
			break;
			case 1022:
			{
				String text = null;
				if(obj != null)
					text = (String)obj;
				switchSubtitle(text);
			}
				break;
			// Gesture codes: 1023 carries a Point delta, 1024 a Float scale, and 1025/1026 mark
			// pinch start and end.
			case 1023:
			{
				Point dragPoint = (Point)obj;
				drag(_player, dragPoint);
				break;
			}
			case 1024:
			{
				float zoomScale = (Float)obj;
				zoom(_player, zoomScale);
				break;
			}	
			case 1025:
				startZoom(_player);
				break;
			case 1026:
				endZoom(_player);
				break;
			// A double click while zoomed reapplies the aspect mode, which restores the baseline
			// size and clears _isZooming.
			case 1027:
			{
				// double click resets the zoom
				if(isZooming())
					setVideoAspect(_player);
			}
				break;
			case 1029:
				_player.Step(false);
				break;
			case 1030:
				_player.setSeekMode((Boolean)obj);
				break;
			// obj is an Object array holding the Integer position at index 0 and the Boolean flag
			// at index 1; an open capture image is removed first.
			case 1031:
			{
				// seek preview: { position, flag }
				if(_expandView != null && _expandView.isCaptureViewShowing() && _playerView != null)
					_playerView.removeCaptureImageView();
				Object[] objs = (Object[])obj;
				_player.SeekPreview((Boolean)objs[1], (Integer)objs[0]);
				break;
			}
		}
	}

	public int getVideoaspect() {
		return _videoaspect;
	}
	
	/**
	 * Skipped for live items. In percent mode the chosen setting is a percent of the duration,
	 * with 0 meaning 5%: 10 on a 600000 ms video adds 60000 ms. In seconds mode the entry is
	 * seconds, with 0 meaning 5 s. An index past the array end uses the last entry, and the result
	 * is clamped to 0..duration.
	 */
	public void fastForward()
	{
		if(_currentPlayItem != null && _currentPlayItem.playItemSubType != PlayItem.PlayItemSubType.Live)
		{
			double _fastscaleByPercent = 0.05;
			
			int pos = getPos();
			PlayerProgressView progressView = _panelView == null ? null : _panelView.getPlayerProgressView();
			int len = _player == null ? 0 : _player.GetDuration();
			int index_playInterval = Setting.getPlayInterval();
            int index_playInterval_seconds = index_playInterval;
			Boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
			if(intervalBypercent_checked)
			{
				String[] playInterval = getResources().getStringArray(R.array.setting_interval);
				if(playInterval.length <= index_playInterval)
					index_playInterval = playInterval.length - 1;
				int scale = Integer.parseInt(playInterval[index_playInterval]);
                if(scale == 0)
					pos = (int) (pos + len * _fastscaleByPercent);
                else
				    pos = (int) (pos + scale * len / 100.0);
			}else
			{
				String[] playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
				if(playInterval_seconds.length <= index_playInterval_seconds)
                    index_playInterval_seconds = playInterval_seconds.length - 1;
				int scale = Integer.parseInt(playInterval_seconds[index_playInterval_seconds]);
                if(scale == 0)
					pos += 5 * 1000;
                else
				    pos += scale * 1000;
			}
			if(pos < 0) pos = 0;
			if(pos > len) pos = len;
			if(_player != null)
				_player.Seek(pos);
			// The progress view is set immediately, and because getPos reads it while paused under
			// software decoding, repeated presses build on each other.
			if(progressView != null)
				progressView.setProgress((int)pos);
		}
	}

	/**
	 * Mirror of fastForward that subtracts; here an empty interval array returns early and a
	 * negative setting index falls back to entry 2.
	 */
	public void fastback()
	{
		if(_currentPlayItem != null && _currentPlayItem.playItemSubType != PlayItem.PlayItemSubType.Live)
		{
			double _fastscaleByPercent = 0.05;

			int pos = getPos();
			PlayerProgressView progressView = _panelView == null ? null : _panelView.getPlayerProgressView();
			int len = _player == null ? 0 : _player.GetDuration();
			int index_playInterval = Setting.getPlayInterval();
			Boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
            String[] playInterval;
            String[] playInterval_seconds;
            int scale = index_playInterval;
			if(intervalBypercent_checked)
			{
				playInterval = getResources().getStringArray(R.array.setting_interval);
				if(playInterval.length == 0)
					return;
				if(scale < 0)
					scale = 2;
				if(scale >= playInterval.length)
					scale = playInterval.length - 1;
				scale = Integer.parseInt(playInterval[scale]);
                if(scale == 0)
                    pos = (int) (pos - len * _fastscaleByPercent);
                else
                    pos = (int) (pos - scale * len / 100.0);

			}else
			{
				playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
				if(playInterval_seconds.length == 0)
					return;
				if(scale < 0)
					scale = 2;
				if(scale >= playInterval_seconds.length)
					scale = playInterval_seconds.length - 1;
				scale = Integer.parseInt(playInterval_seconds[scale]);
                if(scale == 0)
					pos -= 5 * 1000;
                else
				    pos -= scale * 1000;
			}
			if(pos < 0) pos = 0;
			if(pos > len) pos = len;
			if(_player != null)
				_player.Seek(pos);
			if(progressView != null)
				progressView.setProgress((int)pos);
		}
		
	}
	
	/**
	 * Sends the current item to a UPnP renderer. With no name, the known renderer names are sorted
	 * and shown in a chooser tagged 1006, so the choice returns here as the name; with none known,
	 * a toast is shown. Nothing happens without a player.
	 */
	public void render(String which) {
		Utility.LogW("render", "render");

		if (_player != null) {

			if (which == null) {
				// 发现设备
				upnpHelper upnp = upnpHelper.getInstance();
				ArrayList<String> mRenderList = new ArrayList<String>();
				final Enumeration<String> list = upnp.MediaRendererList.keys();
				// TreeSet sorts the names alphabetically and removes duplicates before they fill
				// the list.
				final TreeSet<String> set = new TreeSet<String>();
				while (list.hasMoreElements()) {
					set.add(list.nextElement());
				}
				mRenderList.addAll(set);
				if (mRenderList.size() > 0) {
					if (_panelView != null) {
						_panelView.dismissBottomView(true);
					}
					if (_expandView != null) {
						_expandView.showVerticalChoiceView(-1,
								1006,
								R.string.pie_render_list, true, mRenderList, null,
								null);
					}
				} else {
					Toast t = Toast.makeText(getContext(),
							R.string.no_render_msg, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}

			} else {
				// 播放
				if (_player != null) {

					String title = which;
					if (title == null)
						return;
					final PlayerActivity playerActivity = PlayerActivity
							.getInstance();
					if (playerActivity == null)
						return;

					// Position is read in milliseconds and sent to RenderTo in whole seconds, for
					// example 125400 becomes 125.
					final int playPos = _player.GetPos();
					final int playDuration = _player.GetDuration();
					final Boolean useHardware = isSWDecode();

					final PlayList list = playerActivity.getPlaylist();
					if (list == null)
						return;

					final PlayItem item = list.getCurrentItem();
					if (item == null)
						return;

					String fileid;
					String filepath;
					boolean ret = false;
					// Downloading items are published by a cache path built from the download id;
					// other items use their path, and local files switch to their library id when
					// a library entry has the same path.
					if (item.isDownloading()) {
						// 直接播放m3u8文件
						fileid = "m3u8cache/" + String.valueOf(item.downloadId) + "/"+ String.valueOf(item.downloadId) + ".m3u8";
						filepath = Downloading.getM3u8FilePath(item.downloadId);
					} 
					else {
						fileid = item.videoPath;
						filepath = item.videoPath;
						if (item.isLocal()) {
							// local files are published by their library id
							for (FileItem file : VideoData.getAllVideoFiles()) {
								if (file.FilePath.contentEquals(item.videoPath)) {
									fileid = String.valueOf(file.Id);
									filepath = file.FilePath;
									break;
								}
							}
						}
					}

					ret = upnpHelper.getInstance().RenderTo(title, fileid, filepath,
								item.getTitle(), playPos / 1000,0, null);
					// On success the render control screen gets the duration and playlist and the
					// player activity finishes; on failure playback is paused, the activity
					// listener is told (803/302) and an error dialog appears unless the activity
					// is finishing.
					if (ret) {
						Context con=Utility.getCurrentContext();
						if(con!=null){
							final Intent intent_render = new Intent(con, RenderControlActivity.class);
							intent_render.putExtra("duration", playDuration);
							intent_render.putExtra("playlist", list);
							con.startActivity(intent_render);
						}
						playerActivity.finish();
					} else {
						PlayerActivity currentActivity = PlayerActivity.getInstance();
						if(currentActivity != null && currentActivity.MessageListener != null)
						{
							Message msg = currentActivity.MessageListener.obtainMessage();
							msg.arg1 = 803;
							msg.arg2 = 302;
							currentActivity.MessageListener.sendMessage(msg);
						}
						pause();
						if(_player != null)
							_player.Pause();
						final Dialog errorDialog = new MyDialog(playerActivity)
								.setIcon(R.drawable.dialog_err)
								.setTitle(R.string.dialog_play_error_title)
								.setMessage(playerActivity.getString(
										R.string.dialog_renderer_error_msg))
								.setNegativeButton(R.string.back, null).create(
										null);
						if (!playerActivity.isFinishing())
							try {
								errorDialog.show();
							} catch (Exception e) {
							}
					}
				}

			}
		}
	}
	
	/**
	 * Lists or applies subtitles from two sources: the player's embedded tracks, or external
	 * subtitle files found through the playlist for URLs and through Utility.getSubTitles for
	 * local items. Downloading items only get a tip.
	 */
	private void switchSubtitle(String title)
	{
		
		if(_player == null || _currentPlayItem == null)
			return;
		
		if(_currentPlayItem.isDownloading())
		{
			if(_infoView != null)
			{
				_infoView.showToast(null, getContext().getString(R.string.player_download_notsupport_tip), Gravity.BOTTOM);
			}
			return;
		}
		
		//对用户的播放器Subtitle操作
		ArrayList<SubtitleTrack> subtitleTracks = SubtitleTrack.getSubtitleTracks(_player.GetSubtitleTracks());
		int selectIndex = 0;
		ArrayList<String> titleList = new ArrayList<String>();

		if (subtitleTracks != null && subtitleTracks.size() > 0) {
			for (SubtitleTrack subtitleTrack : subtitleTracks) {
				if (subtitleTrack != null){
					String language = subtitleTrack.language;
					if(TextUtils.isEmpty(language)) {
						language = getResources().getString(R.string.settingview_subtitle_title) + " #" + subtitleTrack.index;
					}else{
						language = getResources().getString(R.string.settingview_subtitle_title) + " #" + subtitleTrack.index + "-" + subtitleTrack.language;
					}
					titleList.add(language);
				}
			}

			// The off entry is appended last, so a player track of -1 selects it: with two tracks,
			// selectIndex is 2.
			int track = _player.GetSubtitleTrack();
			if (track == -1) {
				selectIndex = titleList.size();
			} else {
				selectIndex = subtitleTrackSelectedIndex(subtitleTracks, track);
			}
			
			titleList.add(getContext().getString(R.string.setting_subtitle_title));
			
			
		}else{
			String[] subTitles = null;
			if(_currentPlayItem.isURL())
			{
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null && playerActivity.getPlaylist() != null)
					subTitles = playerActivity.getPlaylist().getSubTitles(Utility.decode(_currentPlayItem.videoPath));
			}else if(_currentPlayItem.isLocal())
				subTitles = Utility.getSubTitles(_currentPlayItem.videoPath, getContext().getString(R.string.setting_subtitle_title));
			
			if (subTitles != null) {
				for (int i=0; i < subTitles.length; i++) {
					titleList.add(subTitles[i]);
					// An external entry is preselected when it matches the item's subtitle, or the
					// off entry when the item has none.
					if (subTitles[i].equalsIgnoreCase(_currentPlayItem.subTitle) || (Utility.stringIsEmpty(_currentPlayItem.subTitle) && subTitles[i].equalsIgnoreCase(getContext().getString(R.string.setting_subtitle_title))))
						selectIndex = i;
				}
			}
		}

		if(titleList.size() == 0)
			titleList.add(getContext().getString(R.string.setting_subtitle_title));
		
		if(title == null)
		{
			if(_panelView != null)
				_panelView.dismissBottomView(true);
			
			if(_expandView != null && _player != null)
				_expandView.showVerticalChoiceView(selectIndex, 1022, R.string.settingview_subtitle_title, false, titleList, null, null);
		}else{
			// With only one title there is nothing to switch between, so the choice is ignored.
			if(titleList == null || titleList.size() <= 1)
				return;
			
			// Embedded tracks are switched in the player by their own track index; external
			// choices are stored on the item with the current position, and the activity's
			// resetPlayItem is called.
			if (subtitleTracks != null && subtitleTracks.size() > 0) {
				if (title.equalsIgnoreCase(getContext().getString(R.string.setting_subtitle_title))) {
					_player.SetSubtitleTrack(-1);
				} else {
					int index = titleList.indexOf(title);
					_player.SetSubtitleTrack(subtitleTracks.get(index).index);
				}

			}else
			{
				if(title.equalsIgnoreCase(getContext().getString(R.string.setting_subtitle_title)))
					_currentPlayItem.subTitle = "";
				else	
					_currentPlayItem.subTitle = title;
				_currentPlayItem.position = _player.GetPos();
				if(_panelView != null)
					_panelView.show();
				PlayerActivity playerActivity = PlayerActivity.getInstance();
				if(playerActivity != null)
					playerActivity.resetPlayItem();
			}
		}	
	}
	
	/**
	 * Requires software decoding and a non-downloading item. Titles read as the track label plus
	 * "#index" and language when present. A choice needs at least two tracks and is mapped back to
	 * the track by its list position; the name is kept for the settings view.
	 */
	private void audioTrack(String title) {

		if(_player == null)
			return;
		
		if(!isSWDecode()){
			if(_infoView != null)
			{
				_infoView.showToast(null, getContext().getString(R.string.controlpanel_cannotCapture_tip), Gravity.BOTTOM);
			}
			return;
		}
		
		if(_currentPlayItem != null && _currentPlayItem.isDownloading())
		{
			if(_infoView != null)
			{
				_infoView.showToast(null, getContext().getString(R.string.player_download_notsupport_tip), Gravity.BOTTOM);
			}
			return;
		}
		
		ArrayList<AudioStarck> audioTarcks = AudioStarck.getGetAudioTracks(_player.GetAudioTracks());
		if (audioTarcks == null || audioTarcks.size() <= 0)
			return;

		ArrayList<String> titleList = new ArrayList<String>();

		for (AudioStarck audioTrack : audioTarcks) {
			if(audioTrack != null) {
				String language = audioTrack.language;
				if(language == null || language.length() == 0)
					language = getResources().getString(R.string.controlpanel_audiostrack_item) + " #" + audioTrack.index;
				else {
					language = getResources().getString(R.string.controlpanel_audiostrack_item) + " #" + audioTrack.index + "-" + audioTrack.language;
				}
				titleList.add(language);
			}
		}

		if(title == null) {
			if (_panelView != null)
				_panelView.dismissBottomView(true);

			if (_expandView != null && _player != null)
				_expandView.showVerticalChoiceView(audioStrackSelectedIndex(audioTarcks, _player.GetAudioTrack()), 1017, R.string.controlpanel_audiostrack_tip, false, titleList, null, null);
		}else {

			if(_player == null)
				return;

			if(audioTarcks == null || audioTarcks.size() <= 1)
				return;

			_audiotrackName = title;
			int index = titleList.indexOf(title);
			_player.SetAudioTrack(audioTarcks.get(index).index);
		}

	}
	
	/**
	 * Titles come from the audio string array. After a choice, row 0 sets both stereo volumes to
	 * 1, row 1 mutes the right side and row 2 mutes the left, applied to the AudioTrack held by
	 * Anchor3JNILib when one exists.
	 */
	private void audioChannel(String title) {
        if (_channel < 1)
            return;
		String[] audioItems = getResources().getStringArray(R.array.audio);
		ArrayList<String> titleList = new ArrayList<String>();
		for (int i = 0; i < audioItems.length; i++) {
			titleList.add(audioItems[i]);
		}
		
		if(title == null)
		{
			if(_panelView != null)
				_panelView.dismissBottomView(true);
			
			if(_expandView != null)
				_expandView.showVerticalChoiceView(_channelSelectedIndex, 1018, R.string.controlpanel_audiochannel_tip, false, titleList, null, null);
		}else{
			if(_player == null)
				return;
			
			_channelName = title;
			_channelSelectedIndex = titleList.indexOf(title);
			AudioTrack mAudioTrack = Anchor3JNILib.getInstance().mAudioTrack;
			if (mAudioTrack != null) {
                if (_channelSelectedIndex == 0)
                    mAudioTrack.setStereoVolume(1f, 1f);
				else if (_channelSelectedIndex == 1)
                    mAudioTrack.setStereoVolume(1f, 0f);
				else if (_channelSelectedIndex == 2)
                    mAudioTrack.setStereoVolume(0f, 1f);
			}
		}
	}


	/**
	 * Maps aspect mode to choice row: mode 1 gives 0, mode 3 gives 1, mode 2 gives 2, anything
	 * else -1.
	 */
	public static int getFrameSelectedIndex(int selectedObject)
	{
		int selectedIndex = -1;
		
		if(selectedObject == 1)
			selectedIndex = ChoiceView_FrameChange_Default;
		else if(selectedObject == 3)
			selectedIndex = ChoiceView_FrameChange_Full;
		else if(selectedObject == 2)
			selectedIndex = ChoiceView_FrameChange_Stretch;
		
		return selectedIndex;
	}
	
	/**
	 * Returns a list position, not a track index: for tracks with indexes 1 and 2 and current
	 * track 2 the result is 1. A single track returns 0 whatever the current index; no match
	 * returns -1.
	 */
	public static int audioStrackSelectedIndex(ArrayList<AudioStarck> audarcks, int audioIndex)
	{
		int selectedIndex = -1;
		
		if(audarcks == null || audarcks.size() == 0)
			return selectedIndex;
		
		if(audarcks.size() == 1)
			return 0;

		for(int i = 0; i < audarcks.size(); i++)
		{
				AudioStarck audioTrack = audarcks.get(i);
				if(audioTrack != null && audioTrack.index == audioIndex)
				{
					selectedIndex = i;
					break;
				}
		}
		return selectedIndex;
	}
	
	/**
	 * Same mapping as audioStrackSelectedIndex, applied to subtitle tracks.
	 */
	public static int subtitleTrackSelectedIndex(ArrayList<SubtitleTrack> subTracks, int subTrackIndex)
	{
		int selectedIndex = -1;
		
		if(subTracks == null || subTracks.size() == 0)
			return selectedIndex;
		
		if(subTracks.size() == 1)
			return 0;

		for(int i = 0; i < subTracks.size(); i++)
		{
				SubtitleTrack subTrack = subTracks.get(i);
				if(subTrack != null && subTrack.index == subTrackIndex)
				{
					selectedIndex = i;
					break;
				}
		}
		return selectedIndex;
	}
	
	/**
	 * Refused with a tip under hardware decoding or for music items. Otherwise the panel hides,
	 * playback pauses, the centre view is disabled and the capture view opens; resuming relies on
	 * the state saved by operation 1007.
	 */
	private void caputre()
	{
		if(!isSWDecode() || (_currentPlayItem != null && _currentPlayItem.isMusic()))
		{
			if(_infoView != null)
				_infoView.showToast(null, getContext().getString((_currentPlayItem != null && _currentPlayItem.isMusic()) ? R.string.controlpanel_cannotCapture_music_tip : R.string.controlpanel_cannotCapture_tip), Gravity.BOTTOM);
			return;
		}
		if(_panelView != null)
			_panelView.dismiss();
		
		if(_player != null)
			_player.Pause();
		pause();

		if(_infoView != null)
			_infoView.setCenterViewEnabled(false, true);
		
		if(_expandView != null)
			_expandView.showCaputreView();
	}
	
	/**
	 * Builds an ongoing notification that cannot be cleared, whose tap brings PlayerActivity to
	 * the front and whose custom layout shows the title and play state. Above SDK 11 the play and
	 * next buttons broadcast their actions; otherwise the buttons are hidden. The fixed id 9998
	 * means each call replaces the last one.
	 */
	public void showNotification()
	{
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		if(playerActivity != null && _currentPlayItem != null)
		{
			NotificationManager notificationMgr = (NotificationManager)playerActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification note = new Notification(R.drawable.icon, getContext().getString(R.string.player_notification_title), System.currentTimeMillis());  

	        note.flags |= Notification.FLAG_ONGOING_EVENT;
	        note.flags |= Notification.FLAG_NO_CLEAR;

			//pending intent to bring the player back when the notification is clicked
			Intent notificationIntent = new Intent(playerActivity, PlayerActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent contentItent = PendingIntent.getActivity(playerActivity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			note.contentIntent = contentItent;  
			
			//set the custom notification layout
			RemoteViews view = new RemoteViews(playerActivity.getPackageName(), R.layout.notification_inbackground_layout);
			view.setTextViewText(R.id.VideoName, _currentPlayItem.getTitle());
			view.setTextViewText(R.id.VideoState, _isPlaying ?  getContext().getText(R.string.player_notification_play) : getContext().getText(R.string.player_notification_pause));
			view.setImageViewResource(R.id.PlayButton, _isPlaying ? R.drawable.player_btn_pause : R.drawable.player_btn_play);
			
			if(Build.VERSION.SDK_INT > 11){
				//this will set pending intent for the button present in the layout
				Intent clickPlayBtnIntent = new Intent();
				clickPlayBtnIntent.setAction("com.belnovio.android.action.Play");
				PendingIntent clickPlayBtnPendingIntent = PendingIntent.getBroadcast(playerActivity, 0, clickPlayBtnIntent, 0);
				view.setOnClickPendingIntent(R.id.PlayButton, clickPlayBtnPendingIntent);
				
				Intent clickNextBtnIntent = new Intent();
				clickNextBtnIntent.setAction("com.belnovio.android.action.Next");
				PendingIntent clickNextBtnPendingIntent = PendingIntent.getBroadcast(playerActivity, 0, clickNextBtnIntent, 0);
				view.setOnClickPendingIntent(R.id.NextButton, clickNextBtnPendingIntent);
			}else{
				view.setViewVisibility(R.id.PlayButton, View.GONE);
				view.setViewVisibility(R.id.NextButton, View.GONE);
			}

			note.contentView = view;
			notificationMgr.notify(9998, note);
		}
	}
	
	/**
	 * Cancels by the same id showNotification uses, so it removes exactly that notification.
	 */
	public void cancelNotification()
	{
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		if(playerActivity != null)
			((NotificationManager)playerActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(9998);
	}

	/**
	 * Under software decoding while paused, the progress bar value is used instead of the player's
	 * position; otherwise the player reports it. Without a player the result is 0.
	 */
	public int getPos() {
		int pos = 0;
		if(_player != null)
		{
			if(isSWDecode() && !_isPlaying)
			{
				PlayerProgressView progressView = _panelView == null ? null : _panelView.getPlayerProgressView();
				if(progressView!=null)
					pos = progressView.getProgress();
			}else
				pos = _player.GetPos();
		}
		return pos;
	}

	@Override
	public int getDuration() {
		return _player == null ? 0 : _player.GetDuration();
	}

	
	
	/**
	 * Ignored for live items; after seeking, the progress bar value is stored on the item.
	 */
	@Override
	public void seek(int pos) {
		if(_player != null && _currentPlayItem != null && _currentPlayItem.playItemSubType != PlayItem.PlayItemSubType.Live)
		{
			_player.Seek(pos);
			savePlayPosition();
		}
	}

	public boolean isRender() {
		return false;
	}
	

	public boolean isInBackground()
	{
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		return playerActivity != null ? playerActivity.isInBackground() : false;
	}

	/**
	 * Stores the progress bar value as the item's position only when it is above 0, so a zero
	 * reading never overwrites a saved position.
	 */
	private void savePlayPosition(){
		if(_player == null || _panelView == null || _currentPlayItem == null)
			return;
		int currentPos = _panelView.getPlayerProgressView().getProgress();
		_player.GetDuration();
		if(currentPos > 0)
			_currentPlayItem.position = currentPos;
	}
	
	public PlayerController(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Constructor used by layout inflation; the child views are wired later in onFinishInflate.
	 */
	public PlayerController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PlayerController(Context context){
		super(context);
	}
	
}
