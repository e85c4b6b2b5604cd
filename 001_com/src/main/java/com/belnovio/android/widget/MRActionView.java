/*
 * Shows a content view inside a full-screen PopupWindow, wrapped in a container that dismisses on
 * tap and placed according to a style. One constructor builds an action sheet from a title and a
 * list of string resource ids, one button each, and reports the tapped id and an associated object
 * to a delegate. The other constructors wrap a view supplied by the caller. Each constructor
 * inflates the container, prepares the content, lays it out and then creates the popup around the
 * finished container. dismiss hides the popup and clears its references, so show does nothing
 * afterwards.
 */
package com.belnovio.android.widget;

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

	public interface MRActionViewDelegate {
	  public void clickButtonWithTitle(int	titleId, Object associatedObject);
  }
	
	public enum MRActionViewStyle {
		Bottom,
		Center,
		Right,
		CenterDropDownView,
		CenterWrapContent
	}
	
	private PopupWindow _popWindow;
	private RelativeLayout _containerView;
	private View _contentView;
	/**
	 * Margins around Center-style content. The margin constructor replaces them, and Bottom style
	 * uses only the top one, and only when no height is set.
	 */
	private int DefaultTopMargin = 40;
	private int DefaultBottomMargin = 40;
	private int DefaultRightMargin = 20;
	private int DefaultLeftMargin = 20;
	/**
	 * Fixed content height for Bottom style. A value of 0 means wrap content with the default top
	 * margin.
	 */
	private int _height = 0;
	public View getView() {
		return _containerView;
	}
	
	public View findViewById(int id) {
		return _containerView != null ? _containerView.findViewById(id) : null;
	}
	
	private Context _context;
	private MRActionViewDelegate _delegate;
	private ArrayList<Integer> _buttonTitles;
	private String _title;
	private Object _associatedObject;
	private int _cancelButtonIndex;
	private MRActionViewStyle _style;
	private void initContainerView() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		_containerView = (RelativeLayout)inflater.inflate(R.layout.mractionview, null, false);
	}
	
	/**
	 * Each button is tagged with its position in _buttonTitles, and the shared listener maps that
	 * position back to the resource id. The list must hold at least one entry, because the last
	 * button becomes the cancel button and an empty list gives index -1.
	 */
	private void initContentView() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				// The delegate must be called before dismiss, because dismiss sets _delegate and
				// _buttonTitles to null.
				_delegate.clickButtonWithTitle(_buttonTitles.get(index), _associatedObject);
				dismiss();
			}
		};
		LayoutInflater inflater = LayoutInflater.from(_context);
		_contentView = (View)inflater.inflate(R.layout.mractionview_buttons, null, false);
		TextView title = (TextView)_contentView.findViewById(R.id.ActionViewTitle);
		title.setText(_title);
		LinearLayout containerView = (LinearLayout) _contentView.findViewById(R.id.ActionViewButtons);
		int index = 0; 
		for(Integer buttonTitle : _buttonTitles) {
			Button button = (Button) inflater.inflate(R.layout.mractionview_button, null);
			// Passing an int to setText treats the value as a string resource id.
			button.setText(buttonTitle);
			button.setTag(index++);
			button.setOnClickListener(onClickListener);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 20;
			button.setBackgroundResource(R.drawable.popup_lightbrown_button);
			containerView.addView(button, layoutParams);
		}
		setCancelButtonIndex(_buttonTitles.size() - 1);
	}
	
	/**
	 * Bottom spans the full width along the bottom edge. Center fills the container inside the
	 * margins. Right sits on the right edge. CenterDropDownView centres horizontally at the top.
	 * CenterWrapContent centres at the content's natural size.
	 */
	private void layoutContentView() {
		if(_contentView != null && _containerView != null) {
			RelativeLayout.LayoutParams layoutParams = null;
			if(_style == MRActionViewStyle.Bottom) {
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _height > 0 ? _height : ViewGroup.LayoutParams.WRAP_CONTENT);
				if(_height == 0)
					layoutParams.topMargin = DefaultTopMargin;
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
			else if(_style == MRActionViewStyle.Center) {
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.topMargin = DefaultTopMargin;
				layoutParams.bottomMargin = DefaultBottomMargin;
				layoutParams.rightMargin = DefaultRightMargin;
				layoutParams.leftMargin = DefaultLeftMargin;
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
			else if(_style == MRActionViewStyle.Right) {
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else if(_style == MRActionViewStyle.CenterDropDownView) {
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			else if(_style == MRActionViewStyle.CenterWrapContent) {
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
			_containerView.addView(_contentView, layoutParams);
			// Taps on the area outside the content reach the container and close the popup.
			_containerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// swallow clicks so that touching the content does not dismiss the popup
			_contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
		}
	}
	
	public void setAssociatedObject(Object associatedObject) {
		_associatedObject = associatedObject;
	}
	
	/**
	 * index must refer to an existing button. That button gets the grey background and black text.
	 */
	public void setCancelButtonIndex(int index) {
		_cancelButtonIndex = index;
		Button button = getButtonAtIndex(index);
		button.setBackgroundResource(R.drawable.popup_lightgray_button);
		button.setTextColor(_context.getResources().getColor(R.color.color_black));
	}
	
	public void setDestructiveButtonIndex(int index) {
		Button button = getButtonAtIndex(index);
		button.setBackgroundResource(R.drawable.popup_red_button);
	}
	
	/**
	 * Finds a button by its Integer position tag. This works only for content built by the
	 * action-sheet constructor, which contains the buttons container.
	 */
	public Button getButtonAtIndex(int index) {
		LinearLayout containerView = (LinearLayout) _contentView.findViewById(R.id.ActionViewButtons);
		return (Button) containerView.findViewWithTag(index);
	}
	
	public MRActionView(Context context, MRActionViewDelegate delegate, String title, ArrayList<Integer> buttonTitles) {
		_context = context;
		_delegate = delegate;
		_buttonTitles = buttonTitles;
		_title = title;
		_style = MRActionViewStyle.Bottom;
		initContainerView();
		initContentView();
		layoutContentView();
		// The popup covers the whole window so the container can catch outside taps. The
		// background drawable and the focusable flag let the popup handle the back key.
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
	}
	public MRActionView(Context context, View contentView,int topMargin, int bottomMargin,int rightMargin,int leftMargin ) {
		_context = context;
		initContainerView();
		_contentView = contentView;
		_style = MRActionViewStyle.Center;
		// The margins must be set before layoutContentView, which reads them.
		DefaultTopMargin = topMargin;
		DefaultBottomMargin = bottomMargin;
		DefaultRightMargin = rightMargin;
		DefaultLeftMargin = leftMargin;
		layoutContentView();
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
	}
	
	public MRActionView(Context context, View contentView) {
		_context = context;
		initContainerView();
		_contentView = contentView;
		_style = MRActionViewStyle.Center;
		layoutContentView();
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
	}
	
	public MRActionView(Context context, View contentView, int height,MRActionViewStyle style) {
		_context = context;
		initContainerView();
		_contentView = contentView;
		_style = style;
		// _style and _height must be set before layoutContentView reads them.
		_height = height;
		layoutContentView();
		_popWindow = new PopupWindow(_containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_popWindow.setBackgroundDrawable(new BitmapDrawable());
		_popWindow.setFocusable(true);
		
	}
	
	public MRActionView(Context context, View contentView, MRActionViewStyle style) {
		// A height of 0 means Bottom style wraps its content.
		this(context, contentView, 0, style);
	}
	
	public void show() {
		if(_popWindow != null) {
			// _context must be an Activity. The popup is anchored to its root view, at the bottom
			// for Bottom style and in the centre for every other style.
			View rootView = ((Activity) _context).findViewById(android.R.id.content).getRootView();
			if(_style == MRActionViewStyle.Bottom)
				_popWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			else
				_popWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Shows the popup below the anchor only if it is not already showing. Any exception thrown
	 * while showing is ignored.
	 */
	public void showAsDropDown(View view) {
		if(_popWindow != null && !_popWindow.isShowing()) 
     	try {
				_popWindow.showAsDropDown(view);
     	}
     	catch(Exception e) {}
	}
	
	/**
	 * Clears the fields after hiding, so later calls to show, showAsDropDown and isShowing find no
	 * popup.
	 */
	public void dismiss() {
		if(_popWindow != null && _popWindow.isShowing())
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
		return _popWindow != null && _popWindow.isShowing();
	}
}
