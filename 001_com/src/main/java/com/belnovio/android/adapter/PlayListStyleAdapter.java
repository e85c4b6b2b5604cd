/*
 * Lists every PlayListStyle enum value as an icon and title row and marks the style read from
 * Setting when the adapter was built. A later change in Setting is not shown until a new adapter
 * is created. Static helpers map each style to its resources.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.model.PlayList.PlayListStyle;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

public class PlayListStyleAdapter extends MRRecycleAdapter {
	private PlayListStyle _selectedStyle; 
	
	public PlayListStyleAdapter(){
		// Read once here; getView compares against this copy, not the live setting.
		_selectedStyle = Setting.getPlayListStyle();		
	}

	@Override
	public int getCount() {
		// Row count follows the enum, so adding a constant adds a row automatically.
		return PlayListStyle.values().length;
	}

	@Override
	public Object getItem(int position) {
		// Rows follow the enum's declaration order.
		return PlayListStyle.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(
					R.layout.playliststyleitem_layout, null);
		}
		PlayListStyle style = (PlayListStyle)getItem(position);
		ImageView iconView = (ImageView) convertView
				.findViewById(R.id.ImageView);
		TextView textView = (TextView) convertView
				.findViewById(R.id.TextView);
		if(iconView != null)
			iconView.setImageResource(getIconResId(style));
		if(textView != null)
			textView.setText(getTitleResId(style));
		convertView.setSelected(_selectedStyle == style);
		return convertView;
	}
	
	/**
	 * Returns a new array on each call, so callers can modify it safely.
	 */
	public static int[] getIconResIds()
	{
		return new int[]{
				R.drawable.player_btn_single,
				R.drawable.player_btn_order,
				R.drawable.player_btn_cycle,
				R.drawable.player_btn_repeat,
				R.drawable.player_btn_random
		};
	}
	
	public static int[] getTitleResIds()
	{
		return new int[]{
				R.string.playliststyle_single,
				R.string.playliststyle_sequence,
				R.string.playliststyle_circle,
				R.string.playliststyle_repeat,
				R.string.playliststyle_random
		};
	}

	/**
	 * Single, Circle, Repeat and Random are matched explicitly; any other value, including null,
	 * falls through to the order icon.
	 */
	public static int getIconResId(PlayListStyle style){
		return style == PlayListStyle.Single ? R.drawable.player_btn_single
				: (style == PlayListStyle.Circle ? R.drawable.player_btn_cycle
						: (style == PlayListStyle.Repeat ? R.drawable.player_btn_repeat
								: (style == PlayListStyle.Random ? R.drawable.player_btn_random
										: R.drawable.player_btn_order)));
	}
	
	/**
	 * Uses the same fallback as getIconResId: unmatched styles, including null, get the sequence
	 * title.
	 */
	public static int getTitleResId(PlayListStyle style){
		return style == PlayListStyle.Single ? R.string.playliststyle_single
				: (style == PlayListStyle.Circle ? R.string.playliststyle_circle
				: (style == PlayListStyle.Repeat ? R.string.playliststyle_repeat
				: (style == PlayListStyle.Random ? R.string.playliststyle_random : R.string.playliststyle_sequence)));
	}

	/**
	 * Holds no list, so there is nothing to release.
	 */
	@Override
	public void recycle() {
	}
}
