/*
 * Base for the app's fragments: it bridges to the host activity's custom or Sherlock action bar,
 * owns a message handler, and manages a loading indicator. MainHandler is created in
 * onActivityCreated and holds the fragment weakly. It forwards messages to the subclass's
 * handleMessage only while the fragment is attached, not being removed, and has an activity. The
 * loading indicator is the layout's RefreshProgressView when one exists, and a full-screen
 * PopupWindow otherwise. closeProgressBar hides whichever is in use 300 ms later through
 * MainHandler, so it can be called from worker threads but does nothing before onActivityCreated.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.MRSlidingBaseActivity;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.widget.CustomActionBarProvider;
import com.molivideo.android.R;

import java.lang.ref.WeakReference;

public abstract class MRBaseFragment extends Fragment {
	/**
	 * Stays null until onActivityCreated; posting from a subclass before that would fail.
	 */
	public FragementMessageHandler MainHandler = null;
	/**
	 * Used only when the layout has no RefreshProgressView; it is set to null again after
	 * dismissal.
	 */
	private PopupWindow _progressDialog;

	public abstract void handleMessage(Message msg);
	public abstract boolean onOptionsItemSelected(MenuItem item);
	public abstract void onCreateOptionsMenu(Menu menu);
	
	/**
	 * Only the two base activity types supply a custom bar, and any other host gives null.
	 */
	public CustomActionBarProvider getCustomActionBar() {
		Activity activity = getActivity();
		if(activity instanceof MRBaseActivity)
			return ((MRBaseActivity) activity).getCustomActionBar();
		else if(activity instanceof MRSlidingBaseActivity)
			return ((MRSlidingBaseActivity) activity).getCustomActionBar();
		return null;
	}
	
	public CustomActionBarProvider setCustomActionBar(int layoutId) {
		Activity activity = getActivity();
		if(activity instanceof MRBaseActivity)
			return ((MRBaseActivity) activity).setCustomActionBar(layoutId);
		else if(activity instanceof MRSlidingBaseActivity)
			return ((MRSlidingBaseActivity) activity).setCustomActionBar(layoutId);
		else
			return null;
	}
	
	/**
	 * Falls back to the Sherlock support action bar title when the host has no custom bar.
	 */
	public void setTitle(String title) {
		CustomActionBarProvider customActionbar = getCustomActionBar();
		if(customActionbar != null) customActionbar.setTitle(title);
		else {
			Activity activity = getActivity();
			if (activity instanceof SherlockFragmentActivity) ((SherlockFragmentActivity)activity).getSupportActionBar().setTitle(title);
			else if (activity instanceof SherlockActivity) ((SherlockActivity)activity).getSupportActionBar().setTitle(title);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created on the thread running this callback, so messages and closeProgressBar's runnable
		// are handled on that thread.
		MainHandler = new FragementMessageHandler(this);
		AnalyticsHelper.onEvent(getActivity(), "Fragment", this.getClass().getSimpleName());
		invalidateOptionsMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void invalidateOptionsMenu(){
		Activity activity = getActivity();
		if (activity instanceof SherlockFragmentActivity) ((SherlockFragmentActivity)activity).invalidateOptionsMenu();
		else if (activity instanceof SherlockActivity) ((SherlockActivity)activity).invalidateOptionsMenu();
	}
	
	public ActionBar getSupportActionBar(){
		Activity activity = getActivity();
		if (activity instanceof SherlockFragmentActivity) return ((SherlockFragmentActivity)activity).getSupportActionBar();
		else if (activity instanceof SherlockActivity) return ((SherlockActivity)activity).getSupportActionBar();
		return null;
	}
	
	public void finish() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.remove(this).commit();
	}

	/**
	 * Works only while the fragment has a view, that is after onCreateView and before the view is
	 * destroyed.
	 */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	public static class FragementMessageHandler extends Handler {
		/**
		 * Weak, so that queued messages do not keep a finished fragment reachable.
		 */
		WeakReference<MRBaseFragment> mFragment;

		public FragementMessageHandler(MRBaseFragment fragement) {
			mFragment = new WeakReference<MRBaseFragment>(fragement);
		}

		@Override
		public void handleMessage(Message msg) {
			MRBaseFragment activity = mFragment.get();

			// Messages for a fragment that has been collected, detached, is being removed or has
			// no activity are dropped.
			if (activity == null || activity.isDetached() || activity.isRemoving() || activity.getActivity() == null) {
				return;
			}
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	public void showProgressBar() {
		View view = getView();
		if(view == null) return;
		View refrehProgressView = view.findViewById(R.id.RefreshProgressView);
		if (refrehProgressView != null) {
			// An indicator that is already visible is left alone, and its animation is not
			// restarted.
			if (refrehProgressView.getVisibility() != View.VISIBLE) {
				refrehProgressView.setVisibility(View.VISIBLE);
				refrehProgressView.bringToFront();
			}
			else {
				return;
			}
		}
		else {
			// Popup path: it returns if a popup is already showing, and otherwise covers the full
			// display size.
			if (_progressDialog != null && _progressDialog.isShowing()) return;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			refrehProgressView = inflater.inflate(R.layout.refresh_popup, null, false);
			WindowManager windowmanage = (WindowManager)getActivity().getWindowManager();
			Display display = windowmanage.getDefaultDisplay();
			_progressDialog = new PopupWindow(refrehProgressView, display.getWidth(), display.getHeight());
			try {
				// If showing the popup throws, the method returns before starting the animation.
				_progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
			} catch (Exception ex) {
				return;
			}
		}

		// A linear interpolator with infinite repeats gives a steady, endless spin on the
		// PopupLoading child of whichever indicator is in use.
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.animator.popup_loading);
		LinearInterpolator lir = new LinearInterpolator();
		operatingAnim.setInterpolator(lir);
		operatingAnim.setRepeatCount(Animation.INFINITE);
		refrehProgressView.findViewById(R.id.PopupLoading).startAnimation(operatingAnim);
	}
	
	public boolean isRefreshProgressViewShowing() {
		View view = getView();
		if(view != null) {
			View refrehProgressView = view.findViewById(R.id.RefreshProgressView);
			if (refrehProgressView != null && refrehProgressView.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
	
	public void closeProgressBar() {
		if (MainHandler != null) {
			// Runs 300 ms later on MainHandler, and either hides the in-layout view or dismisses
			// the popup. Exceptions are only printed.
			MainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						View view = getView();
						View refrehProgressView = view != null ? view.findViewById(R.id.RefreshProgressView) : null;
						if (refrehProgressView != null) {
							refrehProgressView.setVisibility(View.GONE);
							refrehProgressView.clearAnimation();
							
						} else {
							if (_progressDialog != null) {
								_progressDialog.dismiss();
								// Cleared so that the next showProgressBar creates a new popup.
								_progressDialog = null;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, 300);
		}
	}
	
	/**
	 * The default provides no dialogs; subclasses override it to supply them.
	 */
	public Dialog onCreateDialog(int id) {
		return null;
	}
	
	public void onPrepareDialog(int id, Dialog dialog) {
	}

	public void removeDialog(int id) {
		// Dialog ids are managed by the host activity, so ids must not clash with the activity's
		// own.
		getActivity().removeDialog(id);
	}

	public void showDialog(int id) {
		getActivity().showDialog(id);
	}
	
	/**
	 * Acts only on the Sherlock support action bar; the custom bar from getCustomActionBar is not
	 * affected.
	 */
	public final void showActionBar() {
		Activity activity = getActivity();
		if (activity instanceof SherlockFragmentActivity) ((SherlockFragmentActivity)activity).getSupportActionBar().show();
		else if (activity instanceof SherlockActivity) ((SherlockActivity)activity).getSupportActionBar().show();
	}
	
	public final void hideActionBar() {
		Activity activity = getActivity();
		if (activity instanceof SherlockFragmentActivity) ((SherlockFragmentActivity)activity).getSupportActionBar().hide();
		else if (activity instanceof SherlockActivity) ((SherlockActivity)activity).getSupportActionBar().hide();
	}
}
