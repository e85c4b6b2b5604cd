/*
 * Reuses the list adapter's cell binding to pack its items three to a row. Each row inflates a
 * container, adds three weighted cells to its inner R.id.rootView and asks the base class to fill
 * each one. getCount reports rows, while super.getCount still reports items.
 */
package com.belnovio.android.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.molivideo.android.R;

public class SettingViewGridAdaper extends SettingViewListAdaper {

	public int getColumnsPerRow()
	{
		return 3;
	}

	@Override
	public final int getCount() {
		int columns = getColumnsPerRow();
		return (int)Math.ceil(super.getCount() / (double)columns);
	}
	
	class ViewHolder {
		/**
		 * The inner LinearLayout that holds the cells, not the inflated outer view.
		 */
		LinearLayout rootView = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int columns = getColumnsPerRow();
		LinearLayout rootView = null;
		ViewHolder holder = null;
		if(convertView == null){
			rootView = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionrow_container, null);
			LinearLayout itemView = (LinearLayout)rootView.findViewById(R.id.rootView);
			for(int i = 0; i < columns; i++) {
				LinearLayout itemContainer = new LinearLayout(parent.getContext());
				LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				layoutParam.weight = 1;
				itemContainer.setLayoutParams(layoutParam);
				itemContainer.setGravity(Gravity.CENTER);
				itemView.addView(itemContainer);
			}
			holder = new ViewHolder();
			holder.rootView = itemView;
			rootView.setTag(holder);
		} else{
			rootView = (LinearLayout)convertView;
			holder = (ViewHolder)rootView.getTag();
		}
		for(int i=0;i<holder.rootView.getChildCount();i++)
		{
			LinearLayout itemContainer = (LinearLayout)holder.rootView.getChildAt(i);
			// With 3 columns, row 2 covers items 6, 7 and 8.
			int realPosition = position * columns + i;
			// Calls super so the comparison uses the item count rather than the row count.
			if(realPosition < super.getCount()) {
				if(itemContainer.getChildCount() > 0) {
					// The base getView rebinds the existing cell in place, including its tag and
					// click listener.
					super.getView(realPosition, itemContainer.getChildAt(0), parent);
				}
				else {
					View item = super.getView(realPosition, null, parent);
					itemContainer.addView(item);
				}
			}
			else if(itemContainer.getChildCount() > 0){
				// Empties cells past the last item; with 8 items, row 2's third cell is cleared.
				itemContainer.removeAllViews();
			}
		}
		return rootView;
	}
}
