/*
 * Lists the items of a PlayList by title and marks the entry at the list's current position with a
 * visible icon and the selected state. Item count and lookup are delegated to the PlayList;
 * recycle drops the reference.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.widget.MRRelativeLayout;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayList;
import com.molivideo.android.R;

public class PlayListAdapter extends MRRecycleAdapter {
	
	private PlayList _playList;
	
	public PlayListAdapter(PlayList playList){
		_playList = playList;
	}

	@Override
	public int getCount() {
		return _playList == null ? 0 : _playList.getPlayCount();
	}

	@Override
	public Object getItem(int position) {
		// Passes the position straight to the playlist; range is not checked here.
		return _playList == null ? null : _playList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(_playList == null)
			return null;
		if(convertView == null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(R.layout.playlistitem_layout, null);
		}
		PlayItem playItem = (PlayItem)getItem(position);
		ImageView iconView = (ImageView) convertView.findViewById(R.id.ImageView);
		TextView textView = (TextView) convertView.findViewById(R.id.TextView);
		// Compared on every bind, so a recycled row loses the marker once it shows a different
		// item.
		boolean currentPlaying = position == _playList.getCurrentPos();
		if (iconView != null) {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row is current.
			iconView.setVisibility(currentPlaying ? View.VISIBLE : View.INVISIBLE);
		}
		if(textView != null)
		{
			textView.setText(playItem.getTitle());
		}
		((MRRelativeLayout) convertView).setChildSelected(currentPlaying);

		return convertView;
	}

	@Override
	public void recycle() {
		 _playList = null;
	}

}
