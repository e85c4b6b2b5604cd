/*
 * Controls a player overlay made of sliding top and bottom bars, plus a play list panel and an
 * operation list popup that share one container, and a lock button. Auto-hide depends on a
 * runnable that onPlayerReady creates: resetDismiss reposts it 8 s ahead, and other code can
 * restart or cancel it through two observer keys registered there. Until onPlayerReady runs, or
 * after onPlayerClose drops the runnable, the panel never hides by itself. dismiss hides the bars
 * only when canDismiss holds and otherwise re-arms the timer. handleTouchEvent closes the
 * operation list first, then the play list, and otherwise toggles the bars.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.molivideo.android.R;

public class PlayerPanelView extends RelativeLayout implements MRObserver {

	private TopView _topView;
	private BottomView _bottomView;
	private PlayListView _playListView;
	private OperationListView _operationListView;
	/**
	 * Null before onPlayerReady and after onPlayerClose; cancelDismiss and resetDismiss do nothing
	 * while it is null.
	 */
	private Runnable _dismissRunnable;
	private Controller _controller;
	private RelativeLayout _container;
	private ImageButton _lockImageButton;
	private PlayerPanelVerticalProgressbarView _playerPanelVerticalProgressView = null;

	public PlayerPanelView(Context context) {
		super(context);
	}

	public PlayerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		if (!this.isInEditMode()) {
			_topView = (TopView) findViewById(R.id.TopView);
			_bottomView = (BottomView) findViewById(R.id.BottomView);
			if (_topView != null) {
				// Setting a click listener makes the bar clickable, so taps and long presses on
				// the bars are consumed there and do not reach the views beneath.
				_topView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				_topView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			}
			if (_bottomView != null) {
				_bottomView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				_bottomView
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return true;
							}
						});
			}
			// The layout must contain ContainerLayout, since it is used without a null check. The
			// container is visible only while a popup is open, so a tap outside the popup closes
			// it and restarts the timer.
			_container = (RelativeLayout) findViewById(R.id.ContainerLayout);
			_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissOperationListView();
					dismissPlayListView();
					resetDismiss();
				}
			});
			_container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					dismissOperationListView();
					dismissPlayListView();
					resetDismiss();
					return true;
				}
			});

			_playerPanelVerticalProgressView = (PlayerPanelVerticalProgressbarView) findViewById(R.id.PlayerPanelVerticalProgressView);
		}

		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		// This only acts when onAttachedToController ran before this attach, because detaching
		// sets _controller back to null.
		if (_controller != null && _playerPanelVerticalProgressView != null) {
			if (_controller.isRender())
				_playerPanelVerticalProgressView.show(false);
		}

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters here as well as in onPlayerClose, so notifications stop even when the player
		// was not closed first.
		ObserverManager.getInstance().removeObserver(this);
		_controller = null;
		if (_bottomView != null) {
			_bottomView.clearAnimation();
			_bottomView = null;
		}
		if (_topView != null) {
			_topView.clearAnimation();
			_topView = null;
		}
		if (_playListView != null) {
			_playListView.clearAnimation();
			_playListView = null;
		}

		_lockImageButton = null;
		_container = null;
		_playerPanelVerticalProgressView = null;
		super.onDetachedFromWindow();
	}

	public void onAttachedToController(Controller controller) {
		_controller = controller;
		if (_bottomView != null) {
			_bottomView.onAttachedToController(controller);
		}

		if (_topView != null) {
			_topView.onAttachedToController(controller);
		}
	}

	public void onPlayItemChanged(PlayItem playItem) {
		if (_topView != null) {
			_topView.setTitle(playItem.getTitle());
			// The hardware flag is the inverse of the item's soft-decode flag.
			_topView.setIsHW(!playItem.isSoftDecode());
		}

		if (_bottomView != null) {
			_bottomView.onPlayItemaChanged(playItem);
		}
	}

	public void onPlayerReady(PlayItem playItem) {
		if (_bottomView != null) {
			_bottomView.onPlayerReady();
		}
		if (_topView != null) {
			_topView.setTitle(playItem.getTitle());
			_topView.setIsHW(!playItem.isSoftDecode());
		}
		// The runnable is created here and armed at once, so the 8 s countdown starts when the
		// player becomes ready.
		_dismissRunnable = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};
		resetDismiss();

		// Registration happens here rather than on attach, so reset and cancel requests are
		// honoured only between ready and close.
		ObserverManager.getInstance().addObserver(
				"notify_playerpanelview_resetdismiss", this);
		ObserverManager.getInstance().addObserver(
				"notify_playerpanelview_canceldismiss", this);
	}

	public void onPlayerClose() {
		ObserverManager.getInstance().removeObserver(this);
		if (_bottomView != null) {
			_bottomView.onPlayerClose();
		}
		if (_dismissRunnable != null) {
			cancelDismiss();
			_dismissRunnable = null;
		}
	}

	/**
	 * Always returns true so the touch counts as handled, and each touch undoes only one layer,
	 * e.g. an open play list closes without toggling the bars.
	 */
	public boolean handleTouchEvent() {
		if (_operationListView != null) {
			dismissOperationListView();
		} else if (_playListView != null) {
			dismissPlayListView();
		} else if (isShowing()) {
			dismiss();
		} else {
			this.show();
		}
		return true;
	}

	public PlayerProgressView getPlayerProgressView() {
		return this._bottomView != null ? this._bottomView
				.getPlayerProgressView() : null;
	}

	public boolean isShowing() {
		// The whole panel's visibility is the showing state: showTopView makes the panel visible
		// and the end of dismissTopView sets it to GONE.
		return this.getVisibility() == View.VISIBLE;
	}

	public void show() {
		// When already showing, only the timer restarts.
		if (!this.isShowing()) {
			this.showTopView(true);
			this.showBottomView(true);
		}
		this.resetDismiss();
	}

	public void dismiss() {
		// The pending dismiss is cancelled first; if something still needs the panel, the timer is
		// re-armed so another try happens 8 s later.
		if (_topView != null && _bottomView != null && this.isShowing()) {
			this.cancelDismiss();
			if (this.canDismiss()) {
				this.dismissTopView(true);
				this.dismissBottomView(true);
			} else {
				this.resetDismiss();
			}
		}
	}

	public void showTopView(boolean animation) {
		if (_topView != null) {
			_topView.clearAnimation();
			// The panel itself becomes visible here, and the top bar slides down from one bar
			// height above its place over 100 ms.
			this.setVisibility(View.VISIBLE);
			if (animation) {
				TranslateAnimation animationUp = new TranslateAnimation(0, 0,
						0 - _topView.getHeight(), 0);
				animationUp.setDuration(100);
				_topView.startAnimation(animationUp);
			}
		}
	}

	public void dismissTopView(boolean animation) {
		if (_topView != null) {
			_topView.clearAnimation();
			// The animation flag is not read here, so the slide always runs; its end hides the
			// whole panel, which makes isShowing false.
			TranslateAnimation animationUp = new TranslateAnimation(0, 0, 0, 0
					- _topView.getHeight());
			animationUp.setDuration(100);
			animationUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.GONE);
				}
			});
			_topView.startAnimation(animationUp);
		}
	}

	public void showBottomView(boolean animation) {
		if (_bottomView != null) {
			_bottomView.clearAnimation();
			_bottomView.setVisibility(View.VISIBLE);
			if (animation) {
				TranslateAnimation animationUp = new TranslateAnimation(0, 0,
						_bottomView.getHeight(), 0);
				animationUp.setDuration(100);
				_bottomView.startAnimation(animationUp);
			}
		}
	}

	public void dismissBottomView(boolean animation) {
		if (_bottomView != null) {
			_bottomView.clearAnimation();
			if (animation) {
				TranslateAnimation animationUp = new TranslateAnimation(0, 0,
						0, _bottomView.getHeight());
				animationUp.setDuration(100);
				animationUp.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						_bottomView.setVisibility(View.GONE);
					}
				});
				_bottomView.startAnimation(animationUp);
			} else {
				_bottomView.setVisibility(View.GONE);
			}
		}
	}

	public void cancelDismiss() {
		if (_dismissRunnable != null) {
			this.removeCallbacks(_dismissRunnable);
		}
	}

	public void resetDismiss() {
		// Removing before posting keeps at most one pending copy of the runnable, so every call
		// pushes the deadline to 8000 ms from now.
		if (_dismissRunnable != null) {
			this.removeCallbacks(_dismissRunnable);
			this.postDelayed(_dismissRunnable, 8000);
		}
	}

	public boolean canDismiss() {
		// True only when the bottom bar is not busy and neither popup is open.
		return !(_bottomView != null && _bottomView.isWorking())
				&& _operationListView == null && _playListView == null;
	}

	public void showOperationListView(View parentView) {
		// parentView's tag must be an Integer and is passed to OperationListView.create.
		if (_operationListView == null && _container != null) {
			_container.setVisibility(View.VISIBLE);
			_operationListView = OperationListView.create(this.getContext(),
					(Integer) parentView.getTag(), this);
			// The popup is four times the button's width and as tall as the panel minus the top
			// bar.
			int w = parentView.getWidth() * 4;
			int h = this.getHeight()
					- (_topView == null ? 0 : _topView.getHeight());
			int y1 = 0;
			int x1 = 0;
			View v = parentView;
			// This sums each ancestor's offsets to get parentView's position within this panel, so
			// parentView must be a descendant of this view.
			while (v != this) {
				y1 += v.getTop();
				x1 += v.getLeft();
				v = (View) v.getParent();
			}
			LayoutParams layoutParams = new LayoutParams(w, h);
			// E.g. y1 600, h 500 and a button 80 tall give topMargin 192, placing the popup's
			// bottom 12 px below the button's; x1 300, width 60 and w 240 give leftMargin 210,
			// centring it on the button.
			layoutParams.topMargin = y1 - h + parentView.getHeight() + 12;
			layoutParams.leftMargin = x1 + parentView.getWidth() / 2 - w / 2;
			_container.addView(_operationListView, layoutParams);
			View middleView = (View) _operationListView
					.findViewById(R.id.MiddleImageView);
			ViewGroup.LayoutParams params = middleView.getLayoutParams();
			if (params != null) {
				// Matches the popup's middle image to the button width.
				params.width = parentView.getWidth();
				middleView.setLayoutParams(params);
			}
			// The 50 ms delay lets the popup finish layout before its measured sizes are read.
			// E.g. a layout 400 tall with a button 80 tall at top 300 shifts the popup 8 px down.
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_operationListView != null) {
						// call when layout complete
						View layout = _operationListView
								.findViewById(R.id.OperationButtonLayout);
						View button = _operationListView
								.findViewById(R.id.OperationCurrentImageButton);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _operationListView
								.getLayoutParams();
						params.topMargin = params.topMargin
								+ layout.getHeight() - button.getHeight()
								- button.getTop() - 12;
						_operationListView.setLayoutParams(params);
					}
				}
			}, 50);
		}
	}

	public void dismissOperationListView() {
		if (_operationListView != null && _container != null) {
			_container.removeView(_operationListView);
			_operationListView = null;
			// Hiding the container again stops its tap-to-close listener from catching taps.
			_container.setVisibility(View.GONE);
		}
	}

    public void showPlayListView(PlayList playList){
        if(_playListView == null && playList != null && _container != null){
            _container.setVisibility(View.VISIBLE);
            _playListView = PlayListView.create(this.getContext(), playList, _controller);
            // The list takes half the panel width, right-aligned below the top bar, and slides in
            // from its own width while the bottom bar slides out.
            int w = getWidth() / 2;
            LayoutParams layoutParams = new LayoutParams(w, LayoutParams.FILL_PARENT);
            layoutParams.topMargin = _topView == null ? 0 : _topView.getHeight();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            _container.addView(_playListView, layoutParams);
            this.dismissBottomView(true);
            if(_topView != null){
                _topView.setPlayListSelected(true);
            }
            TranslateAnimation animationUp = new TranslateAnimation(w, 0, 0, 0);
            animationUp.setDuration(100);
            _playListView.startAnimation(animationUp);
        }
    }
	
	public void dismissPlayListView(){
		if(_playListView != null && _container != null){
			// The list is removed only when the slide-out ends, so for 100 ms _playListView stays
			// non-null and canDismiss stays false.
			_playListView.clearAnimation();
			if(_playListView != null){
				TranslateAnimation  animationUp = new TranslateAnimation(0, _playListView.getWidth(), 0, 0);
				animationUp.setDuration(100);
				animationUp.setAnimationListener(new Animation.AnimationListener() {
	
					@Override
					public void onAnimationStart(Animation animation) {
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
	
					@Override
					public void onAnimationEnd(Animation animation) {
						_container.removeView(_playListView);
						_playListView = null;
						if(_topView != null){
							_topView.setPlayListSelected(false);
						}
						_container.setVisibility(View.GONE);
					}
				});
				if(_playListView != null){
					_playListView.startAnimation(animationUp);
				}	
				// The bottom bar returns at once, not at the end of the slide.
				this.showBottomView(true);
			}
		}
	}	
	
	public void setLocked(boolean locked){
		RelativeLayout.LayoutParams params = null;
		// Locking closes both popups and adds the lock button once, 20 px from the left and
		// vertically centred; tapping it sends operation 1008 to the controller.
		if(locked){
			this.dismissOperationListView();
			this.dismissPlayListView();

			if(_lockImageButton == null){
				_lockImageButton = new ImageButton(this.getContext());
				_lockImageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(_controller != null){
							_controller.onOperationClickListener(1008, null);
						}
					}
				});
				_lockImageButton.setImageResource(R.drawable.player_btn_unlock);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 20;
				params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				this.addView(_lockImageButton, params);
			}
		}else{
			if(_lockImageButton != null){
				this.removeView(_lockImageButton);
				_lockImageButton = null;
			}			
		}
		if(_topView != null){
			_topView.setLocked(locked);
		}
		if(_bottomView != null){
			_bottomView.setLocked(locked);
		}
		
		if(_playerPanelVerticalProgressView != null) {
			_playerPanelVerticalProgressView.setLocked(locked);
		}
		// show() always runs here, so the panel appears and the timer restarts after every lock
		// change.
		this.show();
	}

	@Override
	public void notify(String key, Object sender, Object info) {
		// Lets other code restart or stop the auto-hide timer, e.g. while the user interacts
		// elsewhere.
		if (key.equals("notify_playerpanelview_resetdismiss")) {
			this.resetDismiss();
		} else if (key.equals("notify_playerpanelview_canceldismiss")) {
			this.cancelDismiss();
		}
	}

}
