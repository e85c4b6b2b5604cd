/*
 * Shows an episode picker panel. It reads the current video intro from the shared WebVideoContext,
 * fills a strip of collections through the nav adapter and a grid of episodes through the grid
 * adapter, and shows the "no video" layout when there is nothing to list. Both adapters call back
 * into this view. Picking a collection updates the context's collection and site and loads that
 * collection's episodes in the background. Picking an episode either starts a downloaded copy in a
 * running player or has the browser activity load the episode page and close the panel. Either
 * pick sets mDateChanged, so the context's selection is pushed into WebVideoInfoActivity's episode
 * layout when this view is detached.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.activity.WebVideoInfoBrowerActivity;
import com.belnovio.android.adapter.MRWebVideoInfoGridAdapter;
import com.belnovio.android.adapter.MRWebVideoInfoNavScrollViewAdapter;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.Site;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoCollection;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoIntro;
import com.belnovio.model.WebVideoItem;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

public class WebVideoInfoEpisodeView extends LinearLayout implements MRWebVideoInfoNavScrollViewAdapter.WebVideoNavScorllViewDelegate,MRWebVideoInfoGridAdapter.MRWebVideoInfoEpisodeGridViewDelegate
{
	/**
	 * Only ever set to true, by goToWebVideoInfoBrower and changeCurrentCollection, so once a pick
	 * is made it stays set for the life of the view.
	 */
	private boolean mDateChanged;
	/**
	 * Set to null by dismissView; initDetailScrollView looks it up again and showEmptyView
	 * tolerates null.
	 */
	private NonScrollableGridView mEpisodeGridView = null;
	public WebVideoInfoEpisodeView(Context context) {
		super(context);
		initEpisodeView(context);
	}
	public WebVideoInfoEpisodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEpisodeView(context);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The shared context is copied back only after a pick in this panel changed it.
		if(mDateChanged)
		{
			WebVideoInfoActivity webVideoActivity = (WebVideoInfoActivity)WebVideoInfoActivity.getInstance();
			if(webVideoActivity!=null){
				if(webVideoActivity.mEpisodeLayout != null)
				{
					webVideoActivity.mEpisodeLayout.webVideoItemChange(WebVideoContext.shareInstance.getCurrentSite(),
							WebVideoContext.shareInstance.getCurrentCollectionId(), WebVideoContext.shareInstance.getCurrentWebVideoItemId(),
							WebVideoContext.shareInstance.getCurrentVideoItems());
				}
			}
		}
	}
	/**
	 * Created once in initWebVideoInfoNav and reused; dismissView recycles it.
	 */
	public MRWebVideoInfoNavScrollViewAdapter mNavScrollViewAdapter = null;
	private void initEpisodeView(Context context)
	{
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Attaching to this layout makes the inflated children its own, so the findViewById calls
		// right after can find them.
		mInflater.inflate(R.layout.webvideoinfo_episodelayout, this, true);
		LinearLayout closeButton = (LinearLayout)findViewById(R.id.bottomCloseButton);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the constructor's context, so the panel can close only when hosted directly
				// by a WebVideoInfoBrowerActivity.
				if(context!=null && context instanceof WebVideoInfoBrowerActivity)
					dismissView((WebVideoInfoBrowerActivity)context);
			}
		});
		mEpisodeGridView = (NonScrollableGridView)findViewById(R.id.WebVideoInfoEpisodeEpisodeLayout);
		mEpisodeGridView.mHasScrollBar = true;
		MRHorizontalScrollView navScrollView = (MRHorizontalScrollView)findViewById(R.id.WebVideoInfoEpisodeNavLayout);
		navScrollView.setVisibility(View.VISIBLE);
		// The grid is looked up before this, so that showEmptyView can hide it when the intro has
		// no collections.
		initWebVideoInfoNav();
	}
	private void initWebVideoInfoNav()
	{
		WebVideoIntro webVideo = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		if(webVideo==null || webVideo.getWebVideoCollections()==null||webVideo.getWebVideoCollections().size()==0){
			showEmptyView(true);
			return;
		}
		if(mNavScrollViewAdapter==null)
			mNavScrollViewAdapter = new MRWebVideoInfoNavScrollViewAdapter(getContext(), this);
		LinearLayout mNavScrollLayout = (LinearLayout)findViewById(R.id.WebVideoInfoEpisodeNavView);
		mNavScrollViewAdapter.initMRWebVideoInfoNavScrollView(mNavScrollLayout,webVideo.id,webVideo.getWebVideoCollections());
		ArrayList<WebVideoItem> webVideoList = webVideo.getCurrentVideoItems();
		if(webVideoList!=null && webVideoList.size()>0)
		{
			initDetailScrollView(webVideoList);
		}
		else
			showEmptyView(true);
	}
	private void initDetailScrollView(ArrayList<WebVideoItem> learnItemArray)
	{
		// Also guards the background-load path, where the result may be null or empty.
		if(learnItemArray==null || learnItemArray.size()==0){
			showEmptyView(true);
			return;
		}
		if(mEpisodeGridView==null)
			mEpisodeGridView = (NonScrollableGridView)findViewById(R.id.WebVideoInfoEpisodeEpisodeLayout);
		// Detaches the previous adapter before a new list is installed.
		if(mEpisodeGridView.getChildCount()>0)
			mEpisodeGridView.setAdapter(null);
		int currentInfoType = WebVideoContext.shareInstance.getCurrentInfoChannelType();
		// A type that isTvShow accepts gets 2 columns, type 1 gets 1 column, and any other type
		// gets 4.
		if(WebVideoCategory.isTvShow(currentInfoType))
			mEpisodeGridView.setNumColumns(2);
		else if(currentInfoType == 1)
			mEpisodeGridView.setNumColumns(1);
		else
			mEpisodeGridView.setNumColumns(4);
		// The ids are read from the shared context at this moment, so callers update the context
		// first, as the load callback does with setCurrentVideoItems.
		MRWebVideoInfoGridAdapter episodeViewAdapter = new MRWebVideoInfoGridAdapter(this,
				 WebVideoContext.shareInstance.getCurrentWebVideoId(),
				 WebVideoContext.shareInstance.getCurrentCollectionId(),
				 WebVideoContext.shareInstance.getCurrentSiteId(),
				 currentInfoType,
				 WebVideoContext.shareInstance.getCurrentWebVideoItemId(),
				 learnItemArray);
		mEpisodeGridView.setAdapter(episodeViewAdapter);
	}
	/**
	 * Grid and empty layout are shown in turn: true hides the grid and shows NoVideoLayout, false
	 * does the reverse.
	 */
	private void showEmptyView(boolean isEmpty)
	{
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
		if(mEpisodeGridView!=null)
			mEpisodeGridView.setVisibility(isEmpty?View.GONE:View.VISIBLE);
		emptyLayout.setVisibility(isEmpty?View.VISIBLE:View.GONE);
	}
	@Override
	public void goToWebVideoInfoBrower(WebVideoItem item)
	{
		if(item!=null)
		{
			mDateChanged = true;
			WebVideoInfoBrowerActivity webVideoActivity = null;
			Context context = getContext();
			if(context!=null && context instanceof WebVideoInfoBrowerActivity)
			{
				webVideoActivity = (WebVideoInfoBrowerActivity)context;
			}
			if (webVideoActivity!=null) {
				Downloading downloading = null;
				// A non-positive downloadId skips the lookup, so the item falls through to loading
				// its page.
				if(item.downloadId>0)
					downloading = Downloading.getDownloadingById(item.downloadId);
				// On this path the panel stays open, and nothing plays unless a player instance is
				// live and not finishing and the m3u8 file exists.
				if(downloading!=null && downloading.status==Downloading.DOWNLOADSTATUS.DOWNLOADED)
				{
					MReliPlayerActivity playerActivity = MReliPlayerActivity.getCurrentInstance();
					if(playerActivity!=null && !playerActivity.isFinishing())
					{
						File m3u8 = new File(Downloading.getM3u8FilePath((downloading.id)));
						if(m3u8!=null&&m3u8.exists())
						{
							PlayItem playItem = new PlayItem(downloading);
							ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
						}
					}
				}
				else
				{
					// Not downloaded, or no record was found: the browser loads the episode page
					// and then the panel closes.
					webVideoActivity.loadUrl(item.episodeTime, item.pageUrl,item.id,true);
					dismissView(webVideoActivity);
				}
			}
		}
	}
	/**
	 * Closes the pop view first, then releases both adapters and drops the grid reference.
	 */
	private void dismissView(WebVideoInfoBrowerActivity context){
		context.dismissPopView();
		if(mNavScrollViewAdapter!=null)
			mNavScrollViewAdapter.recycle();
		if(mEpisodeGridView!=null){
			// The cast holds because MRWebVideoInfoGridAdapter is the only adapter this class sets
			// on the grid.
			MRWebVideoInfoGridAdapter adapter=(MRWebVideoInfoGridAdapter)mEpisodeGridView.getAdapter();
			if(adapter!=null)
				adapter.recycle();
			mEpisodeGridView=null;
		}
	}
	@Override
	public boolean isNeedChangeCollection(WebVideoCollection collection) {
		// Returns false only when the collection matches the current one; with current id 5,
		// collection 5 gives false, and 7 or null gives true.
		return !(collection != null &&  WebVideoContext.shareInstance.getCurrentCollectionId() == collection.getCollectionId());
	}
	@Override
	public void changeCurrentCollection(WebVideoCollection collection,int siteId)
	{
		// Shows the grid before loading; the error callback switches back to the empty view.
		showEmptyView(false);
		mDateChanged = true;
		// Stays 0 when no collection is given, and that 0 is passed to getEpisodeList.
		int collectionId = 0;
		if(collection!=null)
		{
			collectionId = collection.getCollectionId();
			WebVideoContext.shareInstance.setCurrentCollection(collection);
		}
		if(mEpisodeGridView!=null && mEpisodeGridView.getChildCount()>0)
			mEpisodeGridView.setAdapter(null);
		int realSiteId = 0;
		// An explicit siteId wins, otherwise the collection's first site is used; if neither
		// applies, the site id stays 0 and the context's site is left unchanged.
		if(siteId > 0)
		{
			realSiteId = siteId;
			Site site = Site.getSite(realSiteId);
			WebVideoContext.shareInstance.setCurrentSite(site);
		}
		else if(collection!=null && collection.getWebSites()!=null && collection.getWebSites().size()>0)
		{
			Site site = (Site)collection.getWebSites().get(0);
			realSiteId = site.siteId;
			WebVideoContext.shareInstance.setCurrentSite(site);
		}
		WebVideoContext.shareInstance.getEpisodeList(WebVideoContext.shareInstance.getCurrentWebVideoId(),
				collectionId, realSiteId, new WebVideoContext.OnLoadContextListener() {
					
					@Override
					public void OnLoadSuccess(final Object result) {
						// The load reports back asynchronously, so both outcomes are moved onto
						// the UI thread before they touch views.
						Utility.runInUIThread(new Runnable() {
							
							@Override
							public void run() {
								ArrayList<WebVideoItem> array = (ArrayList<WebVideoItem>)result;
								// The list is stored in the context before the grid is built, so
								// the adapter and the sync on detach both see it; a null or empty
								// list ends in the empty view.
								WebVideoContext.shareInstance.setCurrentVideoItems(array);
								initDetailScrollView(array);
							}
						});
					}
					
					@Override
					public void OnLoadError(int errorCode, String errorMsg) {
						Utility.runInUIThread(new Runnable() {
							
							@Override
							public void run() {
								// Clears the items so old episodes are not pushed to the activity
								// on detach.
								WebVideoContext.shareInstance.setCurrentVideoItems(null);
								showEmptyView(true);
							}
						});
					}
				});
	}
}
