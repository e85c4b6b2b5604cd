/*
 * Binds an array of string resource ids to the platform's one-line rows and marks the row at the
 * selected index. setSelectTag moves the mark and redraws the list. After recycle, the list
 * reports no rows.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The section menu of the player's settings panel: one title per row, the chosen section
 * selected. getItem gives the row's title string id.
 */
public class SettingViewMenuAdapter extends MRRecycleAdapter {
	private int[] _titles;
	private int _selectedIndex;

	public SettingViewMenuAdapter(int[] titles, int selectedIndex) {
		_titles = titles;
		_selectedIndex = selectedIndex;
	}

	public void setSelectTag(int position) {
		_selectedIndex = position;
		// Notifying makes the visible rows bind again, so the highlight moves.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _titles == null ? 0 : _titles.length;
	}

	@Override
	public Object getItem(int position) {
		// This is a resource id, and setText(int) turns it into the row's text.
		return _titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of simple_list_item_1 is a TextView, which the cast below relies on.
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView).setText(_titles[position]);
		// This is set on every bind, true or false, because a reused row may still be marked from
		// another position.
		convertView.setSelected(position == _selectedIndex);
		return convertView;
	}

	@Override
	public void recycle() {
		_titles = null;
	}
}
