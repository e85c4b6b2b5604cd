/*
 * Manages a player overlay with a corner info view, a centred info view and toasts, and drives
 * them from player notifications. The two info views are looked up after inflation. On attach the
 * view registers with ObserverManager for play-state, volume and brightness keys. Play-state
 * changes hide the centred view while playing and show it on pause if enabled, and volume or
 * brightness messages appear briefly in the corner view. Detaching unregisters and clears every
 * reference, so later calls hit null checks and do nothing.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

public class PlayerInfoView extends RelativeLayout implements MRObserver {

	private AngleInfoView mAngleInfoView = null;
	private CenterInfoView mCenterInfoView = null;
	private Toast mToast = null;
	/**
	 * Gate for the centred view: while false, showCenterInfoView and pause notifications leave it
	 * hidden.
	 */
	private boolean _centerViewEnabled = true;
	private Controller _controller;

	public PlayerInfoView(Context context) {
		super(context);
	}

	public PlayerInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor preview the lookups are skipped, so both info view fields stay null
		// and every method's null check turns it into a no-op.
		if (!this.isInEditMode()) {
			mAngleInfoView = (AngleInfoView) findViewById(R.id.AngleInfoView);
			mCenterInfoView = (CenterInfoView) findViewById(R.id.CenterInfoView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Each registered key is delivered to notify(); this pairs with the single
		// removeObserver(this) on detach.
		ObserverManager.getInstance().addObserver("notify_playstate_changed",
				this);
		ObserverManager.getInstance().addObserver(
				"notify_player_volume_changed", this);
		ObserverManager.getInstance().addObserver(
				"notify_player_brightness_changed", this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		ObserverManager.getInstance().removeObserver(this);
		mAngleInfoView = null;
		mCenterInfoView = null;
		mToast = null;
		_controller = null;
		this.removeAllViews();
		super.onDetachedFromWindow();
	}

	public void onPlayerReady() {
	}

	public void onPlayerClose() {
		if (mAngleInfoView != null) {
			mAngleInfoView.dismiss();
		}
		if (mCenterInfoView != null) {
			mCenterInfoView.dismiss();
		}
	}

	public void showAngleInfoView(String title, int imgRes,
			boolean titleVisible, boolean imgVisible, boolean autoDismiss) {
		if (mAngleInfoView != null) {
			// A null or empty title hides the title row instead of leaving older text visible, and
			// an imgRes of 0 or below hides the image.
			if (!Utility.stringIsEmpty(title)) {
				mAngleInfoView.setTitle(title);
				mAngleInfoView.showTitle(titleVisible);
			} else {
				mAngleInfoView.showTitle(false);
			}
			if (imgRes > 0) {
				mAngleInfoView.setImgRes(imgRes);
				mAngleInfoView.showImg(imgVisible);
			} else {
				mAngleInfoView.showImg(false);
			}
			mAngleInfoView.show(autoDismiss);
		}
	}

	public void setCenterViewEnabled(boolean enable, boolean isPause) {
		_centerViewEnabled = enable;
		// Disabling dismisses at once, while enabling shows the view only when isPause is true;
		// setCenterViewEnabled(true, false) just records the flag.
		if (!_centerViewEnabled) {
			if (mCenterInfoView != null)
				mCenterInfoView.dismiss();
		} else {
			if (_centerViewEnabled && mCenterInfoView != null && isPause) {
				mCenterInfoView.show();
			}
		}
	}

	public void dismissAngleInfoView() {
		if (mAngleInfoView != null) {
			mAngleInfoView.dismiss();
		}
	}

	public void showCenterInfoView(int titleId, int imgRes,
			boolean titleVisible, boolean imgVisible) {
		// titleId and imgRes must be positive resource ids to be applied; here the image flag is
		// routed to showBtn rather than showImg.
		if (mCenterInfoView != null && _centerViewEnabled) {
			if (titleId > 0) {
				mCenterInfoView.setTitle(titleId);
				mCenterInfoView.showTitle(titleVisible);
			} else {
				mCenterInfoView.showTitle(false);
			}
			if (imgRes > 0) {
				mCenterInfoView.setImgRes(imgRes);
				mCenterInfoView.showBtn(imgVisible);
			} else
				mCenterInfoView.showBtn(false);

			mCenterInfoView.show();
		}
	}

	public void onAttachedToController(Controller controller) {
		_controller = controller;
		if (mCenterInfoView != null) {
			mCenterInfoView.onAttachedToController(controller);
		}
	}

	public void showToast(final View v, final String msg, final int gravity) {
		// The background check runs at call time, before posting, and the toast work is posted so
		// it runs on this view's UI thread.
		if (_controller != null && _controller.isInBackground()) {
			return;
		}
		this.post(new Runnable() {
			@Override
			public void run() {
				// Cancelling the previous toast makes rapid messages replace each other instead of
				// queueing.
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
				mToast.setText(msg);
				// With bottom gravity and no anchor view the offset is 140 px; with v, y =
				// heightPixels - v.getTop() + 20, so 1080 and 900 give 200.
				if(gravity == Gravity.BOTTOM){
					int y = 140;
					if (v != null) {
						DisplayMetrics dm = getResources().getDisplayMetrics();
						y = dm.heightPixels - v.getTop() + 20;		
					}
					mToast.setGravity(Gravity.BOTTOM, 0, y);							
				}else{
					mToast.setGravity(Gravity.CENTER, 0, 0);
				}
				mToast.show();
			}
		});
	}

	@Override
	public void notify(String key, Object sender, Object info) {
		if (key.equals("notify_playstate_changed")) {
			// For play state, info must be a Boolean: another type throws ClassCastException and
			// null throws NullPointerException on unboxing.
			boolean isPlaying = (Boolean) info;
			if (isPlaying) {
				if (mCenterInfoView != null) {
					mCenterInfoView.dismiss();
				}
			} else {
				if (mCenterInfoView != null && this._centerViewEnabled) {
					// On pause the image is forced visible before showing.
					mCenterInfoView.showImg(true);
					mCenterInfoView.show();
				}
			}
		} else if (key.equals("notify_player_volume_changed")
				|| key.equals("notify_player_brightness_changed")) {
			String msg = (String) info;
			// Passing 0 as imgRes hides the image, and autoDismiss true lets the message disappear
			// by itself.
			this.showAngleInfoView(msg, 0, true, false, true);
		}
	}
}
