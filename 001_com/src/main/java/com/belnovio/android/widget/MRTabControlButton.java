package com.belnovio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One tab of a segmented control (a RadioButton in a RadioGroup).
 */
public class MRTabControlButton extends RadioButton {
	public MRTabControlButton(Context context) {
		super(context);
	}

	public MRTabControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MRTabControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
