/*
 * Shows settings rows built from maps keyed by "drawable" and "title", with optional "rightIcon",
 * "rightIconSelected" and "rightIconListener" for the right-hand image. The data list is held by
 * reference: single entries are updated in place, and recycle empties the caller's list.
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

public class SettingViewAudioListAdapter extends MRRecycleAdapter {

	private ArrayList<ConcurrentHashMap<String, Object>> mData = null;
	
	public void setData(ArrayList<ConcurrentHashMap<String, Object>> data)
	{
		mData = data;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Updates one entry in place and refreshes; a position out of range is ignored.
	 * ConcurrentHashMap rejects a null key or value with a NullPointerException.
	 */
	public void setData(int position, String key, Object v) {
		if (mData != null && position >= 0 && position < mData.size()) {
			ConcurrentHashMap<String, Object> data = mData.get(position);
			data.put(key, v);
			notifyDataSetChanged();
		}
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
		// Returns getTitle's result, the row's "drawable" value.
		return getTitle(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		ImageView icon = null;
		TextView  title = null;
		ImageView selectImg = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionlist_item_audio, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.RowIcon);
			holder.title = (TextView) convertView.findViewById(R.id.RowName);
			holder.selectImg = (ImageView) convertView.findViewById(R.id.RowNext);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ConcurrentHashMap<String, Object> item = mData.get(position);
		// "drawable" and "title" must be present; the casts assume an Integer and a String.
		holder.icon.setImageResource((Integer)item.get("drawable"));
		holder.title.setText((String) item.get("title"));
		// Each optional key falls back to a default, so a recycled row never keeps the previous
		// row's right icon, selection or listener.
		int rightIcon = item.containsKey("rightIcon") ? (Integer) item.get("rightIcon") : R.drawable.player_btn_downarrow;
		holder.selectImg.setImageResource(rightIcon);
		
		boolean rightIconSelected = item.containsKey("rightIconSelected") ? (Boolean) item.get("rightIconSelected") : false;
		holder.selectImg.setSelected(rightIconSelected);
		
		View.OnClickListener rightIconListener = item.containsKey("rightIconListener") ? (View.OnClickListener) item.get("rightIconListener") : null;
		// A null listener removes any listener left on a recycled view.
		holder.selectImg.setOnClickListener(rightIconListener);	
		return convertView;
	}

	/**
	 * Despite its name, this returns the row's "drawable" value, or 0 when the position, entry or
	 * key is missing.
	 */
	public int getTitle(int position) {
		int title = 0;
		if (mData != null && position >= 0 && position < mData.size()) {
			ConcurrentHashMap<String, Object> item = mData.get(position);
			if (item != null && item.containsKey("drawable")) {
				title = (Integer) item.get("drawable");
			}
		}
		return title;
	}
	
	@Override
	public void recycle() {
		// Clearing also empties the list the caller passed in, since it is held by reference.
		if (mData != null) {
			mData.clear();
			mData = null;
		}
	}
}
