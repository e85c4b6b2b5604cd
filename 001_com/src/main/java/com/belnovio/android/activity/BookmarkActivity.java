/*
 * Lists bookmarks, browsing history and favourites in a ListView, one folder level per activity
 * instance. The intent extras pick the mode and the folder. refresh() loads the matching list from
 * Bookmark and posts it to MessageListener, which builds a fresh BookmarkListAdapter; refresh()
 * then rebuilds the top bar buttons for the current mode and edit state. Tapping a row opens a
 * child folder as a new BookmarkActivity, a URL in BrowserActivity, or a web video. In edit mode a
 * tap opens BookmarkEditActivity instead, after storing a callback that refreshes this list. At
 * the root of the bookmark list, two fixed rows (history and favourites) come before the data
 * rows.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.CallbackObject;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.TopBarView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Bookmark.BOOKMARKTYPE;
import com.belnovio.model.WebVideo;
import com.belnovio.util.Const;
import com.molivideo.android.R;

import java.util.ArrayList;

public class BookmarkActivity extends Activity{

	/**
	 * Sole message code handled by MessageListener; the message carries the list to show in
	 * msg.obj.
	 */
	public static final int MESSAGE_SHOWBOOKMARKS = 10;
	
	/**
	 * View modes read from the "viewType" extra. The two edit values are only passed on to
	 * BookmarkEditActivity, to say whether a folder or a single bookmark is being edited.
	 */
	public static final int VIEWTYPE_BOOKMARKLIST = 0;
	public static final int VIEWTYPE_HISTORYLIST = 1;
	public static final int VIEWTYPE_MYFAVORITE = 2;
	public static final int VIEWTYPE_FOLDEREDIT = 32;
	public static final int VIEWTYPE_BOOKMARKEDIT = 33;
	
	public static final int EDITBUTTON_EDIT = 20;
	public static final int EDITBUTTON_DONE = 21;
	public static final int EDITBUTTON_ADD = 22;
	public static final int EDITBUTTON_BACKTOEDIT = 23;
	
	/**
	 * Current mode; it stays the bookmark list when the intent has no extras.
	 */
	public int _viewType = VIEWTYPE_BOOKMARKLIST;
	/**
	 * True while the list is in edit mode: rows show a delete button, and taps open the editor
	 * instead of the item.
	 */
	public boolean _editable = false;
	/**
	 * Id of the folder being shown; 0 means the top level, which is the only place the history and
	 * favourites rows appear.
	 */
	public int _bookmarkId = 0;
	public TopBarView topbarview;
	public ListView _bookmarkListview;
	
	/**
	 * Rows last loaded by refresh(); whether it is null decides if the clear-history button is
	 * hidden.
	 */
	public ArrayList<Bookmark> _bookmarksArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.bookmark_activity_main);
	    Utility.addContext(this);
	    // Bundle.getInt reads missing keys as 0, so a bundle holding only one of the two extras
	    // leaves the other at the root folder or at bookmark-list mode.
	    Bundle bundle = this.getIntent().getExtras();
	    if(bundle != null && bundle.size() > 0)
	    {
	    	this._bookmarkId = bundle.getInt("bookmarkId");
	    	this._viewType = bundle.getInt("viewType");
	    }
		// Must run after the extras are read, since refresh() uses _viewType and _bookmarkId.
		initview();
	}
	
	public void initview()
	{
		topbarview = (TopBarView)findViewById(R.id.TopBarView);
		_bookmarkListview = (ListView)findViewById(R.id.bookmark_listview);
		// The list view is looked up before refresh(), which skips posting the data when the list
		// view is null.
		this.refresh();
		attachListviewEventLisntener();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		// Paired with Utility.addContext in onCreate.
		Utility.removeContext(this);
		super.onDestroy();
	}

	
	/**
	 * Rebuilds the title and both top bar buttons from the current mode, folder and edit flag. It
	 * is called at the end of every refresh(), so toggling edit mode only needs to flip _editable
	 * and refresh.
	 */
	public void showTopBar()
	{
		if(_bookmarkId == 0)
		{
			if(_viewType == VIEWTYPE_MYFAVORITE)
			{
				topbarview.setTitle(this.getString(R.string.bk_favourite));
			}
			else if(_viewType == VIEWTYPE_HISTORYLIST)
			{
				topbarview.setTitle(this.getString(R.string.bk_history));
			}
			else{
				topbarview.setTitle(this.getString(R.string.bookmark));
			}
		}
		else
		{
			// Inside a folder, the title is that folder's name. History folders are looked up in
			// the history store; bookmark and favourite folders are looked up in the bookmark
			// store. If the lookup finds nothing, the previous title stays.
			Bookmark parent = null;
			if(_viewType == VIEWTYPE_BOOKMARKLIST || _viewType == VIEWTYPE_MYFAVORITE)
			{
				parent = Bookmark.getBookmarkById(_bookmarkId);
			}
			else{
				parent = Bookmark.getHistoryById(_bookmarkId);
			}
			if(parent != null)
			{
				topbarview.setTitle(parent.name);
			}
		}
		
		// Edit mode: Finish leaves edit mode, and the left button creates a new folder under the
		// current one.
		if(_viewType == VIEWTYPE_BOOKMARKLIST && _editable)
		{
			topbarview.setRightButton(R.string.bk_finish, R.drawable.bg_btn, new OnClickListener(){
				public void onClick(View view){
					_editable = false;
					refresh();
				}
			});
			
			topbarview.setLeftButton(R.string.bk_add_folder, R.drawable.button_bg, new OnClickListener(){
				public void onClick(View view){
					Intent intent = new Intent(BookmarkActivity.this, BookmarkEditActivity.class);
					intent.putExtra("viewType", VIEWTYPE_FOLDEREDIT);
					intent.putExtra("parentBookmarkId", _bookmarkId);
					
					// The callback is stored before the edit screen starts, so it is in place when
					// that screen runs; it refreshes this list when its object is a
					// BookmarkActivity.
					BookmarkEditActivity.callbackObject = new CallbackObject(BookmarkActivity.this){
        				public void CallbackMethod(Object data)
        				{
        					if(object instanceof BookmarkActivity)
        					{
        						BookmarkActivity bactivity = (BookmarkActivity)object;
        						bactivity.refresh();	
        					}
        				}
					};
					
					BookmarkActivity.this.startActivity(intent);
				}
			});
		}
		else if(_viewType == VIEWTYPE_BOOKMARKLIST && !_editable)
		{
			topbarview.setRightButton(R.string.bk_edit, R.drawable.bg_btn, new OnClickListener(){
				public void onClick(View view){
					_editable = true;
					refresh();
				}
			});
			
			// Inside a folder, the back button is labelled with the current folder's name; at the
			// top level it uses the plain back string.
			Bookmark parent = null;
			if(_bookmarkId != 0)
			{
				parent = Bookmark.getBookmarkById(_bookmarkId);
			}
			if(parent != null)
			{
				topbarview.setLeftButton(0, R.drawable.bg_btn, new OnClickListener(){
					public void onClick(View view){
						BookmarkActivity.this.finish();
					}
				});
				topbarview.setLeftButtonText(parent.name);
			}
			else{
				topbarview.setLeftButton(R.string.back, R.drawable.bg_btn, new OnClickListener(){
					public void onClick(View view){
						BookmarkActivity.this.finish();
					}
				});
			}
		}
		else if( _viewType == VIEWTYPE_HISTORYLIST )
		{
			topbarview.setRightButton(R.string.bk_clearHistory, R.drawable.button_bg, new OnClickListener(){
				public void onClick(View view){
					showDialog();
				}
			});
			// The clear-history button is shown whenever the loaded list is non-null, even if that
			// list is empty.
			if(_bookmarksArray != null)
			{
				topbarview.setRightButtonHidden(false);
			}
			else{
				topbarview.setRightButtonHidden(true);
			}
			topbarview.setLeftButton(R.string.back, R.drawable.bg_btn, new OnClickListener(){
				public void onClick(View view){
					BookmarkActivity.this.finish();
				}
			});
		}
		else
		{
			// Favourites mode gets only a back button, labelled with the bookmark string.
			topbarview.setLeftButton(R.string.bookmark, R.drawable.bg_btn, new OnClickListener(){
				public void onClick(View view){
					BookmarkActivity.this.finish();
				}
			});
		}
	}
	
	/**
	 * Asks before clearing all history. On confirm, refresh() reloads the list and rebuilds the
	 * top bar, which hides the clear button if the reload yields null.
	 */
	public void showDialog(){
		Dialog dialog = new MyDialog(BookmarkActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.bk_clearHistory)
		.setMessage(R.string.bk_clearHistory_msg)
		.setPositiveButton(R.string.setting_clear, new OnClickListener(){
			public void onClick(View view){
				Bookmark.clearHistory();
				_bookmarksArray = null;
				refresh();
			}
		})
		.setNegativeButton(R.string.setting_cancel, new OnClickListener(){
			public void onClick(View view){}
		}).create(null);
		
		dialog.show();
	}
	
	public void attachListviewEventLisntener()
	{
		// Rows 0 and 1 are the fixed rows only at the root of the bookmark list. Everywhere else,
		// every position is a data row, identified by the bookmark id that getView stored as the
		// view's tag.
		_bookmarkListview.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if((position == 0 || position == 1 ) 
						&& (_bookmarkId == 0 && VIEWTYPE_BOOKMARKLIST == _viewType) )
				{
					Intent intent = new Intent(BookmarkActivity.this, BookmarkActivity.class);
					// Position 0 is history and position 1 is favourites, matching the order in
					// which getView draws them.
					intent.putExtra("viewType", position == 0 ? VIEWTYPE_HISTORYLIST : VIEWTYPE_MYFAVORITE);
					intent.putExtra("bookmarkId", 0);
					BookmarkActivity.this.startActivity(intent);
				}else
				{
					// A view without a tag yields id 0, which is then looked up like any other id.
					int tag = 0;
					if(view.getTag() != null)
					{
						tag = (Integer)view.getTag();
					}
					Bookmark bookmark = null;
					// The id is resolved in the same store the list was loaded from.
					if(_viewType == VIEWTYPE_BOOKMARKLIST || _viewType == VIEWTYPE_MYFAVORITE)
					{
						bookmark = Bookmark.getBookmarkById(tag);
					}
					else{
						bookmark = Bookmark.getHistoryById(tag);
					}
					if(bookmark != null)
					{
						if(_editable)
						{
							Intent intent = new Intent(BookmarkActivity.this, BookmarkEditActivity.class);
							// The editor gets the item's own parent rather than this screen's
							// folder, along with the item's id and whether it is a folder.
							intent.putExtra("parentBookmarkId", bookmark.parentId);
							intent.putExtra("bookmarkId", bookmark.id);
							if(bookmark.type == BOOKMARKTYPE.FOLDER)
							{
								intent.putExtra("viewType", VIEWTYPE_FOLDEREDIT);
							}
							else
							{
								intent.putExtra("viewType", VIEWTYPE_BOOKMARKEDIT);
							}
							BookmarkEditActivity.callbackObject = new CallbackObject(BookmarkActivity.this){
		        				public void CallbackMethod(Object data)
		        				{
		        					if(object instanceof BookmarkActivity)
		        					{
		        						BookmarkActivity bactivity = (BookmarkActivity)object;
		        						bactivity.refresh();	
		        					}
		        				}
							};
							BookmarkActivity.this.startActivity(intent);
						}
						else
						{
							if(bookmark.type == BOOKMARKTYPE.FOLDER)
							{
								Intent intent = new Intent(BookmarkActivity.this, BookmarkActivity.class);
								// A folder opens a new instance in the same mode, so folders
								// inside history stay in history mode.
								intent.putExtra("viewType", BookmarkActivity.this._viewType);
								intent.putExtra("bookmarkId", bookmark.id);
								BookmarkActivity.this.startActivity(intent);
							}else if(bookmark.type == BOOKMARKTYPE.URL){
								Intent intent = new Intent(BookmarkActivity.this, BrowserActivity.class);
								intent.putExtra("url", bookmark.url);
								intent.putExtra("name", bookmark.name);
								BookmarkActivity.this.startActivity(intent);
							}else if(bookmark.type == BOOKMARKTYPE.WEBVIDEO){
								// For web video bookmarks, the url field holds the numeric
								// WebVideo id. Only videos of type 1 open a screen; other types do
								// nothing.
								WebVideo webVideo = WebVideo.getWebVideoById(Integer.parseInt(bookmark.url));
								if(webVideo != null)
								{
									if(webVideo.type == 1)
									{
										Intent intent = new Intent(BookmarkActivity.this, WebVideoActivity.class);
										intent.putExtra("parentId", webVideo.id);
										BookmarkActivity.this.startActivity(intent);
									}
								}
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reloads the rows for the current mode and folder, hands them to MessageListener, then
	 * redraws the top bar. In favourites mode, a folder id of 0 is replaced by
	 * Const.MYFAVORITE_PARENTID, so the top favourites level reads its own fixed parent rather
	 * than the bookmark root.
	 */
	public void refresh()
	{
		if(_viewType == VIEWTYPE_BOOKMARKLIST)
		{
			_bookmarksArray = Bookmark.getBookmarkByParentId(_bookmarkId);
		}else if(_viewType == VIEWTYPE_HISTORYLIST)
		{
			_bookmarksArray = Bookmark.getHistoryByParentId(_bookmarkId);
		}else if(_viewType == VIEWTYPE_MYFAVORITE){
			// favorites are stored under the fixed parent id -10
			_bookmarksArray = Bookmark.getBookmarkByParentId(_bookmarkId == 0 ? Const.MYFAVORITE_PARENTID : _bookmarkId);
		}
		
		// The list is handed over as a message rather than set directly here, so the adapter is
		// replaced when the handler runs on its looper, after refresh() has returned.
		if(_bookmarkListview != null){
			Message msg = new Message();
			msg.what = MESSAGE_SHOWBOOKMARKS;
			msg.obj = _bookmarksArray;
			MessageListener.sendMessage(msg);
		}

		showTopBar();
	}
	
	/**
	 * Builds a new adapter for each list it receives instead of updating the old one, so every
	 * refresh fully replaces the rows.
	 */
	public Handler MessageListener = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MESSAGE_SHOWBOOKMARKS:
				if(_bookmarkListview != null)
				{
					ArrayList<Bookmark> bookmarkArrayList = (ArrayList<Bookmark>)msg.obj;
					BookmarkListAdapter historyAdapter = new BookmarkListAdapter(bookmarkArrayList);
					_bookmarkListview.setAdapter(historyAdapter);
				}
				break;
			}
		}
	};
	
	/**
	 * Draws rows from the list it was given, but reads the activity's mode, folder and edit flag
	 * afresh on each call.
	 */
	public class BookmarkListAdapter extends BaseAdapter
    {
        public ArrayList<Bookmark> bookmarkArrayList;
        
        public BookmarkListAdapter( ArrayList<Bookmark> markList)
        {
        	bookmarkArrayList = markList;
        }
        
        /**
         * Counts from this adapter's own list. At the root, 3
         * bookmarks give 2 + 3 = 5 rows; a null or empty array gives 2 rows.
         */
        public int getCount() {
        	int itemCount = 0;
        	if(_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0)
        	{
        		itemCount = 2;//For Favorite and history;
        	}
        	
        	if(bookmarkArrayList != null && bookmarkArrayList.size() > 0)
        	{
        		itemCount += bookmarkArrayList.size();
        	}
            return itemCount;
        }
        
        public Bookmark getItem(int position) {
            if(bookmarkArrayList == null || bookmarkArrayList.size() == 0)
            {
            	return null;
            }
            return bookmarkArrayList.get(position);
        }
        
        public long getItemId(int position)
        {
            return position;
        }
    	
        /**
         * Row views are recycled, so each call resets the delete button's visibility and the
         * detail arrow before branching. The two fixed rows disable the delete button and blank
         * its background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(convertView == null)
        	{
	        	convertView = LayoutInflater.from(BookmarkActivity.this).inflate(R.layout.bookmark_item, null);
        	}
	        	
        	Button delete_btn = (Button)convertView.findViewById(R.id.bookmark_checkbox);
        	ImageView bookmark_detail = (ImageView)convertView.findViewById(R.id.bookmark_detail);
        	
        	ImageView markType_image = (ImageView)convertView.findViewById(R.id.bookmark_image);
        	TextView mark_name = (TextView)convertView.findViewById(R.id.bookmark_name);
        	
        	if(_editable)
        	{
        		delete_btn.setVisibility(View.VISIBLE);
        	}
        	else{
        		delete_btn.setVisibility(View.GONE);
        	}
        	
        	bookmark_detail.setVisibility(View.VISIBLE);
        	if(_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0 && position == 0)
        	{
        		//history
        		if(_editable)
	        	{
        			delete_btn.setEnabled(false);
        			delete_btn.setBackgroundResource(0);
	        	}
        		
        		markType_image.setImageResource(R.drawable.icon_4result_history);
	        	mark_name.setText(R.string.bk_history);
        	}
        	else if(_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0 && position == 1)
        	{

	        	if(_editable)
	        	{
	        		delete_btn.setEnabled(false);
	        		delete_btn.setBackgroundResource(0);
	        	}
        		//Favorite
        		markType_image.setImageResource(R.drawable.icon_4result_myfavorite);
	        	mark_name.setText(R.string.bk_favourite);
        	}
        	else{
        		
        		if(_editable)
	        	{
        			delete_btn.setEnabled(true);
        			delete_btn.setBackgroundResource(R.drawable.download_clear);
	        	}
        		
        		// At the root, the two fixed rows shift the data: for example, position 4 reads
        		// bookmarkArrayList.get(2).
        		int dataIndex = position;
        		if(_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0)
        		{
        			dataIndex = dataIndex - 2;//2 for Favorite and history;
        		}
        		
        		final Bookmark bookmark = bookmarkArrayList.get(dataIndex);
        		// Only folders keep the detail arrow, since tapping a folder opens another list.
        		if(bookmark.type == BOOKMARKTYPE.FOLDER)
        		{
        			markType_image.setImageResource(R.drawable.icon_4result_folder);
        			mark_name.setText(bookmark.name);
        		}
        		else{
        			markType_image.setImageResource(R.drawable.icon_4result_bookmark);
        			mark_name.setText(bookmark.name);
        			bookmark_detail.setVisibility(View.GONE);
        		}
        		// The item click listener reads this id tag to find the bookmark.
        		convertView.setTag(bookmark.id);
        		delete_btn.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						showDialog(bookmark);
					}	
        		});
        	}
        	return convertView;
        }
        
        /**
         * Asks before deleting one bookmark. On confirm it deletes by id and calls the activity's
         * refresh(), which builds a new adapter.
         */
        public void showDialog(final Bookmark bookmark){
    		Dialog dialog = new MyDialog(BookmarkActivity.this)
    		.setIcon(R.drawable.dialog_info)
    		.setTitle(R.string.nowifi_tixing)
    		.setMessage(R.string.bk_delete_oneMark)
    		.setPositiveButton(R.string.popup_delete, new OnClickListener(){
    			public void onClick(View view){
    				Bookmark.deleteById(bookmark.id);
    				refresh();
    			}
    		})
    		.setNegativeButton(R.string.setting_cancel, new OnClickListener(){
    			public void onClick(View view){}
    		}).create(null);
    		
    		dialog.show();
    	}
        
    }
	
}
