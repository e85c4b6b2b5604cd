/*
 * Binds a list of LiveRoom entries to grid item views, reusing inflated views through a ViewHolder
 * stored as the view's tag. Each bind sets the audience count and name, attaches a click that
 * opens that room, and asks the shared image loader for the poster, with a local file path built
 * from the room's type and id. setVideos, setData and appendData replace or extend the list and
 * notify observers, while recycle empties it.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.fragment.LiveFragment;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.Utility;
import com.belnovio.model.LiveRoom;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRLiveVideoAdapter extends MRRecycleAdapter {

	private ArrayList<LiveRoom> _videos = null;
	private Context mContext = null;
	public MRLiveVideoAdapter(Context pcontext, ArrayList<LiveRoom> videos) {
		// The list is kept by reference, so appendData and recycle change the caller's list too.
		_videos = videos;
		mContext = pcontext;
	}

	public void setVideos(ArrayList<LiveRoom> videos) {
		_videos = videos;
		notifyDataSetChanged();
	}

	public void appendData(ArrayList<LiveRoom> videos) {
		if (videos != null) {
			_videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	public void setData(Object data) {
		if (data instanceof ArrayList<?>) {
			// Any ArrayList is accepted without checking its elements; any other data, null
			// included, becomes an empty list.
			ArrayList<LiveRoom> webVideos = (ArrayList<LiveRoom>) data;
			setVideos(webVideos);
		} else {
			setVideos(new ArrayList<LiveRoom>());
		}
	}

	@Override
	public int getCount() {
		return _videos == null ? 0 : _videos.size();
	}

	@Override
	public Object getItem(int position) {
		return _videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Expects position to be below getCount, as the list is indexed directly.
		final LiveRoom liveRoom = _videos.get(position);
		ViewGroup view = null;
		final ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater iflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup) iflater.inflate(R.layout.live_grid_item, null);
			
			holder = new ViewHolder();
			holder.watchTimes = (TextView) view.findViewById(R.id.LiveVideoWatchTimes);
			holder.liveImage = (ImageView) view.findViewById(R.id.LiveVideoImg);
			holder.liveTitle = (TextView) view.findViewById(R.id.LiveVideoTitle);
			view.setTag(holder);
		}else{
			view = (ViewGroup) convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		if(null != view){
			view.setClickable(true);
			// A new listener is set on every bind so a reused view opens the room it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 0 is passed as 0 and every other type as 1.
					LiveFragment.goToLiveRoom(mContext, liveRoom.type == 0 ? 0: 1, liveRoom.roomId);
				}
			});
		}
		
		holder.watchTimes.setText(String.valueOf(liveRoom.audienceNum));
		holder.liveTitle.setText(liveRoom.starName);
		// The tag is the poster URL followed by the position, so position 3 appends "3" to the
		// URL.
		String tag=liveRoom.posterImage+position;
        if(!tag.equals(holder.liveImage.getTag())){
        	holder.liveImage.setTag(tag);
        }
		// For a type 0 room with id 42, the path ends in "0_42" inside the live-room icon folder.
		MRImageLoader.getImageLoader().setImage(view, holder.liveImage, liveRoom.posterImage, Utility.combinePath(Setting.getLiveRoomIconFolder(), (liveRoom.type == 0 ? "0_" : "1_") + String.valueOf(liveRoom.roomId)), position, R.drawable.img_yulezhibo_list_default);
		return view;
	}

	@Override
	public void recycle() {
		// Clearing empties the caller's list as well, and getCount then returns 0.
		_videos.clear();
		_videos = null;
	}

	class ViewHolder{
		ImageView liveImage;
		TextView watchTimes;
		TextView liveTitle;
	}
}
