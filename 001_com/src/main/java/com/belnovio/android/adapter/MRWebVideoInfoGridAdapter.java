/*
 * Binds a video's episodes to grid cells, each showing the episode number or a play label, an
 * optional title and the download state found in Downloading. It highlights one cell as selected.
 * That cell matches either the item id given at construction or, when none is given, the item
 * found in browse history for the same site and season. Tapping a cell selects it, stores the item
 * in WebVideoContext and asks the delegate to open it. selectChangeItem moves the highlight from
 * outside, and recycle drops the held references so later taps do nothing.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.android.view.NonScrollableGridView;
import com.belnovio.android.widget.MRRelativeLayout;
import com.belnovio.model.Downloading;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoItem;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRWebVideoInfoGridAdapter extends MRRecycleAdapter {

	public interface MRWebVideoInfoEpisodeGridViewDelegate{
		public void goToWebVideoInfoBrower(WebVideoItem currentItem); 
	}
	
	private int mWebVideoId = 0;
	private int mCollectionId = -1;
	private int mSiteId = 0;
	private int mChannelType = -1;
	private int mCurrentWebVideoItemId = -1;
	private MRRelativeLayout mLastSelectView = null;
	private MRWebVideoInfoEpisodeGridViewDelegate mDelegate = null;
	private ArrayList<WebVideoItem> mVideoItemList = null;
	private WebVideoItem _webVideoItem = null;
	public MRWebVideoInfoGridAdapter(MRWebVideoInfoEpisodeGridViewDelegate delegate, int webVideoId, int collectionId, int siteId, int channelType, int currentWebVideoItemId, ArrayList<WebVideoItem> videoItemList){
		this.mWebVideoId = webVideoId;
		this.mCollectionId = collectionId;
		this.mSiteId = siteId;
		this.mChannelType = channelType;
		this.mCurrentWebVideoItemId = currentWebVideoItemId;
		this.mVideoItemList = videoItemList;
		this.mDelegate = delegate;
		
		// With no item id given, the history entry for this video is used only if it belongs to
		// the same site and season, so a different season's episode is not highlighted.
		if(mCurrentWebVideoItemId <= 0){
			_webVideoItem = WebVideo.getWebVideoItemInWebvideoBrowerHistory(mWebVideoId);
			if(_webVideoItem == null || _webVideoItem.siteId != mSiteId || _webVideoItem.seasonId != mCollectionId)
				_webVideoItem = null;
		}
	}
	
	@Override
	public int getCount() {
		return mVideoItemList == null ? 0 :mVideoItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The holder caches the cell's child views, and it records the item id that the selection
		// logic compares.
		ViewHolder holder;
		if(convertView == null){ 
			if(WebVideoCategory.isTvShow(mChannelType)){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.webvideoinfo_episodeitem_tvshow, null);		
			}else{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.webvideoinfo_episodeitem_tvplay, null);		
			} 
			holder = new ViewHolder();
			holder.episodeTime = (TextView)convertView.findViewById(R.id.TvShowEpisodeTime);
			holder.downloadStatue = (ImageView)convertView.findViewById(R.id.TvShowEpisodeDownloadStatuImg);
			holder.bar = (ProgressBar)convertView.findViewById(R.id.TvShowEpisodeDownloadProgress);
			holder.title = (TextView)convertView.findViewById(R.id.TvShowEpisodeTitle);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The holder's id is refreshed on every bind, so recycled cells always carry the id of the
		// item they now show.
		final WebVideoItem videoItem = mVideoItemList.get(position);
		holder.webVideoItemId = videoItem.id;
		
		//电影只有一集的时候 显示：播放  否者显示:播放第几集 
		if(mChannelType == 1){
			if(getCount() > 1){
				holder.episodeTime.setText(parent.getContext().getString(R.string.webvdieoinfo_playmovie) + (position+1));
			}else{
				holder.episodeTime.setText(parent.getContext().getString(R.string.webvdieoinfo_playmovie));
			}
		}else{
			holder.episodeTime.setText(""+videoItem.episodeTime);
		} 
		
		// Looked up by video, collection, episode number and site. When found, the download id is
		// written back into the item, and the icon and progress are shown.
		Downloading downloading = Downloading.getDownloadingByWebVideoId(mWebVideoId, mCollectionId, videoItem.episodeTime, mSiteId);
		if(downloading != null){
			videoItem.downloadId = downloading.id;
			holder.downloadStatue.setVisibility(View.VISIBLE);
			holder.bar.setVisibility(View.VISIBLE);
			holder.bar.setProgress(downloading.progress);
			webItemDownloadStatue(downloading.status,holder.downloadStatue);    
		} else{
			holder.downloadStatue.setVisibility(View.GONE);
			holder.bar.setVisibility(View.GONE);
		}
		if (holder.title != null) {
			holder.title.setText(videoItem.title);
		}
		// An explicit item id takes precedence over the history item. Any other cell is cleared,
		// so recycled views don't keep a stale highlight.
		if(mCurrentWebVideoItemId > 0 && mCurrentWebVideoItemId == videoItem.id){
			selcetedItem(convertView);
		}else if (_webVideoItem != null && _webVideoItem.id == videoItem.id) {
			selcetedItem(convertView);
		}else{
			((MRRelativeLayout)convertView).setSelectedSpecial(false);
		}
		// Taps do nothing once the delegate is null, including after recycle.
		convertView.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				if(mDelegate != null){
					selcetedItem(v); 
					WebVideoContext.shareInstance.setCurrentWebVideoItem(videoItem);
					mDelegate.goToWebVideoInfoBrower(videoItem);
				} 
			}
		});
		return convertView;
	}
	
	@Override
	public void recycle(){
		mLastSelectView = null;
		mDelegate = null;
		_webVideoItem = null;
	}

	class ViewHolder{
		TextView episodeTime;
		ImageView downloadStatue;
		ProgressBar bar;
		TextView title;
		int webVideoItemId = 0;
	}
	
	 
	/**
	 * Any status other than downloading, stopped or downloaded, including null, shows the error
	 * icon.
	 */
	private void webItemDownloadStatue(Downloading.DOWNLOADSTATUS status, ImageView img) {
		if(status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
			img.setImageResource(R.drawable.btn_downloading);
		}
		else if(status == Downloading.DOWNLOADSTATUS.STOPPED) {
			img.setImageResource(R.drawable.btn_pause);
		}
		else if(status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
			img.setImageResource(R.drawable.btn_play);
		} 
		else{
			img.setImageResource(R.drawable.btn_error);
		}
	}
	
	private void selcetedItem(View convertView){
		// Switches the highlight only when the view differs from the last one and the two holders'
		// item ids differ. This avoids turning off a highlight that a recycled view now shows for
		// the same item.
		if (mLastSelectView != convertView){
			if (mLastSelectView == null || mLastSelectView.getTag() == null || convertView == null || convertView.getTag() == null || ((ViewHolder)mLastSelectView.getTag()).webVideoItemId != ((ViewHolder)convertView.getTag()).webVideoItemId){
				if (mLastSelectView != null){
					mLastSelectView.setSelectedSpecial(false);
					mLastSelectView = null;
				}
				if (convertView != null){
					// Only MRRelativeLayout cells can show the highlight. Any other view leaves
					// nothing remembered as selected.
					if (convertView instanceof MRRelativeLayout){
						MRRelativeLayout lastSelectView = (MRRelativeLayout)convertView;
						lastSelectView.setSelectedSpecial(true);
						mLastSelectView = lastSelectView;
					}
				} 
			}
		}
	}
	
	public void selectChangeItem(NonScrollableGridView gridView, int mWebVideoItemId){
		// Returns without change when the id is already the selected one, whether it was selected
		// by explicit id or from history.
		if((mCurrentWebVideoItemId > 0 && mCurrentWebVideoItemId == mWebVideoItemId) || (_webVideoItem != null && _webVideoItem.id == mWebVideoItemId)){
			return;
		}
		if(gridView != null){
			int childCount = gridView.getChildCount(); 
			// Only the grid's current children are scanned, so an item with no cell on screen is
			// not selected. On a match the history item is dropped and the id becomes the explicit
			// selection.
			for(int i=0;i<childCount;i++){ 
				View view = gridView.getChildAt(i);
				if(view != null){
					Object obj = view.getTag();
					if(obj != null && obj instanceof ViewHolder && ((ViewHolder)obj).webVideoItemId == mWebVideoItemId){
						if(view instanceof MRRelativeLayout){
							selcetedItem(view); 
							_webVideoItem = null;
							mCurrentWebVideoItemId = mWebVideoItemId;
						}
						break;
					}
				}
			}
		}
	}
	
}
