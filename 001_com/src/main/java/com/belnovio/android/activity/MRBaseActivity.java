/*
 * Base activity that gives its subclasses a shared window setup, a custom title bar, a loading
 * indicator and toast messages. onCreate installs the content provider default when none exists
 * and registers the activity with Utility. It makes PlayerActivity and RenderControlActivity
 * full-screen landscape with the screen kept on, while other activities request an action bar. It
 * also creates MainHandler, which closeProgressBar and showMessage post to, so both need onCreate
 * to have run. The loading indicator uses a RefreshProgressView in the layout when there is one
 * and otherwise a full-screen PopupWindow held in _progressDialog, which onDestroy dismisses.
 */
package com.belnovio.android.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.AliveHelper;
import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.widget.CustomActionBarProvider;
import com.molivideo.android.R;

public class MRBaseActivity extends SherlockFragmentActivity{
	
	/**
	 * Created in onCreate and null before that, so the delayed posts in closeProgressBar and
	 * showMessage fail if called earlier.
	 */
	public Handler MainHandler;
	private CustomActionBarProvider mCustomViewProvider = null;
	
	/**
	 * Builds the title bar from mrtitleview_layout on the first call only; later calls return the
	 * same provider until setCustomActionBar replaces it.
	 */
	public CustomActionBarProvider getCustomActionBar() {
		
		if(mCustomViewProvider == null){
			setCustomActionBar(R.layout.mrtitleview_layout);
		}
		return mCustomViewProvider;
	}
	
	/**
	 * Replaces any existing provider and attaches its view to the support action bar; setTitle and
	 * setTitleHide act on whichever provider was set last.
	 */
	public CustomActionBarProvider setCustomActionBar(int resLayoutId){
		mCustomViewProvider = MRTopBar.createMRTopBar(this, resLayoutId);
		ActionBar actionBar = this.getSupportActionBar();
		mCustomViewProvider.AttachCustomViewToActionBar(actionBar);
		return mCustomViewProvider;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The shared default is created only once across activities, but check runs on every
		// creation, and the cast requires any default set elsewhere to be a MoliContentProvider.
		if(BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		((MoliContentProvider)BaseContentProvider.Default).check(this);
		Utility.addContext(this);
        super.onCreate(savedInstanceState);
        AliveHelper.onCreated(this);
        if(this instanceof PlayerActivity || this instanceof RenderControlActivity){
        	// Window features must be requested before content is added, which is why this runs in
        	// onCreate ahead of any setContentView by subclasses.
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	try{
        		// Sensor landscape is applied only above API 8, and a failure setting it is
        		// ignored so the activity still opens.
        		if(Build.VERSION.SDK_INT > 8)
        			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	}catch(Exception e){}
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
    		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }
		MainHandler= new Handler();
		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}

	/**
	 * Becomes true at the end of onDestroy and is never reset.
	 */
	private boolean _isDestoryed = false;
	
	public boolean isDestoryed()
	{
		return _isDestoryed;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
        AliveHelper.onPause(this);
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
        AliveHelper.onResume(this);
    }
	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		// Dismissing here keeps the popup from outliving the window it was shown over.
		if(_progressDialog != null)
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}
		super.onDestroy();
		_isDestoryed = true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button closes this activity rather than opening a menu.
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	public void setTitle(String title) {
		if(mCustomViewProvider != null)
			mCustomViewProvider.setTitle(title);
	}
	
	/**
	 * The flag is passed unchanged to showTitle; nothing happens when no custom bar has been set.
	 */
	public void setTitleHide(boolean bHide) {
		if(mCustomViewProvider != null)
			mCustomViewProvider.showTitle(bHide);
	}
	
