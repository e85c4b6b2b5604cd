/*
 * Holds a video grid adapter with a refreshable list, sending new data, appended pages, edit mode
 * and change notices to it.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.belnovio.android.adapter.MRWebVideoGridAdapter;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.model.WebVideo;

import java.util.ArrayList;

public class MRWebVideoListView extends MRRefreshList {

	private MRWebVideoGridAdapter _listApdater = new MRWebVideoGridAdapter(new ArrayList<>());
	private Context _mContext;
	private int columnCount = 3;
	
	
	public MRWebVideoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MRWebVideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MRWebVideoListView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// Hint 0 is transparent, and the empty BitmapDrawable removes the row press highlight.
		setCacheColorHint(0);
		setSelector(new BitmapDrawable());
		_mContext = context;
	}
	
	public void setEditBar(MRBottomEditBar editBar)
	{
		// Shares the edit bar with the adapter, which reads it from a field.
		_listApdater.editBar = editBar;
	}

	public void setData(Object data) {
		if (_listApdater != null) {
			_listApdater.setData(data);
			
			// The adapter is attached on the first setData, and each setData then jumps to the
			// first row after the header.
			if (getAdapter() == null)
				setAdapter(_listApdater);
			setSelectionAfterHeaderView();
		}
	}
	
	public void appendData(ArrayList<WebVideo> webVideos) {
		if (_listApdater != null) {
			_listApdater.appendData(webVideos);
		}
	}
	
	public void setEditing(boolean editing)
	{
		_listApdater.setEditing(editing);
	}

	public void notifyDataSetChanged() {
		if (_listApdater != null) {
			_listApdater.notifyDataSetChanged();
		}
	}

}
