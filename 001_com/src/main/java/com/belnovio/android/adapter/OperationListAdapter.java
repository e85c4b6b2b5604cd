/*
 * Shows one row per integer operation tag, with an icon and a title looked up from that tag. The
 * row whose tag equals the selected tag is marked selected, and rows are enabled only by their
 * position. The two static lookups map known tags to drawable and string resource IDs and return 0
 * for any other tag.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.widget.MRRelativeLayout;
import com.molivideo.android.R;

public class OperationListAdapter extends MRRecycleAdapter {
	private int _selectedTag;
	private int[] _tags;
	
	public OperationListAdapter(int[] tags, int selectedTag){
		_tags = tags;
		_selectedTag = selectedTag;
	}
	
	public void setData(int[] tags, int selectedTag)
	{
		// A null or empty array is ignored, so the previous tags, selection and display stay
		// unchanged.
		if(tags != null && tags.length != 0){
			_tags = tags;
			_selectedTag = selectedTag;
			this.notifyDataSetChanged();
		}
	}
	
	public int[] getData() {
		return _tags;
	}

	@Override
	public int getCount() {
		return _tags == null ? 0 : _tags.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns a boxed tag, or -1 for a position outside the array; for example, position 6 of
		// a six-tag list gives -1.
		return (_tags != null && position >= 0 && position < _tags.length) ? _tags[position] : -1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(R.layout.playeroperationlistitem_layout,
					null);
		}
		// Unboxes the Integer that getItem returns; a tag matching neither lookup yields resource
		// ID 0.
		int tag = (Integer)getItem(position);
		ImageView iconImageView = (ImageView) convertView
				.findViewById(R.id.OperationImageView);
		TextView textView = (TextView) convertView
				.findViewById(R.id.OperationTextView);
		// Null checks let layouts that lack either view still bind.
		if (iconImageView != null)
			iconImageView.setImageResource(getIconResIdByTag(tag));
		if (textView != null)
			textView.setText(getTitleResIdByTag(tag));
		((MRRelativeLayout) convertView).setChildSelected(tag == _selectedTag);
		// only the first four operations are enabled
		((MRRelativeLayout) convertView).setChildEnabled(position < 4);
		return convertView;
	}
	
	/**
	 * Both lookups use the same set of tags, so icon and title stay paired for each one.
	 */
	public static int getIconResIdByTag(int tag){
		int ret = 0;
		switch (tag) {
			case 1009:
				ret = R.drawable.player_btn_frame_full;
				break;
			case 1008:
				ret = R.drawable.player_btn_lock;
				break;
			case 1003:
				ret = R.drawable.player_btn_fastforward;
				break;
			case 1002:
				ret = R.drawable.player_btn_fastback;
				break;
			case 1005:
				ret = R.drawable.player_btn_next;
				break;
			case 1004:
				ret = R.drawable.player_btn_previous;
				break;
			case 1006:
				ret = R.drawable.player_btn_render;
				break;
			case 1007:
				ret = R.drawable.player_btn_capture; 
				break;
			default:
				break;
		}
		return ret;
	}
	
	public static int getTitleResIdByTag(int tag){
		int ret = 0;
		switch (tag) {
			case 1009:
				ret = R.string.player_frame;
				break;
			case 1008:
				ret = R.string.player_lock;
				break;
			case 1003:
				ret = R.string.player_fastforward;
				break;
			case 1002:
				ret = R.string.player_fastback;
				break;
			case 1005:
				ret = R.string.player_next;
				break;
			case 1004:
				ret = R.string.player_prev;
				break;
			case 1006:
				ret = R.string.player_render;
				break;
			case 1007:
				ret = R.string.settingview_functiontitle_capture ;
				break;
			default:
				break;
		}
		return ret;
	}

	@Override
	public void recycle() {
		// After this, getCount reports zero rows.
		_tags = null;	
	}	
}
