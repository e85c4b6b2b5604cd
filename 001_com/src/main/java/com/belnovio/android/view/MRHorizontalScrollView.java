/*
 * A HorizontalScrollView adding nothing of its own; the two constructors serve code and layout
 * inflation.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MRHorizontalScrollView extends HorizontalScrollView {
	public MRHorizontalScrollView(Context context) {
		super(context);
	}

	public MRHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
