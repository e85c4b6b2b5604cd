/*
 * Shows subtitles either as text in one TextView or as image pieces placed as ImageView children.
 * Both setSubTitle overloads post their UI changes to the view's thread, store the display time in
 * _f_hide_subtitle and start one shared Timer if none exists. After a one-second delay the timer
 * ticks every 500 ms, counting the time down, and when it runs out it posts clearExpiredSubtitle,
 * which clears the text and removes image children. Detaching cancels the timer.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.player.ImgSubtitle;
import com.belnovio.android.player.ImgSubtitleItem;
import com.belnovio.android.player.StringSubtitle;
import com.belnovio.android.player.Subtitle;
import com.belnovio.android.util.Utility;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SubTitleView extends RelativeLayout {
	private TextView _subTitleTextView;
	private Timer _subtitleDismissTimer;
	/**
	 * Remaining display time in milliseconds; volatile because the timer thread reads it, and
	 * writes go through synchronized methods.
	 */
	private volatile long _f_hide_subtitle;
	public SubTitleView(Context context) {
		super(context);
	}
	public SubTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	public SubTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
    protected void onFinishInflate () {
		_subTitleTextView =  (TextView) findViewById(R.id.SubTitleTextView);
		if (_subTitleTextView != null) {
			// A font size from Setting is applied only when positive; otherwise the layout's size
			// stays.
			int fontsize = Setting.getPlayFontSize();
			if (fontsize > 0) {
				_subTitleTextView.setTextSize(fontsize);
			}
		}
		super.onFinishInflate();
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_subTitleTextView = (TextView) findViewById(R.id.SubTitleTextView);
	}
	@Override
	protected void onDetachedFromWindow() {
		_subTitleTextView = null;
		if(_subtitleDismissTimer != null) {
			_subtitleDismissTimer.cancel();
			_subtitleDismissTimer.purge();
			_subtitleDismissTimer = null;
		}
		super.onDetachedFromWindow();
	}
	private synchronized void setHideSubtitle(long duration) {
		_f_hide_subtitle = duration;
	}
	/**
	 * Subtracts one 500 ms tick and returns true only on the tick that reaches or passes zero;
	 * 1200 becomes 700, then 200, then -300, returning true on the third tick. A value already at
	 * or below zero returns false, so each duration fires once.
	 */
	private synchronized boolean countDownHideSubtitle() {
		if (_f_hide_subtitle <= 0)
			return false;
		_f_hide_subtitle -= 500;
		return _f_hide_subtitle <= 0;
	}
	/**
	 * The recheck keeps a subtitle whose duration was reset by a newer setSubTitle between the
	 * timer tick and this posted run.
	 */
	private void clearExpiredSubtitle() {
		if (_f_hide_subtitle > 0)
			return;
		if (_subTitleTextView != null)
			_subTitleTextView.setText("");
		// Walks children backwards so removing one does not shift the indexes still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--)
			if (getChildAt(i) instanceof ImageView) removeViewAt(i);
	}
	/**
	 * Clears only the text; image children and the running countdown are left as they are.
	 */
	public void clearSubTitle() {
		if(_subTitleTextView != null) {
			_subTitleTextView.setText("");
		}
	}
	public void setSubTitle(int duration, String subTitle) {
		if (_subTitleTextView != null) {
			if(Utility.stringIsEmpty(subTitle))
				return;
			int f_duration = duration;
			try {
				final String sz_text = subTitle.trim();
				post(new Runnable(){
					public void run() {
						if (_subTitleTextView != null)
							_subTitleTextView.setText(sz_text);
					}
				});
				// A duration of zero or less leaves the previous countdown, so if none is running
				// the text stays until replaced or cleared.
				if(f_duration > 0)
					setHideSubtitle(f_duration);
				
				// counts the display time down every 500 ms and clears the text when it runs out
				if (_subtitleDismissTimer == null) {
					_subtitleDismissTimer = new Timer();
					_subtitleDismissTimer.schedule(new TimerTask(){			
						@Override
						public void run() {
							if (_f_hide_subtitle > 0) {
								if (countDownHideSubtitle()) {
									post(new Runnable() {
										
										@Override
										public void run() {
											clearExpiredSubtitle();
										}
									});
								}
							}
							
						}		
					}, 1000, 500);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	public void setSubTitle(int v_width, int v_height, final Subtitle subTitle) {
		// Type 0 is read as a StringSubtitle and any other type as an ImgSubtitle.
		long f_duration = subTitle.type == 0 ? ((StringSubtitle)subTitle).duration : ((ImgSubtitle)subTitle).duration;
		if (subTitle.type == 0) {
			String sub_string = new String(((StringSubtitle)subTitle).string);
			if (_subTitleTextView == null || Utility.stringIsEmpty(sub_string))
				return;
			try {
				final String sz_text = sub_string.trim();
				post(new Runnable(){
					public void run() {
						if (_subTitleTextView != null)
							_subTitleTextView.setText(sz_text);
					}
				});
				if(f_duration > 0)
					setHideSubtitle(f_duration);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			final ImgSubtitle imgSubtitle = (ImgSubtitle) subTitle;
			// Posted runnables run in order, so old image children are removed before the new ones
			// posted below are added.
			post(new Runnable() {
				@Override
				public void run() {
					for (int i = getChildCount() - 1; i >= 0; i--)
						if (getChildAt(i) instanceof ImageView) removeViewAt(i);
				}
			});
			final ArrayList<ImgSubtitleItem> sub_items = imgSubtitle.getItems();
			if (f_duration > 0)
				setHideSubtitle(f_duration);
			for (int i = 0; i < sub_items.size(); i++) {
				ImgSubtitleItem item = sub_items.get(i);
				// Each item's position and size are scaled from video to screen size with
				// convertSize; for a 1280-wide video on a 1920-wide screen, x = 100 becomes 150.
				int xpos = convertSize(v_width, MRUtility.getWidth(), item.x);
				int ypos = convertSize(v_height, MRUtility.getHeigth(), item.y) ;
				int width = convertSize(v_width, MRUtility.getWidth(), item.width);
				int height = convertSize(v_height, MRUtility.getHeigth(), item.height);
		        // The bitmap keeps the item's own size, and FIT_CENTER scales it into the
		        // converted box.
		        Bitmap img = Utility.createMyBitmap(item.img, item.width, item.height);
	            LayoutParams params = new LayoutParams(
		                width, height);
	            params.setMargins(xpos, ypos, 0, 0);
	            final ImageView img_view = new ImageView(getContext());
	            img_view.setLayoutParams(params);
	            img_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            img_view.setImageBitmap(img);
	            post(new Runnable(){
					public void run() {
						addView(img_view);
					}
				});
			}
		}
		// counts the display time down every 500 ms and clears the subtitle when it runs out
		if (_subtitleDismissTimer == null) {
			_subtitleDismissTimer = new Timer();
			_subtitleDismissTimer.schedule(new TimerTask(){			
				@Override
				public void run() {
					if (_f_hide_subtitle > 0) {
						if (countDownHideSubtitle()) {
							post(new Runnable() {
								@Override
								public void run() {
									clearExpiredSubtitle();
								}
							});
						}
					}
					
				}		
			}, 1000, 500);
		}
	}
	
	/**
	 * Returns size multiplied by s_size / v_size, rounded to the nearest whole number.
	 */
	public int convertSize(double v_size, double s_size, int size) {
		double value = (s_size / v_size) * size;
		long lz = Math.round(value);
		return (int)lz;
	}
	
}
