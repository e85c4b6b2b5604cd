/*
 * Lays out each section's items as rows of a fixed number of columns. Subclasses supply one
 * BaseAdapter per section and the column count. Every row is a LinearLayout with one equally
 * weighted container per column, and each container holds a view from the section's adapter.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.molivideo.android.R;

public abstract class SectionedGridAdapter extends SectionedBaseAdapter {
	/**
	 * Used to get the layout inflater for new row containers.
	 */
	protected Context mContext;
	
	public interface OnSectionedGridItemClickedListener {
		public void OnSectionedGridItemClicked(View view);
	}
		
	public SectionedGridAdapter(Context context){
		mContext = context;
	};
	
	public abstract BaseAdapter getAdapterForSection(int section);
	public abstract int getColumnsPerRow();
	
	/**
	 * Rounds up so a partly filled last row counts; for example, 7 items in 3 columns give 3 rows.
	 */
	public final int getCountForSection(int section)
	{
		BaseAdapter adapter = getAdapterForSection(section);
		int itemCount = adapter.getCount();
		int columns = getColumnsPerRow();
		return (int)Math.ceil(itemCount / (double)columns);
	}
	
	public final View getItemView(int section, int row, View convertView, ViewGroup parent) {
		int columns = getColumnsPerRow();
		LinearLayout rootView = null;
		if(convertView == null){
			rootView = (LinearLayout)((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sectioned_grid_container, null);
			// The number of containers is fixed when the row is first built, so getColumnsPerRow
			// must return the same value for every row.
			for(int i = 0; i < columns; i++) {
				LinearLayout itemContainer = new LinearLayout(parent.getContext());
				LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				layoutParam.weight = 1;
				itemContainer.setLayoutParams(layoutParam);
				itemContainer.setGravity(Gravity.CENTER);
				rootView.addView(itemContainer);
			}
		} else{
			rootView = (LinearLayout)convertView;
		}
		BaseAdapter adatper = getAdapterForSection(section);
		for(int i=0;i<rootView.getChildCount();i++)
		{
			LinearLayout itemContainer = (LinearLayout)rootView.getChildAt(i);
			// Maps row and column to an item index; with 3 columns, row 2 covers items 6, 7 and 8.
			int realPosition = row * columns + i;
			if(realPosition < adatper.getCount()) {
				if(itemContainer.getChildCount() > 0) {
					// The return value is ignored, so the section adapter must rebind the passed
					// view in place rather than return a new one.
					adatper.getView(realPosition, itemContainer.getChildAt(0), parent);
				}
				else {
					View item = adatper.getView(realPosition, null, parent);
					itemContainer.addView(item);
				}
			}
			else if(itemContainer.getChildCount() > 0) {
				// Columns past the last item are emptied; with 7 items, row 2 keeps only item 6.
				itemContainer.removeAllViews();
			}
		}
		return rootView;
	}
}
