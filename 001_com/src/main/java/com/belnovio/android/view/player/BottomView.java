/*
 * A player control bar with a progress view, a play button, a settings button and four
 * configurable operation buttons. Each button carries an Integer tag that the shared click
 * listener forwards to the Controller. Children are looked up and four ObserverManager keys
 * subscribed in onFinishInflate. The Controller arrives later through onAttachedToController, and
 * until then clicks and notifications are ignored. In render mode the buttons get a fixed
 * operation set and some are disabled. setLocked swaps the normal controls for an inflated layout
 * that shows only the position and a bar.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.adapter.OperationListAdapter;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.PlayItem;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

public class BottomView extends RelativeLayout implements MRObserver {
	
	private PlayerProgressView _progressView;
	private ImageButton _playImageButton;
	private ImageButton _settingImageButton;
	private ImageButton _operationImageButton1;
	private ImageButton _operationImageButton2;
	private ImageButton _operationImageButton3;
	private ImageButton _operationImageButton4;
	
	/**
	 * Null until onAttachedToController and again after detach; both listeners and notify return
	 * early while it is null.
	 */
	private Controller _controller;
	
	private View.OnClickListener _clickListener;
	
	/**
	 * Non-null exactly while the bar is locked; setLocked uses it as the lock flag and
	 * showLockedProgress draws into it.
	 */
	private LinearLayout _lockedView = null;
	
	public BottomView(Context context)
	{
		super(context);
	}
	public BottomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public BottomView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle); 
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		ObserverManager.getInstance().removeObserver(this);
		onPlayerClose();
		_progressView = null;
		_playImageButton = null;
		_settingImageButton = null;
		_operationImageButton1 = null;
		_operationImageButton2 = null;
		_operationImageButton3 = null;
		_operationImageButton4 = null;
		_lockedView = null;
		_clickListener = null;
		_controller = null;
		super.onDetachedFromWindow();
	}
	@Override
	protected void onFinishInflate() {
		if(!this.isInEditMode())
		{
			_progressView = (PlayerProgressView)findViewById(R.id.PlayerProgressView);
			_playImageButton = (ImageButton)findViewById(R.id.PlayImageButton);
			_settingImageButton = (ImageButton)findViewById(R.id.SettingImageButton);
			// A fixed tag lets the shared click listener forward this button like any operation
			// button.
			_settingImageButton.setTag(1011);
			_operationImageButton1 = (ImageButton)findViewById(R.id.PlayerOperationButton1);
			_operationImageButton2 = (ImageButton)findViewById(R.id.PlayerOperationButton2);
			_operationImageButton3 = (ImageButton)findViewById(R.id.PlayerOperationButton3);
			_operationImageButton4 = (ImageButton)findViewById(R.id.PlayerOperationButton4);
			
			// These keys are removed again in onDetachedFromWindow; notify matches the playstate
			// key with endsWith but the others with equals.
			ObserverManager.getInstance().addObserver(
					"notify_playstate_changed", this);
			ObserverManager.getInstance().addObserver(
					"notify_playeroperationlist_changed", this);
			ObserverManager.getInstance().addObserver(
					"notify_player_progress_changed", this);
			ObserverManager.getInstance().addObserver(
					"notify_player_frame_changed", this);
			
			_clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_controller == null)
						return;
					
					Object tag = v.getTag();
					
					// Example of the filter below: tag 1003 on a Live item with isRender false is
					// dropped, while the same tag is forwarded when rendering or when the item is
					// not Live.
					if(tag != null && tag instanceof Integer) {
						
						// live items played locally ignore operations 1002-1005
						if(_controller == null || _controller.isRender()
						|| _controller.getCurrentPlayItem() == null
						|| _controller.getCurrentPlayItem().playItemSubType != PlayItem.PlayItemSubType.Live
								|| ((int)(Integer)tag != 1002
									&& (int)(Integer)tag != 1003
									&& (int)(Integer)tag != 1004
									&& (int)(Integer)tag != 1005)) {
							// Only tag 1009 sends an argument, the aspect that getNextVideoaspect
							// picks; every other tag sends null.
							if((int)(Integer)tag == 1009){
								_controller.onOperationClickListener((Integer)tag, getNextVideoaspect());
							}
							else
								_controller.onOperationClickListener((Integer)tag, null);
						}
					}
				}
			};
			// A long press on any operation button sends 1010 with the pressed view, whatever that
			// button's tag is; returning true consumes the press so no click follows.
			OnLongClickListener longClickListener = new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(_controller == null) return false;
					_controller.onOperationClickListener(1010, v);
					return true;
				}
			};
			
			if(_playImageButton != null) _playImageButton.setOnClickListener(_clickListener);
			if(_settingImageButton != null) _settingImageButton.setOnClickListener(_clickListener);
			if(_operationImageButton1 != null) {
				_operationImageButton1.setOnClickListener(_clickListener);
				_operationImageButton1.setOnLongClickListener(longClickListener);
			}
			if(_operationImageButton2 != null) {
				_operationImageButton2.setOnClickListener(_clickListener);
				_operationImageButton2.setOnLongClickListener(longClickListener);
			}
			if(_operationImageButton3 != null) {
				_operationImageButton3.setOnClickListener(_clickListener);
				_operationImageButton3.setOnLongClickListener(longClickListener);
			}
			if(_operationImageButton4 != null) {
				_operationImageButton4.setOnClickListener(_clickListener);
				_operationImageButton4.setOnLongClickListener(longClickListener);
			}
			// _controller is null here unless onAttachedToController ran first, so the buttons
			// start from the saved operation list; render mode replaces them later.
			if(_controller == null || !_controller.isRender()) showOperationButtons(null);
		}
		super.onFinishInflate();
	}
	/**
	 * In render mode this disables the settings button and the third and fourth buttons and
	 * installs the fixed 1002-1005 set; notify keeps that set by ignoring operation-list changes
	 * while rendering.
	 */
	public void onAttachedToController(Controller controller) {
		_controller = controller;
		
		if(_progressView != null) _progressView.onAttachedToController(_controller);
			
		if(_controller != null && _controller.isRender()) {
			if(_settingImageButton != null) {
				_settingImageButton.setEnabled(false);
			}
			if(_operationImageButton3 != null) _operationImageButton3.setEnabled(false);
			if(_operationImageButton4 != null) _operationImageButton4.setEnabled(false);
			showOperationButtons(new int[]{1002,
										   1003,
										   1004,
										   1005});
		}
	}
	public void onPlayItemaChanged(PlayItem playItem) {
		if(playItem != null && _progressView != null)
			_progressView.onPlayItemaChanged(playItem);		
	}
	public void onPlayerReady() {
		// Feeds its own notify a playstate of true, so the button shows the stop icon with tag
		// 1001 before the progress view starts; this has no effect while no controller is
		// attached.
		notify("notify_playstate_changed", null, true);
		if(_progressView != null)
			 _progressView.onPlayerReady();
	}
	public void onPlayerClose() {
		if(_progressView != null)
			_progressView.onPlayerClose();
	}
	public PlayerProgressView getPlayerProgressView() {
		return _progressView;
	}

    public boolean isWorking()
    {
        return _progressView == null ? false : _progressView.isWorking();
    }
	/**
	 * A null list falls back to the saved one, lists shorter than 4 change nothing, and only the
	 * first four entries of a longer list are used. For example, {1009, ...} with aspect 3 gives
	 * slot one the frame_full icon.
	 */
	public void showOperationButtons(int[] operations) {
		if(operations == null) {
			operations = Setting.getPlayerOperationList();
		}
		if(operations != null && operations.length >=4) {
			int[] tacks = new int[4];
			int[] icons = new int[4];

			for(int i = 0; i < 4; i++) {
				tacks[i] = operations[i];
				if(tacks[i] == 1009)
					icons[i] = getFrameIconResId(_controller == null? 0 :
															_controller.getVideoaspect());
				else
					icons[i] = OperationListAdapter.getIconResIdByTag(operations[i]);
				
			}
			
			changeOperationButtons(icons, tacks);
		}
	}
	
	/**
	 * Aspect 1 maps to the frame icon and 3 to frame_full; any other value, including the 0 used
	 * when there is no controller, maps to stretch.
	 */
	private int getFrameIconResId(int videoaspect) {
		int resId = R.drawable.player_btn_frame_stretch;
		if(videoaspect == 1) resId = R.drawable.player_btn_frame;
		else if(videoaspect == 3) resId = R.drawable.player_btn_frame_full;
		return resId;
	}
	// cycles the aspect 1 -> 3 -> 2 -> 1, anything else falls back to 2
	private int getNextVideoaspect() {
		int videoaspect = 2;
		if(_controller != null) {
			int current = _controller.getVideoaspect();
			if(current == 1) videoaspect = 3;
			else if(current == 3) videoaspect = 2;
			else if(current == 2) videoaspect = 1;
		}
		return videoaspect;
	}
	
	/**
	 * Both arrays must have exactly 4 entries, or nothing changes. The tag set here is what the
	 * click listener forwards and what notify searches for 1009.
	 */
	public void changeOperationButtons(int[] iconsID, int[] taskIds) {
		if(iconsID != null && taskIds != null && iconsID.length == 4 && taskIds.length == 4) {
			if(_operationImageButton1 != null) {
				_operationImageButton1.setImageResource(iconsID[0]);
				_operationImageButton1.setTag(taskIds[0]);
			}
			if(_operationImageButton2 != null) {
				_operationImageButton2.setImageResource(iconsID[1]);
				_operationImageButton2.setTag(taskIds[1]);
			}
			if(_operationImageButton3 != null) {
				_operationImageButton3.setImageResource(iconsID[2]);
				_operationImageButton3.setTag(taskIds[2]);
			}
			if(_operationImageButton4 != null) {
				_operationImageButton4.setImageResource(iconsID[3]);
				_operationImageButton4.setTag(taskIds[3]);
			}
		}
	}
	public void setLocked(boolean show) {
		// The _lockedView guard makes repeated lock calls do nothing. Every existing child is
		// hidden before the locked layout is added, so that layout is the only visible child.
		if(show && _lockedView == null) {
			findViewById(R.id.PlayerBottomUnlockedView).setVisibility(GONE);
			for(int i=0;i<this.getChildCount();i++) {
				this.getChildAt(i).setVisibility(GONE);
			}
			_lockedView = (LinearLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.playerbottomview_locked_layout, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			this.addView(_lockedView, lp);
			showLockedProgress();
		}
		else if(!show && _lockedView != null) {
			this.removeView(_lockedView);
			_lockedView = null;
			findViewById(R.id.PlayerBottomUnlockedView).setVisibility(VISIBLE);
		}
	}
	private void showLockedProgress() {
		if(_lockedView != null && _progressView != null) {
			long progress = _progressView.getProgress();
			long duration = _progressView.getMax();
			
			// Returning on a zero duration avoids the division below, so nothing is drawn until
			// the progress view has a max.
			if(duration == 0) return;
			
			TextView tv = (TextView)_lockedView.findViewById(R.id.PositionTextView);
			tv.setText(Utility.getTimeString((int)(progress / 1000)));
			
			LinearLayout progressView = (LinearLayout)_lockedView.findViewById(R.id.Progress);
			// The bar is this view's width scaled by progress/duration; with width 800, progress
			// 30000 and duration 120000 it is 200 px. The product is computed as long.
			int width = (int) (super.getWidth() * progress / duration);
			
			LinearLayout.LayoutParams	lp = (LinearLayout.LayoutParams)progressView.getLayoutParams();
			if(lp != null) {
				lp.width = width;
				progressView.setLayoutParams(lp);
			}
			
			lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
			if(lp != null) {
				// A label that has not been measured yet reports width 0, so positioning waits for
				// a later update.
				if(tv.getWidth() == 0) return;
				// The label is centred on the bar's end: bar 200 and label 60 give 170. If it
				// would pass the right edge, it is pinned 10 px inside, and a negative margin
				// becomes 0.
				int leftMargin = width - tv.getWidth() / 2;
				
				if(tv.getWidth() + leftMargin > super.getWidth())
					leftMargin = super.getWidth() - tv.getWidth() - 10;
				
				if(leftMargin <= 0) leftMargin = 0;
				lp.leftMargin = leftMargin;
				tv.setLayoutParams(lp);
				Utility.LogD("Debug", "width="+tv.getWidth());
			}
		}
	}
	public void notify(String key, Object sender, Object value) {
		// Every notification is ignored while no controller is attached.
		if(_controller == null) return;
		
		// true shows the stop icon with tag 1001, and false shows the play icon with tag 1000, so
		// the next click forwards the tag that matches the current state.
		if(key.endsWith("notify_playstate_changed") && value != null
				&& _playImageButton != null) {
			boolean isPlay = (Boolean)value;
			if(isPlay) {
				_playImageButton.setImageResource(R.drawable.player_btn_stop);
				_playImageButton.setTag(1001);
			}
			else {
				_playImageButton.setImageResource(R.drawable.player_btn_play);
				_playImageButton.setTag(1000);
			}

		} 
		else if(key.equals("notify_playeroperationlist_changed")) {
			int[] operations = null;
			// A null value makes showOperationButtons fall back to the saved list; in render mode
			// the change is ignored to keep the fixed set.
			if(value != null) operations = (int[]) value;
			if(!_controller.isRender()) showOperationButtons(operations);
		}
		else if(key.equals("notify_player_progress_changed")) {
			showLockedProgress();
		}
		else if(key.equals("notify_player_frame_changed")) {
			// A null value means the current aspect is read from the controller.
			int videoaspect = 0;
			if(value == null)
				videoaspect = _controller.getVideoaspect();
			else
				videoaspect = (Integer)value;

			// Buttons are checked in order 1 to 4, and only the first one tagged 1009 gets the new
			// icon.
			if(_operationImageButton1 != null && (int)(Integer)_operationImageButton1.getTag() == 1009) {
				_operationImageButton1.setImageResource(getFrameIconResId(videoaspect));
			}
			else if(_operationImageButton2 != null && (int)(Integer)_operationImageButton2.getTag() == 1009) {
				_operationImageButton2.setImageResource(getFrameIconResId(videoaspect));
			}
			else if(_operationImageButton3 != null && (int)(Integer)_operationImageButton3.getTag() == 1009) {
				_operationImageButton3.setImageResource(getFrameIconResId(videoaspect));
			}
			else if(_operationImageButton4 != null && (int)(Integer)_operationImageButton4.getTag() == 1009) {
				_operationImageButton4.setImageResource(getFrameIconResId(videoaspect));
			}
		}
	}
}
