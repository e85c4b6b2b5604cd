package com.belnovio.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.belnovio.android.view.BookmarkView;

/**
 * A view stack for the bookmark popup: only the top view shows.
 */
public class BookmarkContainer extends FrameLayout {
	public BookmarkContainer(Context context) {
		super(context);
	}

	public BookmarkContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pushView(View view) {
		if (getChildCount() > 0)
			getChildAt(getChildCount() - 1).setVisibility(View.GONE);
		addView(view);
	}

	public void popView() {
		removeViewAt(getChildCount() - 1);
		if (getChildCount() > 0)
			getChildAt(getChildCount() - 1).setVisibility(View.VISIBLE);
	}

	/** Reloads the bookmark lists in the stack. */
	public void refresh() {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof BookmarkView)
				((BookmarkView)getChildAt(i)).refresh();
	}
}
