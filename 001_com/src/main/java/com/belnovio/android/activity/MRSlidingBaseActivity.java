/*
 * Base activity for screens with a sliding left menu. The constructor stores a title resource that
 * onCreate applies. onCreate then puts a new MRLeftMenu into menu_frame on a fresh start, or looks
 * up the existing one after recreation, and sizes the menu from the screen width. The home button
 * and the back key both toggle the menu; back quits only when pressed twice within two seconds
 * while the menu is open or a smart bar is reported.
 */
package com.belnovio.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.meizu.flyme.reflect.ActionBarProxy;
import com.belnovio.android.AliveHelper;
import com.belnovio.android.fragment.MRLeftMenu;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.widget.CustomActionBarProvider;
import com.molivideo.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class MRSlidingBaseActivity extends SlidingFragmentActivity{
	
	private int mTitleRes;
	/**
	 * Lets showFragmentByMenuName forward to the menu; may be null if the lookup after recreation
	 * finds nothing.
	 */
	protected MRLeftMenu mMenuFragment;
	private CustomActionBarProvider mCustomViewProvider = null;
	/**
	 * volatile because the Timer thread clears it while the UI thread reads it in confirmQuit.
	 */
	private volatile boolean _backKeyPressed = false;
	
	public MRSlidingBaseActivity(int titleRes) {
        super();
        mTitleRes = titleRes;
    }
	
	public CustomActionBarProvider getCustomActionBar() {
		
		if(mCustomViewProvider == null){
			setCustomActionBar(R.layout.mrtitleview_layout);
		}
		return mCustomViewProvider;
	}
	
	public CustomActionBarProvider setCustomActionBar(int resLayoutId){
		mCustomViewProvider = MRTopBar.createMRTopBar(this, resLayoutId);
		ActionBar actionBar = this.getSupportActionBar();
		mCustomViewProvider.AttachCustomViewToActionBar(actionBar);
		return mCustomViewProvider;
	}
	
	/**
	 * Titles go to the custom bar once one is set and to the framework title before that; title
	 * must be non-null because toString is called on it.
	 */
	public void setTitle(CharSequence title){
		if(mCustomViewProvider != null){
			mCustomViewProvider.setTitle(title.toString());
		}else{
			super.setTitle(title);
		}
	}
	
	public void setTitle(int titleId){
		if(mCustomViewProvider != null){
			mCustomViewProvider.setTitle(getResources().getString(titleId));
		}else{
			super.setTitle(titleId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The action bar feature is requested only when none exists, and before super.onCreate.
		if(this.getSupportActionBar() == null)
			this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		AliveHelper.onCreated(this);
		this.setTitle(this.mTitleRes);
		setBehindContentView(R.layout.menu_frame);
		// After recreation the fragment manager restores the menu fragment itself, so it is looked
		// up rather than added again, which would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mMenuFragment = new MRLeftMenu();
			t.replace(R.id.menu_frame, mMenuFragment);
			t.commit();
		}
		else
		{
			mMenuFragment = (MRLeftMenu)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		SlidingMenu sm = getSlidingMenu();
		// The ratio is the fraction of screen width left visible beside the open menu: 0.25 on a
		// 1080-pixel screen gives an offset of 270 pixels.
		float f = Float.parseFloat(this.getString(R.string.behindview_offset_ratio));
		int w = this.getResources().getDisplayMetrics().widthPixels;
		w = (int)(w * f);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffset(w);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		ActionBar actionBar = getSupportActionBar();
        // Assumes an action bar exists here, since the feature was requested above when it was
        // missing.
        actionBar.setIcon(R.drawable.btn_more);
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
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The home icon opens or closes the sliding menu instead of finishing.
            toggle();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    public void showFragmentByMenuName(String name) {
    	if (mMenuFragment != null) {
			mMenuFragment.showFragmentByMenuName(name);
		}
    }
    
    /**
     * Back never reaches the superclass: when confirmQuit does not handle it the menu is toggled,
     * so a first back with the menu closed opens it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = confirmQuit();
			if (!result) {
				getSlidingMenu().toggle();
				result = true;
			}
        }

        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

	// back must be pressed twice within two seconds to quit
	private boolean confirmQuit() {
		boolean result = false;
			// The double-press rule applies only while the menu is showing or, on API 11 and up,
			// when ActionBarProxy reports a smart bar; otherwise this returns false.
			if (getSlidingMenu().isMenuShowing()
					|| (Build.VERSION.SDK_INT >= 11 && ActionBarProxy
							.hasSmartBar())) {
				if (!_backKeyPressed) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.quit_application),
							Toast.LENGTH_SHORT).show();
					_backKeyPressed = true;

					// A daemon Timer clears the flag after 2000 ms and cancels itself, so a later
					// press shows the toast again instead of quitting.
					final Timer clearSignTimer = new Timer(true);
					clearSignTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							_backKeyPressed = false;
							clearSignTimer.cancel();
						}
					}, 2000);
				} else {
					finish();
				}
				// Both the first press and the quitting press count as handled.
				result = true;
			}

		return result;
	}

}
