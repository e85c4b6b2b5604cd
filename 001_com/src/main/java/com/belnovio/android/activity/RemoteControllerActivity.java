/*
 * Hosts a remote-control screen with three tab buttons, swapping the content area between a
 * controller fragment and a QR scanner fragment, while the sports tab only shows a toast. The
 * starting tab comes from the "titleId" intent extra, and later taps on the tabs or top bar
 * replace the fragment and update the title and arrow. One RemoteControllerFragment instance is
 * both shown and handed to ClientManager, which is started in onCreate, restarted after network
 * changes and stopped in onDestroy. A mask layer plus a popup spinner act as the wait indicator.
 */
package com.belnovio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureFragment;
import com.belnovio.android.fragment.RemoteControllerFragment;
import com.belnovio.android.net.remote.ClientManager;
import com.belnovio.android.net.remote.RemoteServer;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRTopBar;
import com.molivideo.android.R;

import java.util.ArrayList;

public class RemoteControllerActivity extends MRBaseActivity implements View.OnClickListener{
	// top bar
	private MRTopBar topBar;
	private LinearLayout btnDevcieChange;
	private ImageView arrow;
	/**
	 * Resource id of the tab whose fragment is showing; stays 0 if the activity opened on the
	 * sports title, so no tab counts as current.
	 */
	private int currentFragmentId;
	/**
	 * Title resource that chose the opening fragment; updated on tab switches and exposed through
	 * getTopBarTitleId.
	 */
	private int titleID;
	private String action = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Lets the receiver ignore the first connectivity broadcast after registration, so only later
	 * changes restart the client.
	 */
	private boolean isFirstIn = true;
	private RelativeLayout remoteControllerMask;
	
	/**
	 * Tracks whether the mask and spinner are up, so repeated show or hide requests act only once.
	 */
	private boolean isShowings;
	
	private LinearLayout remoteController;
	private LinearLayout remoteControllerScanner;
	private LinearLayout remoteControllerSports;
	
	public ArrayList<RemoteServer> remoteServers = new ArrayList<RemoteServer>();
	
	private RemoteControllerFragment remoteControllerFragment;
	
