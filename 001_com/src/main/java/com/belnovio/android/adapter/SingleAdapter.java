package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of one row, inflated at once, so the caller can bind it through getView() first.
 */
public class SingleAdapter extends BaseAdapter {
	private View mView;

	public SingleAdapter(Context context, int layoutId) {
		mView = LayoutInflater.from(context).inflate(layoutId, null);
	}

	public View getView() {
		return mView;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return mView;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mView;
	}
}
