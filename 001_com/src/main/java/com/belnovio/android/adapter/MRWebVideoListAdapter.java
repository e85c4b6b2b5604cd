/*
 * Binds a list of WebVideo records to grid cells, reusing inflated cells through a holder stored
 * in the view's tag. Each cell shows the name, an optional label, a "new" marker, an icon loaded
 * through MRImageLoader and, in editing mode, a check box. The check box state is read from and
 * written back to the public editBar. Outside editing mode, a tap stores the video in the shared
 * WebVideoContext and opens WebVideoInfoActivity. The content type passed to that activity comes
 * from the parent view's tag. The list is held by reference, so setVideos, appendData and recycle
 * all act on the caller's own list.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRBottomEditBar;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoInfoContentType;
import com.belnovio.model.WebVideoList;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRWebVideoListAdapter extends MRRecycleAdapter{
	
	/**
	 * Stored as given, not copied: appendData adds to the caller's list and recycle empties it.
	 */
	private ArrayList<WebVideo> _videos = null;
	/**
	 * Drives check box visibility in getView and what a tap does in the click listener.
	 */
	private boolean _editing;
	public MRBottomEditBar editBar = null;
	public MRWebVideoListAdapter(ArrayList<WebVideo> videos) {
		_videos = videos;
	}
	
	public void setVideos(ArrayList<WebVideo> videos){
		_videos = videos;
		this.notifyDataSetChanged();
	}
	
	public void appendData(ArrayList<WebVideo> videos){
		_videos.addAll(videos);
		this.notifyDataSetChanged();
	}

	/**
	 * Cached in the cell's tag so recycled cells skip the findViewById lookups.
	 */
	class WebVideoViewHolder{
		public TextView title = null;
		public ImageView icon = null;
		public TextView subTitle = null;
		public ImageView box = null;
		public ImageView newImage = null;
	}
	
	
	@Override
	public int getCount() {
		// A null list, for example after recycle, reports zero cells.
		return _videos == null ? 0 : _videos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final WebVideo videoInfo = _videos.get(position);
		final ViewGroup layout;
		WebVideoViewHolder holder;
		if(convertView == null){
			layout = (ViewGroup)((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.webvideo_grid_item, null);
			holder = new WebVideoViewHolder();
			holder.title = (TextView)layout.findViewById(R.id.WebVideoTitle);
			holder.icon = (ImageView)layout.findViewById(R.id.WebVideoImg);
			holder.box = (ImageView)layout.findViewById(R.id.WebVideoCheckBoxImageView);
			holder.subTitle = (TextView)layout.findViewById(R.id.WebVideoSubTitle);
			holder.newImage = (ImageView)layout.findViewById(R.id.WebVideoNewImage);
			layout.setTag(holder);
		}
		else{
			layout = (ViewGroup)convertView;
			holder = (WebVideoViewHolder)layout.getTag();
		}
		
		holder.title.setText(videoInfo.name);
		
		// Each branch sets visibility explicitly because a recycled cell may still show the
		// previous video's label.
		if(!Utility.stringIsEmpty(videoInfo.label)) {
			holder.subTitle.setVisibility(View.VISIBLE);
			holder.subTitle.setText(videoInfo.label);
		}
		else {
			holder.subTitle.setVisibility(View.GONE);
		}
		
		if(videoInfo.isNew) {
			holder.newImage.setVisibility(View.VISIBLE);
		}
		else {
			holder.newImage.setVisibility(View.GONE);
		}
		
		// Writes the fallback URL into the model itself, so later binds of the same video find it
		// already set.
		if(Utility.stringIsEmpty(videoInfo.icon)){
			videoInfo.icon = Setting.getWebVideoIconUrl(videoInfo.id);
		}
		// The tag joins the URL and the position; for example, icon "a.png" at position 3 gives
		// "a.png3". It is written only when it differs.
		if(!(videoInfo.icon + position).equals(holder.icon.getTag())){
			holder.icon.setTag(videoInfo.icon + position);
		}
		MRImageLoader.getImageLoader().setImage(layout, holder.icon, videoInfo.icon, WebVideo.getIconPath(videoInfo.id), position, R.drawable.bg_videocell_default);
		if(_editing){
			holder.box.setVisibility(View.VISIBLE);
		}else{
			holder.box.setVisibility(View.GONE);
		}
		// Moves the check box to the end of its parent's child order so it draws above the icon.
		holder.box.bringToFront();
		// Restores selection from the edit bar, since a recycled cell still carries the previous
		// item's check state.
		if(_editing && editBar != null){
			holder.box.setSelected(editBar.isItemSelected(videoInfo));
		}
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_editing){
					// v is the cell layout, so the check box is looked up inside the tapped cell
					// itself.
					ImageView checkBox = (ImageView) v
							.findViewById(R.id.WebVideoCheckBoxImageView);
					checkBox.setSelected(!checkBox.isSelected());
					checkBox.bringToFront();
					editBar.setItemSelected(videoInfo, checkBox.isSelected());
				}else{
					// Without a current activity instance the tap does nothing.
					MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
					if (activity != null) {
						Intent intent = new Intent(activity,
								WebVideoInfoActivity.class);
						// Only an Integer tag equal to the CacheList ordinal selects CacheList; a
						// missing tag or any other value falls back to Episode.
						if(parent.getTag() != null && parent.getTag() instanceof Integer) {
							Integer mode = (Integer) parent.getTag();
							if(mode.intValue() == WebVideoInfoContentType.CacheList.ordinal()) {
								intent.putExtra("WebVideoInfoContentType",
										WebVideoInfoContentType.CacheList.ordinal());
							}
							else {
								intent.putExtra("WebVideoInfoContentType",
										WebVideoInfoContentType.Episode.ordinal());
							}
						}
						else {
							intent.putExtra("WebVideoInfoContentType",
									WebVideoInfoContentType.Episode.ordinal());
						}
						// Stores the chosen video and resets the stored info to null before the
						// activity starts.
						WebVideoContext.shareInstance.setCurrentWebVideo(videoInfo);
						WebVideoContext.shareInstance.setCurrentWebVideoInfo(null);
						activity.startActivity(intent);
					}
				}
			}
		});
		return layout;
	}

	@Override
	public void recycle() {
		_videos.clear();
		_videos = null;
	}
	
	public void setEditing(boolean mode){
		_editing = mode;
		this.notifyDataSetChanged();
	}
	
	/**
	 * A WebVideoList supplies its videos field; a raw ArrayList is cast unchecked, so its elements
	 * are assumed to be WebVideo; any other value, including null, yields an empty list.
	 */
	public void setData(Object data){
		if(data instanceof WebVideoList) {
			ArrayList<WebVideo> videos = ((WebVideoList)data).videos;
			setVideos(videos);
		} else if(data instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			ArrayList<WebVideo> videos = (ArrayList<WebVideo>) data;
			setVideos(videos);
		}
		else
			setVideos(new ArrayList<WebVideo>());
	}

}
