/*
 * Shows a web-video screen. onCreate registers the activity with Utility and reads an optional
 * "parentId" extra, which stays 0 when absent. It then inflates the layout, hands the id to the
 * main view before initializing it, and sets the menu view's selection. Pause and resume are
 * forwarded to AnalyticsHelper, and onDestroy unregisters the activity and dismisses any loading
 * popup. showProgressBar and closeProgressBar share the _progressDialog field: the first puts up a
 * full-display popup with a spinning animation, and the second dismisses it 300 ms later.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MainWebVideoView;
import com.belnovio.android.view.MenuView;
import com.molivideo.android.R;

public class WebVideoActivity extends Activity {

	private MainWebVideoView _mainView = null;
	private MenuView _menuView = null;
	private int _parentId = 0;
	private PopupWindow _progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration happens before super.onCreate and is undone by Utility.removeContext in
		// onDestroy, so the two calls pair up over the activity's life.
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView; asking after content is set
		// makes the framework throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			_parentId = extras.getInt("parentId", 0);
		}
		setContentView(R.layout.webvideo_activity);
		_mainView = (MainWebVideoView)this.findViewById(R.id.MainWebVideoView);
		_menuView = (MenuView)this.findViewById(R.id.MenuView);
		// The parent id is set before init so that init already sees it.
		_mainView.setParentId(_parentId);
		_mainView.init();
		
		int index = 2;
		if (MReliPlayerActivity.getCurrentInstance() != null) {
			MenuView mainMenuView = null;
			if (mainMenuView != null)
				index = mainMenuView.getSelectedIndex();
		}
		_menuView.setSelectedIndex(index);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onResume(this);
	}
	
	@Override
	public void onDestroy() {
		Utility.removeContext(this);
		// Dismissing here keeps a popup from staying attached to a window that is being destroyed;
		// nulling the field lets a later show start fresh.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		//not display system 'more' menu
		if(_menuView != null)
			_menuView.showMoreMenu();
		// Returning false stops the framework from opening its own panel, so only the MenuView's
		// menu appears.
		return false;
	}
	
	public void showProgressBar() {
		// A second call while the popup is up does nothing, so at most one popup shows at a time.
		if (_progressDialog != null && _progressDialog.isShowing())
			return;
		
		View contentView = (View) this.findViewById(R.id.ListViewVideo).getParent();
		if (contentView != null) {

			LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
			
			View loadingView = inflater.inflate(R.layout.refresh_popup, null, false);
			Display display = this.getWindowManager().getDefaultDisplay();
			// The popup is sized to the whole default display and anchored to the parent of the
			// video list.
			_progressDialog = new PopupWindow(contentView, display.getWidth(), display.getHeight());
			_progressDialog.setContentView(loadingView);
			try {
				// If the window token is not valid yet or any more, the exception is swallowed and
				// no animation starts; _progressDialog stays set but not showing, so a later call
				// tries again.
				_progressDialog.showAtLocation(contentView, Gravity.CENTER, 0, 0);
			} catch (WindowManager.BadTokenException e) {
				return;
			}
			Animation loadAnimation = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			loadAnimation.setInterpolator(lir);
			// The spin repeats without end and stops only when the popup is dismissed.
			loadAnimation.setRepeatCount(Animation.INFINITE);
			loadingView.findViewById(R.id.PopupLoading).startAnimation(loadAnimation);	
		}
	}
	public void closeProgressBar() {
		// first, get a Handler that is tied to the UI thread
		Handler handler = new Handler();

		// now, post a message to the handler
		handler.postDelayed(new Runnable() {

			public void run() {
				try {
					// The null check lets repeated close calls run safely: once one runnable has
					// dismissed the popup, later ones find null and do nothing.
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 300);
	}
}
