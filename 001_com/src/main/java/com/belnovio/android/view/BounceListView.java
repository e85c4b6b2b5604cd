package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that lets a drag carry it up to 50dp past either end, from where it springs back.
 */
public class BounceListView extends ListView {
	private int mMaxOverScroll;

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxOverScroll = (int) (50 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxOverScroll, isTouchEvent);
	}
}
