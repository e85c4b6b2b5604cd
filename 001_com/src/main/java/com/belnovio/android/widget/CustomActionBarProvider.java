/*
 * Contract for an object that puts a custom view into an ActionBarSherlock action bar. It lets
 * callers swap the left and right button layouts or click handlers, read the left, right and title
 * views, set the title, and show or hide each part.
 */
package com.belnovio.android.widget;

import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

public interface CustomActionBarProvider {
	public void AttachCustomViewToActionBar(ActionBar actionBar);
	public void ChangeLeftBtnLayout(LayoutInflater inflater, int resId, View.OnClickListener onClickListener);
	public void changeLeftBtnBehavior(int resId, View.OnClickListener onClickListener);
	public void changeRightBtnBehavior(int resId, View.OnClickListener onClickListener);
	public void changeRightBtnLayout(LayoutInflater inflater, int resId, View.OnClickListener onClickListener);
	public View getLeftView();
	public View getRightView();
	public View getTitleView();
	public void setTitle(String title);
	public void showLeftView(boolean isShow);
	public void showRightView(boolean isShow);
	public void showTitle(boolean isShow);
}
