/*
 * Shows the details of one web video on two swipeable pages, episodes and cached downloads, with a
 * star in the top bar for bookmarking it. onCreate takes the video from WebVideoContext. When a
 * positive "vid" extra names a different video, it clears the context and fetches that video
 * through WebApi; with no video at all it finishes. initUI builds the pager and returns early
 * without a video, and it is posted both from onAttachedToWindow and after a successful fetch, so
 * the call that finds a video does the work. mContentType records the selected page and drives the
 * tab styling. The static mInstance exposes the live screen and is cleared in onDestroy.
 */
package com.belnovio.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRActionView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.WebvideoInfoCacheLayout;
import com.belnovio.android.view.WebvideoInfoEpisodeLayout;
import com.belnovio.model.Bookmark;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoInfoContentType;
import com.belnovio.model.WebVideoList;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;
import com.belnovio.util.Const;
import com.molivideo.android.R;

import java.util.ArrayList;

public class WebVideoInfoActivity extends MRBaseActivity implements MRActionView.MRActionViewDelegate{

	public WebVideo mWebVideo = null;
	public WebvideoInfoEpisodeLayout mEpisodeLayout = null;
	private WebvideoInfoCacheLayout mInfoCacheLayout = null;
	private ViewPager mViewPager = null;
	private Button mEpisodeButton = null;
	private Button mCacheButton = null;
	private ImageView mEpisodeImg = null;
	private ImageView mCacheImg = null;
	private int mContentType;
	private MRTopBar mTopBar = null;
	/**
	 * Set in onCreate and cleared in onDestroy; initUI also treats null as a sign that the screen
	 * is gone.
	 */
	private static WebVideoInfoActivity mInstance = null;
	public static WebVideoInfoActivity getInstance(){
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webvideoinfo_activity);

		mInstance = this;
		
		// This is 0 when the extra is missing, so vid > 0 means a specific video was asked for.
		int vid = getIntent().getIntExtra("vid", 0);
		mWebVideo = WebVideoContext.shareInstance.getCurrentWebVideo();
		// Example: the context holds video 12. With vid=15 the ids differ, so the context is
		// cleared and 15 is fetched; with vid=12 or no vid, the cached video is used and the page
		// type comes from the intent.
		if (vid > 0 && (mWebVideo == null || mWebVideo.id != vid)) {
			mWebVideo = null;
			WebVideoContext.shareInstance.setCurrentWebVideo(null);
			getWebVideo(vid);
		} else if (mWebVideo == null) {
			finish();
		} else {
			mContentType = getIntent().getIntExtra("WebVideoInfoContentType", WebVideoInfoContentType.Episode.ordinal());
		}
		
