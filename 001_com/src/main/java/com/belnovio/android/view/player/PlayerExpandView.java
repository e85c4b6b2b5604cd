/*
 * Hosts the player's pop-up panels (a settings panel, a horizontal or vertical choice list and a
 * capture panel) as children of one overlay layout. It keeps one field per panel, which is
 * non-null while that panel is attached. Each show method makes the overlay visible and builds its
 * panel with the controller given to onAttachedToController, so that call must come first or
 * panels get a null controller. Each dismiss path clears its field and then calls dismiss().
 * dismiss() hides the overlay and reports code 1020 only once all three fields are null.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import java.util.ArrayList;

public class PlayerExpandView extends RelativeLayout {
    /**
     * A non-null field means that panel is attached to this layout. dismiss(),
     * isSettingViewShowing(), isCaptureViewShowing() and isShorts() all read these fields rather
     * than the child list.
     */
    private ChoiceView _choiceView = null;
    private SettingView _settingView = null;
    private CaptureView _captureView = null;
    private PlayerController _controller = null;

    public PlayerExpandView(Context context) {
        super(context);
    }

    public PlayerExpandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayerExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Only stores the controller. It is handed to panels created afterwards and used by dismiss()
     * for its 1020 report.
     */
    public void onAttachedToController(PlayerController controller){
        _controller = controller;
    }
    /**
     * The controller is cleared first, so tearing down sends no 1020 report. Animations are
     * cleared before the panel fields are nulled and the children removed.
     */
    protected void onDetachedFromWindow() {
        _controller = null;
        if (_choiceView != null) {
            _choiceView.clearAnimation();
            _choiceView = null;
        }
        if (_settingView != null) {
            _settingView.clearAnimation();
            _settingView = null;
        }
        if (_captureView != null) {
            _captureView.clearAnimation();
            _captureView = null;
        }
        removeAllViews();
        super.onDetachedFromWindow();
    }
    
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while any panel is still held, so closing one of two open panels leaves the
     * overlay visible. Once the last panel is gone it hides with GONE and sends code 1020 if a
     * controller is attached.
     */
    public void dismiss() {
        if (_settingView == null && _choiceView == null && _captureView == null) {
            setVisibility(View.GONE);
            if (_controller != null)
                _controller.onOperationClickListener(
                        1020,
                        null);
        }
    }
    
    /**
     * Closes all panels at once, the settings panel without animation. Each helper calls
     * dismiss(), so the controller can get 1020 more than once here: when no panel was open, both
     * the capture and the choice helpers report it.
     */
    public void onPlayItemChanged(){
        dismissCaputreView();
        dismissChoiceView();
        dismissSettingView(false);
        setVisibility(View.GONE);
    }

    public boolean isSettingViewShowing() {
        return _settingView != null;
    }

    /**
     * The old settings panel is dropped without animation and a new one is built from the given
     * values. It slides up from an offset of getHeight() over 500 ms; before the overlay is laid
     * out the height is 0 and no slide is seen. Afterwards its background fades from alpha 0 to
     * 0.5 in 100 ms. The null check covers a panel dismissed mid-slide.
     */
    public void showSettingView(boolean decode, int videoaspect, String channel, String audioTrack) {
        if (!isShowing()){
            show();
        }
        if (_settingView != null) {
            _settingView.clearAnimation();
            removeView(_settingView);
            _settingView = null;
        }
        _settingView = SettingView.create(_controller, getContext(),
            decode, videoaspect, channel, audioTrack);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,
                -1);
        params.addRule(12, -1);
        addView(_settingView, params);
        TranslateAnimation anim = new TranslateAnimation(0.0F, 0.0F, getHeight(),
                0.0F);
        anim.setDuration(500L);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (_settingView != null) {
                    _settingView.startBackgroundAlpUpAnima(0.0F, 0.5F, 100, 0, true);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        _settingView.startAnimation(anim);
    }

    /**
     * With anim true the close runs in two chained steps. First the background fades from 0.5 to 0
     * over 100 ms, and fillAfter keeps it transparent. Then the panel slides down by the overlay's
     * height over 500 ms, and only at the end of that slide is it removed, its field cleared and
     * dismiss() called, so isSettingViewShowing() stays true until then. With anim false all of
     * that happens at once.
     */
    public void dismissSettingView(boolean anim) {
        if (_settingView != null) {
        	_settingView.clearAnimation();
        	if(anim){
        		if (_settingView != null) {
                    AlphaAnimation animation = new AlphaAnimation(0.5F, 0.0F);
                    animation.setDuration(100L);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							  final TranslateAnimation trsAnimation = new TranslateAnimation(0.0F, 0.0F,0.0F, getHeight());
		                        trsAnimation.setDuration(500L);
		                        trsAnimation.setRepeatCount(0);
		                        trsAnimation.setAnimationListener(new Animation.AnimationListener() {
		                            public void onAnimationEnd(Animation animation) {
		                                removeView(_settingView);
		                                _settingView = null;
		                                dismiss();
		                            }
		                            
		                            public void onAnimationRepeat(Animation animation) {
		                            }
		                            
		                            public void onAnimationStart(Animation animation) {
		                            }
		                        });
		                        if (_settingView != null)
		                            _settingView.startAnimation(trsAnimation);
						}
					});
                    _settingView.getBackgroundLayout().startAnimation(animation);
                }
        	}else{
        		removeView(_settingView);
                _settingView = null;
                dismiss();
        	}
        }
    }
    
    /**
     * Consumes every touch so none pass to views beneath the overlay. On release the choice panel
     * is closed first; only when none is open does the settings panel close, with animation. A
     * capture panel is never closed from here.
     */
    public boolean onTouchEvent(MotionEvent event){
    	switch(event.getAction()){
    	case MotionEvent.ACTION_UP:
    		if (_choiceView != null)
                dismissChoiceView();
    		else if (_settingView != null)
    			dismissSettingView(true);
    		break;
    	}
    	return true;
    }

    /**
     * The horizontal list is sized to its content and lifted 20 px off the bottom. It plays the
     * choicehorizontal_anim entry animation after initChoiceView().
     */
    public void showHorizontalChoiceView(int selectIndex, int[] titles, int[] icons) {
        if (!isShowing()){
            show();
        }
        if (_choiceView != null) {
            _choiceView.clearAnimation();
            removeView(_choiceView);
        }
        _choiceView = ChoiceHorizontalView.create(selectIndex, getContext(), titles, icons, _controller);
        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(12, -1);
        params.bottomMargin = 20;
        params.addRule(13,-1);
        addView(_choiceView, params);
        _choiceView.initChoiceView();
        Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.choicehorizontal_anim);
        _choiceView.startAnimation(anim);
    }

    /**
     * The vertical list is a square whose side is 80% of the screen height in pixels, e.g. 864 by
     * 864 on a 1080 px tall screen. It is centred with no entry animation, and title and init run
     * after it is added.
     */
    public void showVerticalChoiceView(int selectIndex, int tag, int title, boolean isCloseWhenSelectItem, ArrayList<String> titles, int[] icons, Object[] values) {
    	Utility.LogW("render", "show");
    	if (!isShowing()) {
            show();
        }
    	if (_choiceView != null) {
            _choiceView.clearAnimation();
            removeView(_choiceView);
        }
    	_choiceView = ChoiceVerticalView.create(selectIndex, tag, getContext(), titles, icons, values, _controller, isCloseWhenSelectItem);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        LayoutParams params = new LayoutParams((int)(screenHeight * 0.8), (int)(screenHeight * 0.8));
        params.addRule(13,-1);
        addView(_choiceView, params);        
        _choiceView.setTitle(title);
        _choiceView.initChoiceView();        
    }

    public void dismissChoiceView() {
        if (_choiceView != null)
            removeView(_choiceView);
        _choiceView = null;
        dismiss();
    }
    
    /**
     * Adds a capture panel filling the overlay and makes it the one that handleTouchEvent,
     * setStepEnabled and isShorts act on.
     */
    public void showCaputreView(){
        if (!isShowing()) {
            show();
        }
        _captureView = CaptureView.create(getContext(), _controller);
        LayoutParams params = new LayoutParams(-1, -1);
        params.addRule(13, -1);
        addView(_captureView, params);
    }
    
    public boolean isCaptureViewShowing(){
        return _captureView != null;
    }
    
    /**
     * Flips the capture panel's own panel visibility with its animated flag set; without a capture
     * panel it does nothing.
     */
    public void handleTouchEvent(){
        if(_captureView!=null){
            _captureView.showPanelView(!_captureView.isShowing(),true);
        }
    }
    
    public void setStepEnabled(boolean isEnable){
        if (_captureView != null) {
            _captureView.setStepEnabled(isEnable);
        }
    }
    
    /**
     * True only while the overlay is visible and a capture panel is held.
     */
    public boolean isShorts(){
        return isShowing() && _captureView != null;
    }
    
    /**
     * Removes the capture panel if present, then lets dismiss() decide whether the overlay can
     * hide.
     */
    public void dismissCaputreView(){
        if (_captureView != null)
            removeView(_captureView);
        _captureView = null;
        dismiss();
    }
        
    

}
