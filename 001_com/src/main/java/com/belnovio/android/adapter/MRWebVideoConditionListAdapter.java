/*
 * Lists filter conditions as plain text rows on a translucent black background, with the row at
 * the chosen index drawn in orange and all others in gray.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnovio.model.WebVideoCondition;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRWebVideoConditionListAdapter extends BaseAdapter {

	private ArrayList<WebVideoCondition> _conditions = null;
	/**
	 * Compared directly with each row position, so a negative or out-of-range index highlights no
	 * row.
	 */
	private int _selectedIndex = 0;
	public MRWebVideoConditionListAdapter(ArrayList<WebVideoCondition> conditions, int selectedIndex) {
		super();
		this._conditions = conditions;
		_selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return _conditions.size();
	}

	@Override
	public Object getItem(int position) { 
		return _conditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView layout = null;
		LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is. The cast relies on simple_list_item_1 inflating to a
		// TextView root.
		if (convertView != null) {
			layout = (TextView) convertView;
		} else {
			layout = (TextView) inflator.inflate(android.R.layout.simple_list_item_1, null);
		} 
		
		if (parent != null) {
			layout.setWidth(parent.getWidth());
		}
		layout.setText(_conditions.get(position).name); 
		layout.setBackgroundColor(layout.getResources().getColor(R.color.color_black_alpha));
		if (position == _selectedIndex) {
			layout.setTextColor(layout.getResources().getColor(R.color.color_orange));
		} else {
			layout.setTextColor(layout.getResources().getColor(R.color.color_gray));
		}
		return layout;
	}

}
