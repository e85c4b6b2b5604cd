/*
 * Shows either a bottom action sheet of titled buttons or a caller-supplied view centered on
 * screen, inside a full-screen PopupWindow. The button constructor creates one button per string
 * resource id and tags each with its index. A tap reports the title id and associated object to
 * the delegate, then dismisses. Taps on the dim container outside the content dismiss; taps on the
 * content are swallowed. dismiss clears most references, so after it the instance cannot be shown
 * again.
 */
package com.belnovio.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.molivideo.android.R;

import java.util.ArrayList;

public class MRActionView {

	public enum MRActionViewStyle {
		Bottom, Center
	}

	/**
	 * Order matters: the container must exist and the content must be built before
	 * layoutContentView adds one to the other. The last title is styled as the cancel button.
	 */
	public MRActionView(Context context, MRActionViewDelegate delegate,
			String title, ArrayList<Integer> buttonTitles) {
		_context = context;
		_delegate = delegate;
		_buttonTitles = buttonTitles;
		_title = title;
		_style = MRActionViewStyle.Bottom;
		initContainerView();
		initContentView();
		layoutContentView();
		// Both dimensions fill the screen, so the container catches outside taps. The background
		// drawable and focus let the back key close the window.
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
	}

	/**
	 * No delegate or button titles are set, so there are no button callbacks; only outside taps or
	 * dismiss close it.
	 */
	public MRActionView(Context context, View view) {
		_context = context;
		initContainerView();
		_contentView = view;
		_style = MRActionViewStyle.Center;
		layoutContentView();
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
	}
	
	public View findViewById(int id){
		return _containerView!=null?
				_containerView.findViewById(id)
				:null;
	}

	private PopupWindow _popWindow;
	private Context _context;
	private RelativeLayout _containerView;
	private MRActionViewStyle _style;
	private MRActionViewDelegate _delegate;
	private ArrayList<Integer> _buttonTitles;
	private String _title;
	private View _contentView;
	private Object _associatedObject;
	private int _cancelButtonIndex;

	private void initContainerView() {
		_containerView = (RelativeLayout) LayoutInflater.from(_context).inflate(
				R.layout.mractionview, null, false);
	}

	private void initContentView() {
		{
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is an index into _buttonTitles; the delegate receives the resource
					// id at that index. The delegate runs before dismiss, because dismiss nulls
					// both the titles and the associated object.
					int index = (Integer) v.getTag();
					if (_delegate != null)
						_delegate.clickButtonWithTitle(
								_buttonTitles.get(index), _associatedObject);
					dismiss();
				}
			};
			LayoutInflater inflater = LayoutInflater.from(_context);
			_contentView = inflater.inflate(R.layout.mractionview_buttons, null, false);
			TextView titleLabel = (TextView) _contentView.findViewById(R.id.ActionViewTitle);
			titleLabel.setText(_title);
			LinearLayout buttonContainer = (LinearLayout) _contentView
					.findViewById(R.id.ActionViewButtons);
			int index = 0;
			for (Integer bt : _buttonTitles) {
				Button button = (Button)inflater.inflate(R.layout.mractionview_button, null);
				// setText(int) looks the value up as a string resource.
				button.setText(bt);	
				// Tags 0..n-1 are what getButtonAtIndex searches for; findViewWithTag matches the
				// boxed Integer by equals.
				button.setTag(index++);
				button.setOnClickListener(listener);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 20;
				button.setBackgroundResource(R.drawable.popup_lightbrown_button);
				button.setTextColor(_context.getResources().getColor(R.color.color_black));
				buttonContainer.addView(button, lp);
			}
			// buttonTitles must not be empty: index -1 finds no button, and styling it throws.
			setCancelButtonIndex(_buttonTitles.size() - 1);
		}
	}

	private void layoutContentView() {
		if (_contentView != null && _containerView != null) {
			RelativeLayout.LayoutParams rlp = null;
			// Bottom is full width with wrapped height, pinned to the bottom. Center fills the
			// container minus dimension-resource margins, with top equal to bottom and left equal
			// to right.
			if (_style == MRActionViewStyle.Bottom) {
				rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// -1 is RelativeLayout.TRUE for these verb rules.
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			} else if (_style == MRActionViewStyle.Center) {
				rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				rlp.topMargin = _context.getResources().getDimensionPixelSize(
						R.dimen.popupWindow_topmargin);
				rlp.bottomMargin = rlp.topMargin;
				rlp.leftMargin = _context.getResources().getDimensionPixelSize(
						R.dimen.popupWindow_leftmargin);
				rlp.rightMargin = rlp.leftMargin;
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			}
			_containerView.addView(_contentView, rlp);
			// The container only receives taps that land outside the content, and those close the
			// popup.
			_containerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// consume clicks on the content so they don't dismiss the popup
			_contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	
	public void setAssociatedObject(Object object) {
		_associatedObject = object;
	}
	
	public void setCancelButtonIndex(int index) {
		_cancelButtonIndex = index;
		getButtonAtIndex(index).setBackgroundResource(R.drawable.popup_lightgray_button);
	}
	
	/**
	 * The delete button turns red with white text. When it shares an index with cancel, this call
	 * runs later, so red wins.
	 */
	public void setDestructiveButtonIndex(int index) {
		Button bt = getButtonAtIndex(index);
		bt.setBackgroundResource(R.drawable.popup_red_button);
		bt.setTextColor(_context.getResources().getColor(R.color.color_white));
	}
	
	public Button getButtonAtIndex(int index) {
		LinearLayout buttonContainer = (LinearLayout) _contentView.findViewById(R.id.ActionViewButtons);
		return (Button)buttonContainer.findViewWithTag(index);
	} 

	/**
	 * The context must be an Activity. A failed cast or window error is caught and printed, so
	 * show never throws. After dismiss, _popWindow is null and show does nothing.
	 */
	public void show() {
		if (_popWindow != null) {
			try {
				View parent = ((Activity)_context).findViewById(android.R.id.content).getRootView();
				if(_style == MRActionViewStyle.Bottom)
					_popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
				else
					_popWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * _containerView and _style are kept; everything else is released, so this instance is
	 * single-use.
	 */
	public void dismiss() {
		if (_popWindow != null && _popWindow.isShowing())
			_popWindow.dismiss();
		_popWindow = null;
		_context = null;
		_delegate = null;
		_buttonTitles = null;
		_title = null;
		_contentView = null;
		_associatedObject = null;
	}

	public boolean isShowing() {
		// True only while the window exists and is showing.
		return !(_popWindow == null || !_popWindow.isShowing());
	}

	public interface MRActionViewDelegate {
		public void clickButtonWithTitle(int title, Object associatedObject);
	}

}