		// In the fetch case this runs before any video exists, so the title stays unset and the
		// star shows empty; RequestComplete calls it again once the video arrives.
		initTopBar();
	}
	
	private void getWebVideo(int vid) {
		MainHandler.postDelayed(new Runnable() {
			public void run() {
				showProgressBar();
			}
		}, 100);
		
		String url = Setting.getWebVideoUrlByIds(String.valueOf(vid));
		WebApi.getWebVideo(url, new AsyncRequest() {
			// Both the toast and finish are posted to MainHandler, so they run on that handler's
			// thread whatever thread reports the error.
			public void RequestError(Object sender, int code, String msg) {
				MainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(Utility.getContext(), getString(R.string.webvideoinfo_msg_error), Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
			
			public void RequestComplete(Object sender, Object result) {
				// A null result, a result of the wrong type and an empty list are all reported
				// through RequestError with code 0 and no message.
				if (result == null || !(result instanceof WebVideoList) || ((WebVideoList)result).videos.size() == 0) {
					RequestError(sender, 0, null);
					return;
				}
				WebVideoList videoList = (WebVideoList)result;
				if (videoList.videos.size() > 0) {
					// Only the first returned video is used. It is stored in the context so other
					// screens reading getCurrentWebVideo see it.
					WebVideo videoInfo = videoList.videos.get(0);
					mWebVideo = videoInfo;
					WebVideoContext.shareInstance.setCurrentWebVideo(videoInfo);
					mContentType = WebVideoInfoContentType.Episode.ordinal();
					if (MainHandler != null) {
						MainHandler.post(new Runnable() {
							public void run() {
								closeProgressBar();
								initTopBar();
								initUI();
							}
						});
					}
				}
			}
		}, 0, true);
	}
	
	@Override
	public void onAttachedToWindow() {  
        super.onAttachedToWindow();
        // Posting defers initUI past the current message; if the fetch has not finished, initUI
        // returns at once and RequestComplete builds the UI later.
        MainHandler.post(new Runnable(){
        	public void run(){
        		initUI();
        	}
        });
    }
	
	private void initUI() {
		// A runnable posted before onDestroy finds mInstance null and does nothing.
		if (mInstance == null || mWebVideo == null) return;
		
		mEpisodeButton = (Button)findViewById(R.id.WebVideoInfoEpisodeTab);
		mCacheButton = (Button)findViewById(R.id.WebVideoInfoCacheVideoTab);
		mEpisodeImg = (ImageView)findViewById(R.id.WebVideoInfoEpisodeImg);
		mCacheImg = (ImageView)findViewById(R.id.WebVideoInfoCacheVideoImg);
		mEpisodeButton.setOnClickListener(new WebVideoInfoButtonClick());
		mCacheButton.setOnClickListener(new WebVideoInfoButtonClick());
		
		mViewPager = (ViewPager)findViewById(R.id.guidePages);
        ArrayList<View> pageView = new ArrayList<View>();
        mEpisodeLayout = new WebvideoInfoEpisodeLayout(mInstance);
        mInfoCacheLayout = new WebvideoInfoCacheLayout(mInstance);
        pageView.add(mEpisodeLayout);
        pageView.add(mInfoCacheLayout);
        mViewPager.setAdapter(new WebVideoInfoPageAdapter(pageView));
        mViewPager.setOnPageChangeListener(new WebVideoInfoPageChangeListener());
        
        // Page 0 is already current on a new pager, so tabs are styled here directly; for
        // CacheList, styling page 1 is left to the page-change listener.
        if (mContentType == WebVideoInfoContentType.Episode.ordinal()) {
        	mViewPager.setCurrentItem(0);
        	updateTabState(0);
        } 
        else if (mContentType == WebVideoInfoContentType.CacheList.ordinal()) {
        	mViewPager.setCurrentItem(1);
        } 
        
        // Each page is filled after a 20 ms delay, and the fields are checked again because
        // onDestroy may have nulled them in the meantime.
        mEpisodeLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mEpisodeLayout == null || mWebVideo == null) return;
				mEpisodeLayout.initView(mWebVideo);
			}
		}, 20);
        mInfoCacheLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mInfoCacheLayout == null || mWebVideo == null) return;
				mInfoCacheLayout.initCacheWebVideoInfo(mWebVideo.id);
			}
		}, 20);
	}

	private void attentionButtonClick(ImageButton btn) {
		if (btn == null || mWebVideo == null) return;
		// The button's tag holds the drawable id it shows and serves as its state: the empty star
		// adds a bookmark and stores the video, the full star asks for confirmation before
		// removal.
		if (Utility.parseInt(btn.getTag()) == R.drawable.icon_nostar_details) {
			btn.setImageResource(R.drawable.icon_star_details);
			
			Bookmark bookmark = new Bookmark();
			bookmark.name = mWebVideo.name;
			bookmark.url = String.valueOf(mWebVideo.id);
			// The video id, kept as a string in url, is what initTopBar and clickButtonWithTitle
			// later use to find this bookmark.
			bookmark.parentId = Const.MYFAVORITE_PARENTID;
			bookmark.type = Bookmark.BOOKMARKTYPE.WEBVIDEO;
			Bookmark.insert(bookmark);
			WebVideo.insert(mWebVideo);

			btn.setTag(R.drawable.icon_star_details);
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if (instance != null)
				instance.SendMessage(27);
		} else if (Utility.parseInt(btn.getTag()) == R.drawable.icon_star_details) {
			ArrayList<Integer> array = new ArrayList<Integer>();
			array.add(R.string.action_removefavorite);
			array.add(R.string.back);
			MRActionView action = new MRActionView(this, this, getString(R.string.webvideoinfo_removefavorite),array);
			// Passing the button along lets clickButtonWithTitle reset its icon and tag when
			// removal is confirmed.
			action.setAssociatedObject(btn);
			action.show();
		}
	}
	
	public void initTopBar() {
		// The bar and its listeners are made only once; later calls just refresh the title and the
		// star.
		if (mTopBar == null) {
			mTopBar = MRTopBar.createMRTopBar(this, R.layout.topbarview_webvideoinfo);
			getSupportActionBar().setCustomView(mTopBar);	
			final ImageButton rightButton = (ImageButton)mTopBar.rightView;
			mTopBar.setLeftButtonOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			mTopBar.setRightButtonOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					attentionButtonClick(rightButton);
				}
			});
		}
		if (mTopBar != null) {
			final ImageButton rightButton = (ImageButton)mTopBar.rightView;
			if (rightButton != null) {	
				Bookmark book = null;
				if (mWebVideo != null) {			
					if (!Utility.stringIsEmpty(mWebVideo.name))
						mTopBar.setTitle(mWebVideo.name);
					book = Bookmark.getBookmarkByUrl(String.valueOf(mWebVideo.id),Bookmark.BOOKMARKTYPE.WEBVIDEO);
				}				
				// The star is set from the bookmark store rather than from the old tag, so it
				// matches what is saved.
				if (book != null) {
					rightButton.setTag(R.drawable.icon_star_details);
					rightButton.setImageResource(R.drawable.icon_star_details);
				} else {
					rightButton.setTag(R.drawable.icon_nostar_details);
					rightButton.setImageResource(R.drawable.icon_nostar_details);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing fields and the static instance makes the null checks in pending runnables give
		// up after destruction.
		mWebVideo = null;
		mInstance = null;
		if (mEpisodeLayout != null)
			mEpisodeLayout.dismissView();
		mEpisodeLayout = null;
		
		mInfoCacheLayout = null;
		
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = null;
		
		mEpisodeButton = null;
		mCacheButton = null;
		mEpisodeImg = null;
		mCacheImg = null;
		mTopBar = null;
		super.onDestroy();
	}
	
	class WebVideoInfoPageAdapter extends PagerAdapter {

		private ArrayList<View> _pageView = null;
		public WebVideoInfoPageAdapter(ArrayList<View> pageView){
			_pageView = pageView;
		}
		
		@Override
		public int getCount() {
			return _pageView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, as instantiateItem returns, so an identity
			// check is enough.
			return view == object;
		}
		
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(_pageView.get(position));
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(_pageView.get(position));
            return _pageView.get(position);
        }

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) { }

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) { }

		@Override
		public void finishUpdate(View container) { }
		
	}
	
	class WebVideoInfoPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) { }

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }

		@Override
		public void onPageSelected(int position) {
			// There are two pages, so any position other than 0 counts as the cache list.
			if (position == 0) {
				mContentType = WebVideoInfoContentType.Episode.ordinal();
			}
			else{
				mContentType = WebVideoInfoContentType.CacheList.ordinal();
			}
			updateTabState(position);
		}		
	}
	
	public void refreshDownloadListView() {
		if (MainHandler != null) {
			// Both layouts are checked for null because this can run before initUI has built them
			// or after onDestroy has cleared them.
			MainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mInfoCacheLayout != null)
						mInfoCacheLayout.refreshDownloadListView();
					if (mEpisodeLayout != null)
						mEpisodeLayout.changeDownloadStatus();
				}
			});
		}
	}
	
	@Override
	public void clickButtonWithTitle(int titleId,Object AssociatedObject) {
		switch (titleId) {
			case R.string.action_removefavorite:
				if (AssociatedObject != null && AssociatedObject instanceof ImageButton) {
					ImageButton btn = (ImageButton)AssociatedObject;
					btn.setImageResource(R.drawable.icon_nostar_details);
					btn.setTag(R.drawable.icon_nostar_details);					
				}

				// The bookmark is found by the video id; checkWebVideo gets the same id, parsed
				// back from the bookmark's url.
				Bookmark book = Bookmark.getBookmarkByUrl(String.valueOf(mWebVideo.id),Bookmark.BOOKMARKTYPE.WEBVIDEO);
				if(book != null) {
					Bookmark.deleteById(book.id);
					WebVideo.checkWebVideo(Utility.parseInt(book.url));
				}
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if (instance != null)
					instance.SendMessage(27);
				break;
		}
		
	}
	
	private void updateTabState(int index) {
		if (mEpisodeButton != null) {
			// Example with index 1: the episode tab takes the select colour and its image is
			// hidden, while the cache tab turns black and shows its image.
			mEpisodeButton.setTextColor((index == 0 ? Color.BLACK : getResources().getColor(R.color.webvideoinfo_tabselectcolor)));
		}
		if (mCacheButton != null) {
			mCacheButton.setTextColor((index != 0 ? Color.BLACK : getResources().getColor(R.color.webvideoinfo_tabselectcolor)));
		}
		if (mEpisodeImg != null) {
			mEpisodeImg.setVisibility((index == 0 ? View.VISIBLE : View.GONE));
		}
		if (mCacheImg != null) {
			mCacheImg.setVisibility((index != 0 ? View.VISIBLE : View.GONE));
		}
	}
	
	class WebVideoInfoButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.WebVideoInfoEpisodeTab: {
				// Tapping the tab already shown does nothing; otherwise the page change reaches
				// onPageSelected, which updates mContentType and the tabs.
				if (mContentType != WebVideoInfoContentType.Episode.ordinal())
					mViewPager.setCurrentItem(0);
				break;
			}
			case R.id.WebVideoInfoCacheVideoTab: {
				if (mContentType != WebVideoInfoContentType.CacheList.ordinal())
					mViewPager.setCurrentItem(1);
				break;
			}
			default:
				break;
			}
		}
		
	}
}
