/*
 * Stand-in for the SlidingMenu library's view: a frame holding the content view and, on top of it, the
 * behind (menu) view. showMenu/showContent/toggle show or hide the menu; closing it fires OnClosedListener.
 * No dragging, offsets or shadows: those setters only keep their values.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
	}

	public void showContent(boolean animate) {
		boolean wasShowing = isMenuShowing();
		mBehind.setVisibility(View.GONE);
		if (wasShowing && mClosedListener != null)
			mClosedListener.onClosed();
	}

	public void toggle() {
		if (isMenuShowing())
			showContent(true);
		else
			showMenu();
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffset(int offset) {
	}

	public void setFadeDegree(float degree) {
	}

	public void addIgnoredView(View view) {
	}

}
