/*
 * Shows a list of web videos for one parent id in one of three modes: favorites
 * (Const.MYFAVORITE_PARENTID), the root (0), or a nested parent. init builds the top bar and the
 * list header, then startGetData loads entries on a worker thread and posts message 2 so that
 * endGetData fills the list and the poster strip on the handler. The handler from
 * createMessageListener dispatches by code: 80 and 81 show and close the progress bar, 82 opens an
 * item according to its type, and 83 shows a freshly downloaded icon. Network syncs report back
 * through RequestComplete and RequestError, with status 1001 for a list refresh and 1003 for
 * fetching one video before opening it.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.CallbackObject;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.BookmarkActivity;
import com.belnovio.android.activity.BookmarkEditActivity;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.SearchActivity;
import com.belnovio.android.activity.WebVideoActivity;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Bookmark.BOOKMARKTYPE;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.WebVideo;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Const;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

public class MainWebVideoView extends MainView implements AsyncRequest{
	/**
	 * The list handed to the adapter. In favorites mode the worker thread fills it directly;
	 * otherwise endGetData takes it from _webVideo.children.
	 */
	private ArrayList<WebVideo> _data;
	private ArrayList<WebVideo> _webVideos = new ArrayList<WebVideo>();
	private  int _currentParentId;
	private View _headerView;	
	private WebVideo _webVideo;
	/**
	 * Volatile because the worker thread sets it and the handler reads it in endGetData. While it
	 * is true, endGetData leaves the progress bar open for the pending 1001 sync.
	 */
	private volatile boolean _isSyncing;
	
	public MainWebVideoView(Context context, int parentId) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.mainwebvideo, this, true);	
		_currentParentId = parentId;
	}
	
	/**
	 * When the view is inflated from XML, _currentParentId stays 0 unless setParentId is called
	 * before init, so the view starts in root mode.
	 */
	public MainWebVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mainwebvideo, this, true);
	}
	
	/**
	 * Only read when init, startGetData, endGetData, refresh or favoriteBtnClicked run, so it must
	 * be set before init to change the mode.
	 */
	public void setParentId(int parentId)
	{
		_currentParentId = parentId;
	}
	
	
	@Override
	public void init() {
    	super.init();
		if(_currentParentId == Const.MYFAVORITE_PARENTID)
			topBarView.setTitle(_currentContext.getString(R.string.menu_favorite));
		else
		if(_currentParentId == 0){
			topBarView.setTitle(_currentContext.getString(R.string.menu_webvideo));
			topBarView.setRightButton(0, R.drawable.btn_collection, new View.OnClickListener() {
        		@Override
            	public void onClick(View view) {
        			Intent i = new Intent(_currentContext, BookmarkActivity.class);
                    _currentContext.startActivity(i);
            	}
            });
		}
		else{
			// For a nested parent, the right button adds or removes a WEBVIDEO bookmark keyed by
			// the parent id as a string. Its label starts from whether such a bookmark already
			// exists.
			topBarView.setTitle("");
			int id = R.string.action_removefavorite;
			Bookmark book = Bookmark.getBookmarkByUrl(String.valueOf(_currentParentId), BOOKMARKTYPE.WEBVIDEO);
			if(book == null)
				id = R.string.action_addfavorite;
			topBarView.setRightButton(id, R.drawable.button_bg, new View.OnClickListener() {
        		@Override
            	public void onClick(View view) {
        			favoriteBtnClicked((Button)view);
            	}
            });
		}
		_headerView = LayoutInflater.from(_currentContext).inflate(R.layout.webvideo_top, null);

		_headerView.findViewById(R.id.TopRefreshBtn).setOnClickListener(new View.OnClickListener() {
    		@Override
        	public void onClick(View view) {
    			refresh();
        	}
        });

		_headerView.findViewById(R.id.TopSearchBtn).setOnClickListener(new View.OnClickListener() {
    		@Override
        	public void onClick(View view) {
    			
    			Intent i = new Intent(_currentContext, SearchActivity.class);
    			
                _currentContext.startActivity(i);
        	}
        });	    
		
		ListView list = (ListView)this.findViewById(R.id.ListViewVideo);
		// The header is added here, before endGetData ever sets an adapter; older platform
		// versions reject addHeaderView after setAdapter. Because of the header, getAdapter
		// returns a HeaderViewListAdapter wrapper and row positions are shifted by one.
		list.addHeaderView(_headerView);
		
		attatchEventListener();
		startGetData();
	}
	
	@Override
	public void destory() {
		super.destory();
		// Clearing the adapter also empties the list it was given, because the adapter keeps the
		// reference rather than a copy.
		recycle();
		if(_data != null)
			_data.clear();
	}

	@Override
	protected void createMessageListener() {
		messageListener = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.what)
				{
				case 2:	
					endGetData();
					break;
				case 80:	
					// When _context is null, _currentContext is cast to WebVideoActivity; the cast
					// throws for any other activity.
					if(_context != null)
						_context.showProgressBar();
					else 
						((WebVideoActivity)_currentContext).showProgressBar();
					break;
				case 81:
					if(_context != null)
						_context.closeProgressBar();
					else 
						((WebVideoActivity)_currentContext).closeProgressBar();
					break;
				case 82:
					WebVideo video = (WebVideo)msg.obj;
					// Type 5 stores another video's id in url. It is fetched with status 1003, and
					// RequestComplete then dispatches the returned video through this same case.
					if(video.type == 5 && !Utility.stringIsEmpty(video.url)){
						int videoId = Utility.parseInt(video.url);
						SendMessage(80);
						WebVideo.sync(videoId, true, 1003, MainWebVideoView.this);
					}
					else
					if(video.type == 1){
        				Intent i = new Intent(_currentContext, WebVideoActivity.class);
        				i.putExtra("parentId", video.id);
            			_currentContext.startActivity(i);
					}
					else
					if(video.type == 2 && !Utility.stringIsEmpty(video.url)){
						if(Utility.checkNetwork()){
	        				Intent i = new Intent(_currentContext, BrowserActivity.class);
	        				i.putExtra("url", video.url);
	        				i.putExtra("videoid", video.id);
	            			_currentContext.startActivity(i);
						}
    					else
    						MRUtility.showNetworkInfo();
					}
					else
					if(video.type == 3){
						Downloading download = Downloading.getDownloadingByUrl(video.url);
						boolean hasDownload = false;
						// play the local copy if it has already been downloaded
						if(download != null && download.progress > 0){
							File file = new File(Downloading.getM3u8FilePath(download.id));
							if(file.exists()){
								hasDownload = true;
								PlayItem item = new PlayItem(download);
								ObserverManager.getInstance().notify("notify_playactivity_begin", null, item);
							}
						}
						// With no usable local m3u8 file, the URL is streamed by sending message 4
						// to MReliPlayerActivity with start position 0 and decode flag 1.
						if(!hasDownload){
							if(Utility.checkNetwork()){
								Bundle data = new Bundle();
								data.putString("file", video.url);
								data.putInt("position", 0);
								data.putInt("decode", 1);
								data.putString("parserDuration", "");
								MReliPlayerActivity.getCurrentInstance().SendMessage(4, data);
							}
							else
								MRUtility.showNetworkInfo();
						}
					}
					break;
				case 83:
					// icon downloaded: show it in the view tagged with the video id
					int videoId = msg.arg1;
					ListView list = (ListView)findViewById(R.id.ListViewVideo);
					// Tags are set with the boxed video id and matched by equals, so setTag(12) on
					// a row or poster is found by findViewWithTag(12). Only the first matching
					// view, header posters included, gets the image.
					View view = list.findViewWithTag(videoId);
					if(view != null && view instanceof ImageView){
						try{
							((ImageView)view).setImageURI(Uri.parse(WebVideo.getIconPath(videoId)));
						}catch(OutOfMemoryError ex){
							// An OutOfMemoryError while decoding is caught so that the handler
							// keeps running; the view keeps its placeholder.
							ex.printStackTrace();
						}
					}
					break;
				}
			}
		};
		
	}

	@Override
	public Dialog createDialog(int id) {
		return null;
	}

	@Override
	public void prepareDialog(int id, Dialog dialog) {}
	
	private void attatchEventListener(){
		ListView list = (ListView)this.findViewById(R.id.ListViewVideo);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Clicks on the header return null here, since the header was added without data,
				// so they are ignored.
				Object obj = adapter.getItemAtPosition(position);
				if(obj != null){
					WebVideo video = (WebVideo)obj;
					Message msg = new Message();
					msg.what = 82;
					msg.obj = video;
					SendMessage(msg);
					
					if(view != null)
					{
						ImageButton btn = (ImageButton)view.findViewById(R.id.WebVideoBtn);
						// These static callbacks let BrowserActivity and BookmarkEditActivity set
						// this row's bookmark icon later, to icon_bookmark1 and icon_bookmark2
						// respectively. Each click replaces the previous row's callbacks.
						BrowserActivity.callbackObject = new CallbackObject(btn){
							@Override
							public void CallbackMethod(Object arg) {
								if(object instanceof ImageButton)
									((ImageButton)object).setImageResource(R.drawable.icon_bookmark1);
							}};
							
							BookmarkEditActivity.callbackObject2 = new CallbackObject(btn){
								@Override
								public void CallbackMethod(Object arg) {
									if(object instanceof ImageButton)
										((ImageButton)object).setImageResource(R.drawable.icon_bookmark2);
								}};
					}
				}
			}
			
		});
	}
	
	private void startGetData() {
		// Reset so that a favorites reload or a fresh load without a sync closes the progress bar
		// in endGetData.
		_isSyncing = false;
		SendMessage(80,10L);
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				if(_currentParentId == Const.MYFAVORITE_PARENTID){
					ArrayList<Bookmark> books = Bookmark.getBookmarkByParentId(Const.MYFAVORITE_PARENTID);
					ArrayList<WebVideo> videos = new ArrayList<WebVideo>();
					if(books != null && books.size() > 0){
						for(Bookmark book:books){
							// Favorite bookmarks store a video id as their url. Entries whose url
							// parses to 0, or whose video is not found, are dropped.
							int id = Utility.parseInt(book.url);
							if(id != 0){
								WebVideo video = WebVideo.getWebVideoById(id);
								if(video != null)
									videos.add(video);
							}
						}
					}
					_data = videos;
					MainWebVideoView.this.SendMessage(2);
				}else{
					// Loads the parent entry, its children, its poster entry and the poster's
					// children before endGetData reads them.
					_webVideo = WebVideo.getWebVideoById(_currentParentId);
					if(_webVideo != null){
						_webVideo.children = WebVideo.getWebVideoByParentId(_currentParentId);
						_webVideo.poster = WebVideo.getPosterByParentId(_currentParentId);
						if(_webVideo.poster != null)
							_webVideo.poster.children = WebVideo.getWebVideoByParentId(_webVideo.poster.id);
					}
					boolean needSync = Utility.checkNetwork() && WebVideo.isNeedUpdate(_webVideo);
					// The flag is set before message 2 is posted. Otherwise endGetData could run
					// first and close the progress bar while the sync is still pending.
					if(needSync)
						_isSyncing = true;
					MainWebVideoView.this.SendMessage(2);
					
					if(needSync){
						// The sync result arrives in RequestComplete with status 1001 and, if it
						// has children, triggers endGetData again.
						WebVideo.sync(_currentParentId, 1001, MainWebVideoView.this);
					}
				}
			}
			
		});
    	thread.start();
	}
	
	private void endGetData() {
		ArrayList<WebVideo> poster = null;
		if(_webVideo != null){
			// The root keeps its menu title; only nested parents show the parent's name.
			if(_currentParentId != 0)
				this.topBarView.setTitle(_webVideo.name);
			_data = _webVideo.children;
			if(_webVideo.poster != null)
				poster = _webVideo.poster.children;
		}
		// The old adapter is released before the new one is set, which clears its icon ids and
		// list.
		recycle();
		ListView list = (ListView)this.findViewById(R.id.ListViewVideo);
		if(list != null){
			list.setAdapter(new WebVideoListAdapter(_data, _currentContext));
			HorizontalScrollView posterView = (HorizontalScrollView)_headerView.findViewById(R.id.PosterView);
			// The poster strip is rebuilt only when the poster has at least one child; otherwise
			// it keeps its current views and visibility.
			if(poster != null && poster.size() > 0){
				if(_headerView != null){
					LinearLayout posterList = (LinearLayout)posterView.findViewById(R.id.PosterListView);
					posterList.removeAllViews();
					for(final WebVideo video : poster){
						View view = LayoutInflater.from(_currentContext).inflate(R.layout.poster_item, null);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						// Each poster gets 2 pixels of margin on both sides, so neighbours sit 4
						// pixels apart.
						lp.leftMargin = 2;
						lp.rightMargin = 2;
						posterList.addView(view, lp);
						TextView text = (TextView)view.findViewById(R.id.PosterText);
						text.setText(video.name);						
						
						ImageView img = (ImageView)view.findViewById(R.id.PosterImg);
						// The tag lets message 83 find this image once WebVideoIconCallback has
						// saved the icon.
						img.setTag(video.id);
						String cached = WebVideo.getIconPath(video.id);
						// When the icon path is empty, the poster keeps the layout's default image
						// and no download starts.
						if(!Utility.stringIsEmpty(cached)){
							File file = new File(cached);
							if(file.exists())
								img.setImageURI(Uri.parse(cached));
							else{
								img.setImageResource(R.drawable.img_list_posterthumb);
								WebImageApi.downloadImage(img, video.icon, new WebVideoIconCallback(video.id));
							}
						}
						
						view.setOnClickListener(new View.OnClickListener() {
		            		@Override
		                	public void onClick(View view) {
		            			Message msg = new Message();
		    					msg.what = 82;
		    					msg.obj = video;
		    					SendMessage(msg);
		                	}
		                });
					}
					posterView.setVisibility(View.VISIBLE);
				}
			}
		}
		if(_data != null){
			if(_data.size() == 0){ 
				// An empty favorites list shows a prompt whose button switches the main view with
				// initMainView(2, null).
				if(_currentParentId == Const.MYFAVORITE_PARENTID){//empty webvideo
					LinearLayout linearLayout = (LinearLayout)findViewById(R.id.NoVideoLayout);
					TextView  noVideoButton = (TextView) findViewById(R.id.novideobutton);
					linearLayout.setVisibility(View.VISIBLE);
					noVideoButton.setOnClickListener(new View.OnClickListener() {
			             @Override
			             public void onClick(View v) {
			            	 MReliPlayerActivity.getCurrentInstance().initMainView(2,null);
			             }
			        });
				}
			}
		}
		
		// During a 1001 sync, the progress bar stays open until RequestComplete or RequestError
		// sends 81.
		if(!_isSyncing)
			SendMessage(81,10L);
	}
	
	private void recycle(){
		ListView list = (ListView)this.findViewById(R.id.ListViewVideo);
		if(list != null){
			ListAdapter adapter = list.getAdapter();
			// Because of the header view, the list returns a wrapper, so the real adapter is
			// unwrapped first.
			if(adapter != null && adapter instanceof HeaderViewListAdapter)
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			if(adapter != null && adapter instanceof WebVideoListAdapter){
				((WebVideoListAdapter)adapter).recycle();
				list.setAdapter(null);
			}
		}
	}
	
	/**
	 * Favorites reload from local bookmarks on every call. Other parents sync with status 1001
	 * only when there is a network; with no network, nothing happens.
	 */
	public void refresh(){
		if(_currentParentId == Const.MYFAVORITE_PARENTID)
			startGetData();
		else{
			if(Utility.checkNetwork()){
				SendMessage(80);
				WebVideo.sync(_currentParentId,true, 1001, this);
			}
		}
	}
	
	private void favoriteBtnClicked(Button btn) {
	    // Toggles the favorite: if no bookmark exists, one is inserted holding the video id as its
	    // url under the favorites parent; otherwise it is deleted. The button label is switched to
	    // match.
	    Bookmark book = Bookmark.getBookmarkByUrl(String.valueOf(_currentParentId), BOOKMARKTYPE.WEBVIDEO);
		if(book == null)
		{
			WebVideo video = WebVideo.getWebVideoById(_currentParentId);
			if(video != null)
			{
				book = new Bookmark();
		 		book.name = video.name;
		 		book.url = String.valueOf(video.id);
		 		book.parentId = Const.MYFAVORITE_PARENTID;
				book.type = BOOKMARKTYPE.WEBVIDEO;
				Bookmark.insert(book);
				btn.setText(R.string.action_removefavorite);
			}
		}
		else
		{
			Bookmark.deleteById(book.id);
			btn.setText(R.string.action_addfavorite);
		}
	}
	
	@Override
	public void RequestComplete(Object status, Object data) {
		// A 1001 result replaces _webVideo and rebuilds the list only when it has children.
		// Otherwise the current list stays and only the progress bar is closed.
		if((Integer)status == 1001){
			_isSyncing = false;
			
			if(data != null)
			{
				WebVideo webVideo = (WebVideo)data;
				if(webVideo.children != null && webVideo.children.size() > 0){
					_webVideo = webVideo;
					SendMessage(2);
				}
				else
					SendMessage(81);
			}
	    	else 
	    		SendMessage(81);
		}
		else
		if((Integer)status == 1003){
			SendMessage(81);
			if(data != null){
				WebVideo video = (WebVideo)data;
				Message msg = new Message();
				msg.what = 82;
				msg.obj = video;
				SendMessage(msg);
			}
		}
	}

	@Override
	public void RequestError(Object status, int code, String error) {
		// On a failed sync, the flag is cleared and the progress bar closed. Statuses other than
		// 1001 and 1003 are ignored.
		if((Integer)status == 1001) {
	    	_isSyncing = false;
			SendMessage(81);
		}
		else
		if((Integer)status == 1003)
			SendMessage(81);
	}
	
	/**
	 * Saves a downloaded icon to the video's icon path and posts message 83 with the id. The
	 * handler then updates whatever view carries that id as its tag, which matters because rows
	 * are reused after the download was started.
	 */
	public class WebVideoIconCallback implements WebImageApi.ImageCallback{
		private int _videoId;
		public WebVideoIconCallback(int videoId){
			_videoId = videoId;
		}
		
		@Override
		public void imageLoaded(ImageView imageView, byte[] imageBuffer, String imageUrl) {
			Utility.saveFile(WebVideo.getIconPath(_videoId), imageBuffer);
			MainWebVideoView.this.SendMessage(83,_videoId,0);
		}
		
	}
	
	public class WebVideoListAdapter extends BaseAdapter{
		private ArrayList<WebVideo> _videos;
		private Context _context;
		/**
		 * Ids whose icon download was already started by this adapter, so scrolling back to a row
		 * does not request the same icon again.
		 */
		private ArrayList<Integer> _iconIds;
		public WebVideoListAdapter(ArrayList<WebVideo> videos, Context context){
			_videos = videos;
			_context = context;
			_iconIds = new ArrayList<Integer>();
		}
		@Override
		public int getCount() {
			return (_videos == null) ? 0 : _videos.size();
		}

		@Override
		public Object getItem(int index) {
			// Indices at or beyond the list size give null instead of throwing.
			if(_videos != null && index < _videos.size())
				return _videos.get(index);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup paramViewGroup) {
			if(_videos == null || _videos.size() == 0)
				return null;
			final WebVideo video = _videos.get(position);
			if(view == null)
				view = LayoutInflater.from(_context).inflate(R.layout.webvideo_item, null);
			// Row backgrounds alternate by position, counted without the header: position 0 gets
			// bg_cell1, 1 gets bg_cell2, 2 gets bg_cell1 again.
			if (position % 2 == 0){
				view.setBackgroundResource(R.color.bg_cell1);
			}
			else {
				view.setBackgroundResource(R.color.bg_cell2);
			}
			
			ImageView img = (ImageView)view.findViewById(R.id.WebVideoImg);
			TextView text = (TextView)view.findViewById(R.id.WebVideoTitle);

			// Entries whose parentId is 0 show no image area; all others show the cached icon or a
			// placeholder.
			if(video.parentId == 0)
				view.findViewById(R.id.img_layout).setVisibility(View.GONE);
			else{
				view.findViewById(R.id.img_layout).setVisibility(View.VISIBLE);				
				String cached = WebVideo.getIconPath(video.id);
				
				if(!Utility.stringIsEmpty(cached)){
					File file = new File(cached);
					if(file.exists()){
						try {
							img.setImageURI(Uri.parse(cached));
						} catch (NullPointerException e) {
							System.err.println(e);
							// A duration of 0 is Toast.LENGTH_SHORT.
							Toast.makeText(_context, "Picture does not exist..", 0).show();
						} catch (OutOfMemoryError e) {
							System.err.println(e);
							Toast.makeText(_context, "bitmap size exceeds VM budget..", 0).show();
						}
					}
					else {
						img.setImageResource(R.drawable.bg_videocell_default);
						
						// request each icon only once per adapter
						if(!_iconIds.contains(video.id)){
							WebImageApi.downloadImage(img, video.icon, new WebVideoIconCallback(video.id));
							_iconIds.add(video.id);
						}
					}
				}
			}
			
			// The tag is set on every call, so a reused row carries the id of the video it now
			// shows.
			img.setTag(video.id);
			text.setText(video.name);						

			
			text = (TextView)view.findViewById(R.id.WebVideoDesc);
			text.setText(video.description);

			ImageButton btn = (ImageButton)view.findViewById(R.id.WebVideoBtn);
			// Type 1 rows get a detail button that opens the folder, the same as clicking the row.
			if(video.type == 1){
				btn.setVisibility(View.VISIBLE);
				btn.setImageResource(R.drawable.icon_listview_detail);
				btn.setOnClickListener(new View.OnClickListener() {
            		@Override
                	public void onClick(View v) {
            			Message msg = new Message();
    					msg.what = 82;
    					msg.obj = video;
    					SendMessage(msg);
                	}
                });
			}
			else if(video.type == 2){
				btn.setVisibility(View.VISIBLE);
	    		// For type 2 rows, the icon shows whether a URL bookmark for the video's url
	    		// exists. The click handler looks it up again because it may have changed since
	    		// the row was drawn.
	    		Bookmark book = Bookmark.getBookmarkByUrl(String.valueOf(video.url), BOOKMARKTYPE.URL);
				if(book == null)
				{
					btn.setImageResource(R.drawable.icon_bookmark1);
				}
				else
				{
					btn.setImageResource(R.drawable.icon_bookmark2);
				}
				btn.setOnClickListener(new View.OnClickListener() {
            		@Override
                	public void onClick(View v) {
		        		ImageButton btn = (ImageButton)v;
		        		Bookmark book = Bookmark.getBookmarkByUrl(String.valueOf(video.url), BOOKMARKTYPE.URL);
		        		if(book == null)
		        		{
		        			Intent i = new Intent(_currentContext, BookmarkEditActivity.class);
		        			i.putExtra("viewType", 33);
		        			i.putExtra("nameEditText", video.name);
		        			i.putExtra("urlEditText", video.url);
		        			// After BookmarkEditActivity saves, this callback switches the pressed
		        			// button to icon_bookmark2.
		        			BookmarkEditActivity.callbackObject = new CallbackObject(v){
								@Override
								public void CallbackMethod(Object arg) {
									if(object instanceof ImageButton)
										((ImageButton)object).setImageResource(R.drawable.icon_bookmark2);
								}};
		        			_currentContext.startActivity(i);
		        		}
		        		else
		        		{
		        			Bookmark.deleteById(book.id);
		        			btn.setImageResource(R.drawable.icon_bookmark1);
		        		}
                	}
                });
			}
			else
			{
				// Other types hide the button and drop its listener, so a reused row does not keep
				// a stale action.
				btn.setVisibility(View.INVISIBLE);
				btn.setOnClickListener(null);
			}
			
			return view;
		}
		
		public void recycle(){
			// Clearing _videos also empties the list the caller passed in, such as _data.
			WebImageApi.clearQueue();
			if(_videos != null)
				_videos.clear();
			if(_iconIds != null)
				_iconIds.clear();
		}
	}
}