	private ImageView imgDevcieChange;
	/**
	 * True while the device list in the controller fragment is treated as open; it decides which
	 * way the top-bar arrow toggles.
	 */
	private boolean showDevices;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.remote_controller_main_activity);
        // Without the extra the title defaults to the connecting string, which falls into the
        // controller branch of initComeInFragment.
        titleID = this.getIntent().getIntExtra("titleId", R.string.remote_controller_connecting);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);        
        // Created before initComeInFragment and ClientManager.start so both use this same
        // instance.
        remoteControllerFragment = new RemoteControllerFragment();
        initView();
        initTopBar(titleID);
        initComeInFragment();
        // Must follow initView and initTopBar only by convention, but the receiver needs
        // delayRunnable and MainHandler to exist when a later change arrives.
        registerReceiver(netChangedReceiver, new IntentFilter(action));
        ClientManager.Instance.start(remoteControllerFragment);
    }
    
    
    
	private void initView() {
    	remoteController = (LinearLayout)findViewById(R.id.remote_controller);
    	remoteControllerScanner = (LinearLayout)findViewById(R.id.remote_controller_scanner);
    	remoteControllerSports = (LinearLayout)findViewById(R.id.remote_controller_sports);
    	remoteControllerMask = (RelativeLayout)findViewById(R.id.remote_controller_mask);
        
        remoteController.setOnClickListener(this);
    	remoteControllerScanner.setOnClickListener(this);
    	remoteControllerSports.setOnClickListener(this);
    }
    
    private void initTopBar(int titleId) {
		topBar = MRTopBar.createMRTopBar(this, R.layout.topbarview_remotecontroller);
		if (topBar != null) {			
			getSupportActionBar().setCustomView(topBar);
			topBar.setTtile(titleId);
			topBar.setLeftButtonOnClick(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					RemoteControllerActivity.this.finish();
				}
			});
			btnDevcieChange = (LinearLayout)topBar.findViewById(R.id.btn_change_device);
			imgDevcieChange = (ImageView)topBar.findViewById(R.id.btn_arrow);
			// Same view as imgDevcieChange; arrow controls visibility while imgDevcieChange swaps
			// the drawable.
			arrow = (ImageView)topBar.findViewById(R.id.btn_arrow);
			btnDevcieChange.setOnClickListener(new SelectDevicesListener());
		}
	}
    
    /**
     * Only the right and down arrow drawables are accepted; any other id changes neither the image
     * nor showDevices.
     */
    public void changeTopBarImage(int drawable) {
    	if (drawable == R.drawable.btn_arrow_right) {
    		imgDevcieChange.setImageResource(drawable);
    		showDevices = false;
    	} else if (drawable == R.drawable.btn_arrow_down) {
    		imgDevcieChange.setImageResource(drawable);
    		showDevices = true;
    	} 
    }

	/**
	 * Picks the first fragment from titleID: scanner title shows CaptureFragment with the arrow
	 * hidden, sports title adds nothing and commits an empty transaction, any other title shows
	 * the controller fragment with its list marked open.
	 */
	private void initComeInFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		if (titleID == R.string.menu_scanner) {
			fragmentTransaction.replace(R.id.remote_controller_contentLayout, new CaptureFragment(), getString(R.string.menu_scanner));
			currentFragmentId = R.id.remote_controller_scanner;
			arrow.setVisibility(View.GONE);
			remoteControllerScanner.setSelected(true);
		} else if (titleID == R.string.remote_controller_sports) {		
		} else {
			if (remoteControllerFragment == null) 
				remoteControllerFragment = new RemoteControllerFragment();
			fragmentTransaction.replace(R.id.remote_controller_contentLayout, remoteControllerFragment, getString(R.string.remote_controller));
			currentFragmentId = R.id.remote_controller;
			showDevices =true;
			remoteController.setSelected(true);
			arrow.setVisibility(View.VISIBLE);
		}
		fragmentTransaction.commit();
	}
	
	/**
	 * Tapping the tab that is already current does nothing, so fragments are not replaced
	 * needlessly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remote_controller: 
			if (currentFragmentId != R.id.remote_controller) {
				setSelect(remoteController);
				arrow.setVisibility(View.VISIBLE);
				FragmentTransaction ft_controller = getSupportFragmentManager().beginTransaction();
				if (remoteControllerFragment == null) {
					remoteControllerFragment = new RemoteControllerFragment();
				}
				ft_controller.replace(R.id.remote_controller_contentLayout, remoteControllerFragment, getString(R.string.remote_controller));
				ft_controller.commit();
				currentFragmentId = R.id.remote_controller;
				topBar.setTitle(getString(R.string.remote_controller_connecting));
				// The right-button listener is set here only when switching back from the scanner,
				// not in initTopBar.
				topBar.setRightButtonOnClick(new SelectDevicesListener());
				titleID = R.string.remote_controller;
			}
			break;
		case R.id.remote_controller_scanner:
			if (currentFragmentId != R.id.remote_controller_scanner) {
				// The scanner tab raises the wait indicator; a fresh CaptureFragment is created on
				// every switch to it.
				showWaitIndicator(true);
				arrow.setVisibility(View.GONE);
				setSelect(remoteControllerScanner);
				FragmentTransaction ft_scanner = getSupportFragmentManager().beginTransaction();
				ft_scanner.replace(R.id.remote_controller_contentLayout, new CaptureFragment(), getString(R.string.menu_scanner));
				ft_scanner.commit();
				currentFragmentId = R.id.remote_controller_scanner;
				topBar.setTitle(getString(R.string.menu_scanner));
				titleID = R.string.menu_scanner;
			}
			break;
		case R.id.remote_controller_sports:
			// The sports tab never changes fragment, selection or currentFragmentId.
			Toast.makeText(RemoteControllerActivity.this, R.string.remote_controller_waitfuture, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Selects exactly one of the three tabs; a view that is none of them leaves all selections
	 * unchanged.
	 */
	private void setSelect(LinearLayout remoteController2) {
		if (remoteController2 == remoteController) {
			remoteController.setSelected(true);
			remoteControllerScanner.setSelected(false);
			remoteControllerSports.setSelected(false);
		} else if (remoteController2 == remoteControllerScanner) {
			remoteControllerScanner.setSelected(true);
			remoteController.setSelected(false);
			remoteControllerSports.setSelected(false);
		} else if (remoteController2 == remoteControllerSports) {
			remoteControllerSports.setSelected(true);
			remoteController.setSelected(false);
			remoteControllerScanner.setSelected(false);
		}
	}

	/**
	 * Restarts the client off the main thread, stopping first so the fragment is not attached
	 * twice.
	 */
	private final Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			Utility.runInBackground(new Runnable() {

				@Override
				public void run() {
					ClientManager.Instance.stop();
					ClientManager.Instance.start(remoteControllerFragment);
				}
			});
		}
	};

	private BroadcastReceiver netChangedReceiver = new  BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(action)) {
				if (isFirstIn) isFirstIn = false;
				else if (MainHandler != null) {
					MainHandler.removeCallbacks(delayRunnable);
					MainHandler.postDelayed(delayRunnable, 4000);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is stopped on a background thread, so onDestroy does not wait for it.
		Utility.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				ClientManager.Instance.stop();
			}
		});
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
		// which is swallowed here.
		try{
			unregisterReceiver(netChangedReceiver);	
		}catch(Exception ex){
		}		
		// Cancels a pending restart so the client is not started again after the activity is gone.
		if (MainHandler != null) MainHandler.removeCallbacks(delayRunnable);
		// Dismisses the spinner popup so its window is not left attached to a destroyed activity.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the scanner tab every key except back goes to CaptureFragment, and its result is
		// returned without reaching the base class.
		if (currentFragmentId == R.id.remote_controller_scanner && keyCode != KeyEvent.KEYCODE_BACK) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.menu_scanner));
			if (fragment instanceof CaptureFragment) {
				return ((CaptureFragment)fragment).onKeyDown(keyCode, event);
			}
		}
		// Back is consumed while the spinner popup is showing, so the user cannot leave mid-wait.
		if (keyCode == KeyEvent.KEYCODE_BACK && _progressDialog != null && _progressDialog.isShowing()) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public int getTopBarTitleId() {
		return titleID;
	}
	
	public void setTopBarTitle(String title) {
		topBar.setTitle(title);
	}
	
	
	/************************************************************************************
	 **************************Progress bar *******************************************	
	 *********************************************************************************/
	
	public void showWaitIndicator(boolean value) {
		if (value ) {
			// Showing is posted at once through MainHandler, while hiding waits 500 ms, so a short
			// wait still shows the mask briefly.
			MainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isShowings&& remoteControllerMask != null){
						remoteControllerMask.setVisibility(View.VISIBLE);
						remoteControllerMask.bringToFront();
						// Calls the base class showProgressBar, not the override below.
						RemoteControllerActivity.super.showProgressBar();
						isShowings = true;
					}
				}
			}); 
		} else {
			MainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isShowings && remoteControllerMask != null) {
						RemoteControllerActivity.super.closeProgressBarNow();
						remoteControllerMask.setVisibility(View.GONE);
						isShowings = false;						
					}
				}
			}, 500);
		}
	}
	
	private PopupWindow _progressDialog;
	@Override
	public void showProgressBar() {
		if (isFinishing()) return;
		// The popup is anchored to the root view and sized to the full display so it covers the
		// whole screen.
		View view = this.findViewById(android.R.id.content).getRootView();
		if (view != null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
			Display display = getWindowManager().getDefaultDisplay();
			_progressDialog = new PopupWindow(contentView, display.getWidth(), display.getHeight());
			try{
				// If the window cannot be shown yet, the method returns before starting the
				// animation, but _progressDialog still holds the new popup.
				_progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0);		
			}catch(Exception ex){
				return;
			}

			Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
	    	LinearInterpolator lir = new LinearInterpolator();
	    	anim.setInterpolator(lir);
	    	// A linear interpolator with infinite repeats keeps the loading image spinning at
	    	// constant speed until dismissed.
	    	anim.setRepeatCount(Animation.INFINITE);
	    	contentView.findViewById(R.id.PopupLoading).startAnimation(anim);
		}
	}

	@Override
	public void closeProgressBar() {
		if (MainHandler == null) return;
    	// Dismissal runs 300 ms later; clearing _progressDialog lets onKeyDown stop swallowing
    	// back and makes onDestroy skip the dismiss.
    	MainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}, 300);
	}
	
	/**
	 * Toggles the device list only on the controller tab and only once ClientManager has a current
	 * server; otherwise the tap is ignored.
	 */
	private class SelectDevicesListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (RemoteControllerActivity.this.currentFragmentId == R.id.remote_controller 
					&& ClientManager.Instance.getCurrentServer() != null) {
				Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag(getString(R.string.remote_controller));
				if (fragment instanceof RemoteControllerFragment) {
					if (showDevices) {
						((RemoteControllerFragment)fragment).showDevicesListView(false, true);
						// changeTopBarImage with the right arrow also sets showDevices to false,
						// so the next tap takes the open branch.
						changeTopBarImage(R.drawable.btn_arrow_right);
					} else {												
					((RemoteControllerFragment)fragment).showDevicesListView(true, true);
					// Opening the list turns the arrow down and asks the fragment to refresh its
					// device list.
					changeTopBarImage(R.drawable.btn_arrow_down);
					showDevices = true;
					((RemoteControllerFragment)fragment).onRefresh();
					}
				}
			}

		}
	}

}
