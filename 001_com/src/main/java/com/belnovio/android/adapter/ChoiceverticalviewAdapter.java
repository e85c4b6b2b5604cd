/*
 * Feeds a list of title rows, each with an optional icon, and marks one row as selected. The
 * caller passes parallel icon and title collections plus the selected index, getView binds each
 * row from them, and recycle drops both so the count falls to zero.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.widget.MRRelativeLayout;
import com.molivideo.android.R;

import java.util.ArrayList;

public class ChoiceverticalviewAdapter extends MRRecycleAdapter  {

	/**
	 * Indexed by row position alongside _titles, so when non-empty it needs at least as many
	 * entries as there are titles.
	 */
	private int[] _icons = null;
	private ArrayList<String> _titles = null;
	/**
	 * -1 matches no row, so nothing is shown selected.
	 */
	private int _selectedIndex = -1;
	public void setSelectedIndex(int index) {
		_selectedIndex = index;
		// Redraws all rows so both the old and the new selection update.
		this.notifyDataSetChanged();
	}
	public ChoiceverticalviewAdapter(int[] icons, ArrayList<String> titles, int selectedIndex) {
		this._icons = icons;
		this._titles = titles;
		this._selectedIndex = selectedIndex;
	}
	@Override
	public int getCount() {
		return _titles==null?0:_titles.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choicevertical_listitem, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.RowIcon);
			holder.title = (TextView)convertView.findViewById(R.id.RowName);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// A null or empty icon array hides the icon on every row instead of indexing into it.
		if(_icons == null || _icons.length == 0) {
			holder.icon.setVisibility(View.GONE);
		}else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(_icons[position]);
		}
		((MRRelativeLayout)convertView).setChildSelected(position == _selectedIndex);
		holder.title.setText(_titles.get(position));
		return convertView;
	}
	
	@Override
	public void recycle() {
		_icons = null;
		if(_titles!=null){
			_titles.clear();
			_titles = null;
		}
	}
	
	static class ViewHolder{
		ImageView icon = null;
		TextView title = null;
	}

}
