package com.belnovio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * List row whose state reaches its children, so their state drawables and colours follow the row.
 */
public class MRRelativeLayout extends RelativeLayout {
	public MRRelativeLayout(Context context) {
		super(context);
	}

	public MRRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** setSelected passes the state on to every child. */
	public void setChildSelected(boolean selected) {
		setSelected(selected);
	}

	public void setChildEnabled(boolean enabled) {
		setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}

	/** Marks the current item through the activated state, which scrolling and taps leave alone. */
	public void setSelectedSpecial(boolean selected) {
		setActivated(selected);
	}
}
