package com.belnovio.android.view.player;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A chooser shown in the player's expand view: an optional title over the choices, which the
 * subclasses add and pass to the controller when picked.
 */
public class ChoiceView extends LinearLayout {
	protected int _selectIndex;
	private TextView _titleView;

	public ChoiceView(Context context, int selectIndex) {
		super(context);
		setOrientation(VERTICAL);
		_selectIndex = selectIndex;
		_titleView = new TextView(context);
		_titleView.setVisibility(GONE);
		addView(_titleView);
	}

	public void setTitle(int resId) {
		_titleView.setText(resId);
		_titleView.setVisibility(VISIBLE);
	}

	/** Called once the chooser is in place; a list brings its selected choice into view. */
	public void initChoiceView() {
	}
}
