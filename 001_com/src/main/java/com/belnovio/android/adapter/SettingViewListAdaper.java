/*
 * Binds settings rows from maps holding integer "drawable" and "title" resource IDs. Every row
 * gets one shared click listener and carries its title ID as its tag. The list is held by
 * reference, and recycle empties it.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SettingViewListAdaper extends MRRecycleAdapter {
	private ArrayList<ConcurrentHashMap<String, Integer>> mData = null;
	/**
	 * Shared by every row and attached only while non-null.
	 */
	private View.OnClickListener mOnClickListener = null;
	
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		mOnClickListener = onClickListener;
	}
	
	public void setData(ArrayList<ConcurrentHashMap<String, Integer>> data)
	{
		mData = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mData != null) {
			count = mData.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getTitle(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionlist_item_video, null);
		}
		ConcurrentHashMap<String, Integer> item = mData.get(position);
		// Both keys must be present, because unboxing a missing value throws.
		int drawbale = item.get("drawable");
		int title = item.get("title");
		ImageView icon = (ImageView)convertView.findViewById(R.id.RowIcon);
		icon.setImageResource(drawbale);
		TextView textView = (TextView) convertView.findViewById(R.id.RowName);
		textView.setText(title);
		// The tag carries the title resource ID, so the one shared listener can tell rows apart
		// from the view alone.
		convertView.setTag(title);
		if(mOnClickListener != null){
			convertView.setOnClickListener(mOnClickListener);
		}
		return convertView;
	}
	
	/**
	 * Returns the row's title resource ID, or 0 when the position, entry or key is missing.
	 */
	public int getTitle(int position) {
		int title = 0;
		if (mData != null && position >= 0 && position < mData.size()) {
			ConcurrentHashMap<String, Integer> item = mData.get(position);
			if (item != null && item.containsKey("title")) {
				title = item.get("title");
			}
		}
		return title;
	}

	@Override
	public void recycle() {
		if (mData != null) {
			mData.clear();
			mData = null;
		}
	}
}