	private PopupWindow _progressDialog;
	/**
	 * Starts the spinner at most once: it returns early while finishing, while the in-layout view
	 * is already visible, or while the popup is already showing.
	 */
	public void showProgressBar()
	{
		if (this.isFinishing()) {
			return;
		}
		View rootView = this.findViewById(android.R.id.content).getRootView();
		if(rootView == null)
			return;
		View refrehProgressView = rootView.findViewById(R.id.RefreshProgressView);
		if(refrehProgressView != null)
		{
			if(refrehProgressView.getVisibility() == View.VISIBLE)
				return;
			refrehProgressView.setVisibility(View.VISIBLE);
			refrehProgressView.bringToFront();
		}
		else
		{
			// no progress view in the layout, fall back to a full-screen popup
			if(_progressDialog != null && _progressDialog.isShowing())
				return;
			// The popup is sized to the default display's full width and height and centered on
			// the root view, so it covers the whole window.
			refrehProgressView = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
			Display d = this.getWindowManager().getDefaultDisplay();
			this._progressDialog = new PopupWindow(refrehProgressView, d.getWidth(), d.getHeight());
			// If showing the popup throws, the method returns without starting the animation.
			try{
				_progressDialog.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			}catch(Exception e)
			{
				return;
			}
		}
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
		LinearInterpolator lir = new LinearInterpolator();
		rotateAnimation.setInterpolator(lir);
		// A repeat count of -1 (Animation.INFINITE) keeps the popup_loading animation running
		// until it is cleared or the popup is dismissed.
		rotateAnimation.setRepeatCount(-1);
		refrehProgressView.findViewById(R.id.PopupLoading).startAnimation(rotateAnimation);
	}
	
	/**
	 * Only the in-layout view counts, so a popup started by showProgressBar makes this return
	 * false.
	 */
	public boolean isRefreshProgressViewShowing()
	{
		View rootView = this.findViewById(android.R.id.content).getRootView();
		if(rootView == null)
			return false;
		View refrehProgressView = rootView.findViewById(R.id.RefreshProgressView);
		if(refrehProgressView != null && refrehProgressView.getVisibility() == View.VISIBLE)
		{
			return true;
		}
		return false;
	}
	
	public void closeProgressBar()
	{
		// Hiding waits 300 ms on MainHandler; when RefreshProgressView exists the popup branch is
		// skipped, so the popup is dismissed only for layouts without that view.
		MainHandler.postDelayed(new Runnable() {
			public void run() {
				try{
					View refrehProgressView = MRBaseActivity.this.findViewById(R.id.RefreshProgressView);
					if(refrehProgressView != null)
					{
						refrehProgressView.setVisibility(View.GONE);
						refrehProgressView.clearAnimation();
					}
					else if(_progressDialog != null)
					{
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}, 300);
	}
	
	/**
	 * Same steps as closeProgressBar but with no delay, on the calling thread, which must be the
	 * UI thread because it touches views.
	 */
	public void closeProgressBarNow()
	{
		try{
			View refrehProgressView = this.findViewById(R.id.RefreshProgressView);
			if(refrehProgressView != null)
			{
				refrehProgressView.setVisibility(View.GONE);
				refrehProgressView.clearAnimation();
			}
			else if(_progressDialog != null)
			{
				_progressDialog.dismiss();
				_progressDialog = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * One toast is reused so each new message replaces the previous one instead of queueing behind
	 * it.
	 */
	private Toast _toast;
	public void showMessage(final String msg, final int gravity){
		// Runs 200 ms later on MainHandler; Gravity.BOTTOM places the toast 80 pixels above the
		// bottom edge, and any other gravity centers it.
		MainHandler.postDelayed(new Runnable() {
			public void run() {
				final Context currentContext = MRBaseActivity.this;
				if (_toast != null) {
					_toast.cancel();
				} else {
					_toast = Toast.makeText(currentContext, "", Toast.LENGTH_SHORT);
				}
				_toast.setText(msg);
				if (gravity == Gravity.BOTTOM) {
					int offsetY = 80;
					_toast.setGravity(Gravity.BOTTOM, 0, offsetY);
				} else {
					_toast.setGravity(Gravity.CENTER, 0, 0);
				}
				_toast.show();
			}
		}, 200);

	}
}
