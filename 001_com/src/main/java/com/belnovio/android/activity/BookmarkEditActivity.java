/*
 * Edits or creates either a bookmark or a bookmark folder, depending on the viewType extra, and
 * lets the user pick its parent folder from a list. onCreate reads the ids and starting texts from
 * the intent. refresh then flattens the folder tree with getBookmarkTree, finds the row that holds
 * the current parent, and posts the list to the MessageListener handler, which installs a
 * BookmarkEditListAdapter. Row 0 stands for the root and each later row for one folder; each row's
 * tag holds the parent id that saveBookmark writes. showTopbar rebuilds the title and buttons
 * after every text change, and the save button runs saveBookmark, the static callbacks and finish
 * in that order.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.CallbackObject;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.TopBarView;
import com.belnovio.model.Bookmark;
import com.molivideo.android.R;

import java.util.ArrayList;

public class BookmarkEditActivity extends  Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no edit screen
	 * is alive; the listeners use it to reach the input method service.
	 */
	public static BookmarkEditActivity _instance = null;
	public ListView _bookmarkEditListview = null;
	public EditText _bookmarkNameText = null, _bookmarkUrlText = null;
	/**
	 * Folders in depth-first order; index i is shown at list row i + 1 because row 0 is the root.
	 */
	public ArrayList<Bookmark> _bookmarkFolderArray = null;
	public TopBarView topbarview;
	/**
	 * _selectedBookmarkRow is a list row, not an index into _bookmarkFolderArray; a _bookmarkId of
	 * 0 means a new item is being created, and a _parentBookmarkId of 0 means the root.
	 */
	public int _selectedBookmarkRow = 0, _bookmarkId = 0, _parentBookmarkId = 0, _viewType = 0, _file_depth = 0;
	public final static int MESSAGE_SHOWBOOKMARKEDIT = 10;
	/**
	 * Both are invoked with null after a save, just before the screen finishes; callbackObject2 is
	 * called only when saving a bookmark, not a folder.
	 */
	public static CallbackObject callbackObject = null, callbackObject2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmark_activity_edit);
		_instance = this;
		Utility.addContext(this);
		topbarview = (TopBarView)findViewById(R.id.TopBarView);
		_bookmarkEditListview = (ListView)findViewById(R.id.bookmark_edit_listview);
		_bookmarkNameText = (EditText)findViewById(R.id.bookmark_editNameText);
		_bookmarkUrlText = (EditText)findViewById(R.id.bookmark_editUrlText);
		// Bundle.getInt returns 0 for an absent key, so missing ids fall back to the root parent
		// and to creating a new item.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			_parentBookmarkId = Integer.valueOf(bundle.getInt("parentBookmarkId")) != null ? 
					bundle.getInt("parentBookmarkId") : 0;
			_bookmarkId = Integer.valueOf(bundle.getInt("bookmarkId")) != null ? bundle.getInt("bookmarkId") : 0;
			_viewType = Integer.valueOf(bundle.getInt("viewType")) != null ? bundle.getInt("viewType") : 0;
			_bookmarkNameText.setText(bundle.getString("nameEditText") != null ? bundle.getString("nameEditText") : "");
			_bookmarkUrlText.setText(bundle.getString("urlEditText") != null ? bundle.getString("urlEditText") : "");
		}
		initview();
	}
	
	public void initview(){
		refresh();
		attachListviewEventLisntener();
	}

	public static BookmarkEditActivity getInstance(){
		return _instance;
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
		Utility.removeContext(this);
		_instance = null;
		super.onDestroy();
	}

	/**
	 * Rebuilds the folder list from storage, fills the name and URL fields for an existing item,
	 * and hides the URL field for folders and for bookmarks that are not URL type.
	 */
	public void refresh() {
		// 32: folder, 33: bookmark
		if(_viewType == 32){
			_bookmarkFolderArray = new ArrayList<Bookmark>();
			getBookmarkTree(0, _bookmarkFolderArray, 0);
			if(_bookmarkId != 0){
				Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
				_bookmarkNameText.setText(bookmark.name);
			}
			_bookmarkUrlText.setVisibility(View.GONE);
		} else if(_viewType == 33){
			_bookmarkFolderArray = new ArrayList<Bookmark>();
			getBookmarkTree(0, _bookmarkFolderArray, 0);
			if(_bookmarkId != 0){
				Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
				if(bookmark != null) {
					_bookmarkNameText.setText(bookmark.name);
					if(bookmark.type == Bookmark.BOOKMARKTYPE.URL){
						_bookmarkUrlText.setText(bookmark.url);
					} else {
						_bookmarkUrlText.setVisibility(View.GONE);
					}
				}
			}
		}
		// Finds the row of the current parent. With folders [id 5, id 9] and parent 9, the match
		// is at index 1, so row 2 is checked; a parent of 0, or one not in the list, leaves row 0,
		// the root.
		_selectedBookmarkRow = 0;
		if(_bookmarkFolderArray != null){
			for(int i = 0; i < _bookmarkFolderArray.size(); i++){
				if(_bookmarkFolderArray.get(i).id == _parentBookmarkId){
					_selectedBookmarkRow = i + 1;
					break;
				}
			}
		}
		if(_bookmarkEditListview != null){
			// The adapter is installed through the handler rather than directly, so it is set only
			// when the main looper handles the message, after the current call returns.
			Message msg = new Message();
	        msg.what = MESSAGE_SHOWBOOKMARKEDIT;
	        msg.obj = _bookmarkFolderArray;
	        MessageListener.sendMessage(msg);
		}
		showTopbar();
	}
	
	/**
	 * Created while the activity is built, so its messages run on the main thread's looper.
	 */
	public Handler MessageListener = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_SHOWBOOKMARKEDIT:
				if(_bookmarkEditListview != null){
					ArrayList<Bookmark> bookmarkEditArrayList = (ArrayList<Bookmark>) message.obj;
					_bookmarkEditListview.setAdapter(new BookmarkEditListAdapter(bookmarkEditArrayList));
				}
				break;
			}
		}
	};
	
	public void attachListviewEventLisntener(){
		
		_bookmarkEditListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Disabled rows, such as the folder being edited, cannot be chosen. The loop moves
				// the check mark to the visible child whose tag matches the clicked row;
				// getChildAt covers only rows on screen and returns null past them, which the null
				// check skips.
				if(view.isEnabled()){
					_selectedBookmarkRow = position;
					for(int i = 0; i < _bookmarkEditListview.getCount(); i++) {
						View childView = _bookmarkEditListview.getChildAt(i);
						if(childView != null) {
							if(childView.getTag() == view.getTag()) {
								childView.findViewById(R.id.bookmark_checkImage).setVisibility(View.VISIBLE);
							} else {
								childView.findViewById(R.id.bookmark_checkImage).setVisibility(View.GONE);
							}
						}
					}
				}
			}
			
		});
		// Both fields force the soft keyboard up when they gain focus and hide it when they lose
		// focus.
		_bookmarkNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);

				} else {
					((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		// Each edit re-runs showTopbar so the save button's enabled state follows the field
		// contents.
		_bookmarkNameText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				showTopbar();
			}
		});
		_bookmarkUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
				} else {
					((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		_bookmarkUrlText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				showTopbar();
			}
		});
	}
	
	/**
	 * Appends the folders under folderId in depth-first preorder and sets each folder's depth to
	 * one more than its parent's, so top-level folders get 1. Recursion stops at the folder whose
	 * id equals _bookmarkId: that folder is still added, but its subtree is not, so a folder
	 * cannot be moved under itself. For root folder A(1) with child B(2), editing A yields [A],
	 * while creating a folder yields [A, B]. Entries that are not folders are skipped.
	 */
	public void getBookmarkTree(int folderId, ArrayList<Bookmark> array, int depth) {
		if(_bookmarkId == 0 || folderId != _bookmarkId){
			ArrayList<Bookmark> arrayList = Bookmark.getBookmarkByParentId(folderId);
			if(arrayList != null && arrayList.size() > 0) {
				for(int i = 0; i < arrayList.size(); i++) {
					Bookmark bookmark = (Bookmark)arrayList.get(i);
					if(bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER) {
						array.add(bookmark);
						bookmark.depth = depth + 1;
						getBookmarkTree(bookmark.id, array, depth + 1);
					}
				}
			}
		}
	}
	
	/**
	 * Shows one root row plus one row per folder; it reads the folders from _bookmarkFolderArray
	 * with an offset of one rather than from its own list.
	 */
	public class BookmarkEditListAdapter extends BaseAdapter {
		
		public ArrayList<Bookmark> bookmarkEditArrayList;
		
		public BookmarkEditListAdapter(ArrayList<Bookmark> markList) {
			bookmarkEditArrayList = markList;
		}

		@Override
		public int getCount() {			
			// Starts at 1 for the root row, so a null or empty folder list still shows one row.
			int count = 1;
			if(bookmarkEditArrayList != null && bookmarkEditArrayList.size() > 0){
				count += bookmarkEditArrayList.size();
			}
			return count;
		}

		@Override
		public Bookmark getItem(int position) {
			if(bookmarkEditArrayList != null && bookmarkEditArrayList.size() != 0){
				return (Bookmark)bookmarkEditArrayList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are bound on every call; a greyed row is never reused.
			if(view == null || !view.isEnabled()){
				view = LayoutInflater.from(_instance).inflate(R.layout.bookmark_item, null);
			}
				
				ImageView markType_image = (ImageView)view.findViewById(R.id.bookmark_image);
				TextView mark_name = (TextView)view.findViewById(R.id.bookmark_name);
				ImageView mark_check = (ImageView)view.findViewById(R.id.bookmark_checkImage);
				
				// The check follows the selected row, set in refresh from the parent id.
				mark_check.setVisibility(position == _selectedBookmarkRow ? View.VISIBLE : View.GONE);
				
				if(position == 0){
					markType_image.setImageResource(R.drawable.icon_4result_bookmark);
					mark_name.setText(R.string.bookmark);
					
					// Tag 0 marks the root; saveBookmark reads this tag as the new parent id.
					view.setTag(Integer.valueOf(position));
										
				} else {
					Bookmark bookmark = _bookmarkFolderArray.get(position - 1);
					
					mark_name.setText(bookmark.name);
					markType_image.setImageResource(R.drawable.icon_4result_folder);
					
					// The folder id becomes the tag, which saveBookmark stores as parentId.
					view.setTag(Integer.valueOf(bookmark.id));
					
					// The item being edited is greyed out and disabled so it cannot be picked as
					// its own parent; other rows are re-enabled because the row view may have been
					// reused.
					if(bookmark.id == _bookmarkId){
						mark_name.setTextColor(Color.GRAY);
						view.setEnabled(false);
						view.setBackgroundColor(0x00000000);
					} else {
						view.setEnabled(true);
					}
				}
			return view;
		}
		
	}
	
	/**
	 * Called from refresh and after each keystroke; it replaces the title, both buttons and their
	 * listeners each time.
	 */
	public void showTopbar() {
		if(_viewType == 33){
			String topbartitle = _bookmarkId == 0 ? _instance.getString(R.string.bk_addbookmark) : _instance.getString(R.string.bk_editbookmark);
			topbarview.setTitle(topbartitle);
			topbarview.setRightButton(R.string.menu_save, R.drawable.bg_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					saveBookmark();
					hideInputKey();

					if(callbackObject != null){
						callbackObject.CallbackMethod(null);
					}
					
					if(callbackObject2 != null){
						callbackObject2.CallbackMethod(null);
					}
					
					finish();
				}
			});
			
			// A bookmark needs both a name and a URL before it can be saved; this also holds when
			// the URL field is hidden, since its text is still checked.
			topbarview.setRightButtonEnabled(_bookmarkNameText.getText().length() > 0 && _bookmarkUrlText.getText().length() > 0 ? true :false);
			topbarview.setLeftButton(R.string.back, R.drawable.bg_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInputKey();
					finish();
				}
			});
		} else if(_viewType == 32){
			String topbartitle = _bookmarkId == 0 ? _instance.getString(R.string.bk_add_file) : _instance.getString(R.string.bk_edit_folder);
			topbarview.setTitle(topbartitle);
			topbarview.setRightButton(R.string.menu_save, R.drawable.bg_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveBookmark();
					hideInputKey();
					if (callbackObject != null) 
						callbackObject.CallbackMethod(null);
					finish();
				}
			});
			topbarview.setRightButtonEnabled(_bookmarkNameText.getText().length() > 0 ? true : false);
			// The back button is labelled with the edited folder's parent name, or with the
			// folder's own name when it sits at the root; if no bookmark is found, the label is
			// the generic bookmark string.
			Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
			
			if(bookmark != null && bookmark.parentId != 0){
				bookmark = Bookmark.getBookmarkById(bookmark.parentId);
			}
			
			topbarview.setLeftButton(R.string.bookmark, R.drawable.bg_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInputKey();
					finish();
				}
			});
			String topbarleftbtn = bookmark != null ? bookmark.name : _instance.getString(R.string.bookmark);
			topbarview.setLeftButtonText(topbarleftbtn);
		}
	}
	
	/**
	 * Hides the keyboard for the window of either field; does nothing once onDestroy has cleared
	 * _instance.
	 */
	public void hideInputKey(){
		if(_instance != null){
			((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_bookmarkNameText.getWindowToken(), 0);
			((InputMethodManager)_instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_bookmarkUrlText.getWindowToken(), 0);
		}
	}
	
	/**
	 * Writes the form to storage: inserts a new row when _bookmarkId is 0, otherwise loads,
	 * changes and updates the existing one.
	 */
	public void saveBookmark() {
		if (_viewType == 33) {
			if(_bookmarkId == 0){
				Bookmark bookmark = new Bookmark();
				bookmark.name = _bookmarkNameText.getText().toString();
				bookmark.url = _bookmarkUrlText.getText().toString();
				if(_selectedBookmarkRow > -1){
					// Builds a fresh row for the selected position only to read its tag, which
					// gives 0 for the root row or the folder id for any other row.
					View selectview = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow,  null, null);
					bookmark.parentId = (Integer) selectview.getTag();
				}
				// A new bookmark whose URL field is hidden is stored as WEBVIDEO, otherwise as
				// URL.
				bookmark.type = _bookmarkUrlText.getVisibility() == View.GONE ? Bookmark.BOOKMARKTYPE.WEBVIDEO : Bookmark.BOOKMARKTYPE.URL;
				Bookmark.insert(bookmark);
			}
			else{
				Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
				bookmark.name = _bookmarkNameText.getText().toString();
				bookmark.url = _bookmarkUrlText.getText().toString();
				if(_selectedBookmarkRow > -1)
				{
					View selectview = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow,  null, null);
					bookmark.parentId = (Integer) selectview.getTag();
				}
				// An edited bookmark is stored as URL type whatever its earlier type was.
				bookmark.type = Bookmark.BOOKMARKTYPE.URL;
				Bookmark.update(bookmark);
			}
		} else if (_viewType == 32) {
			if (_bookmarkId == 0) {
				Bookmark bookmark = new Bookmark();
				bookmark.name = _bookmarkNameText.getText().toString();
				if (_selectedBookmarkRow > -1) {
					View selectview = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
					bookmark.parentId = (Integer) selectview.getTag();
				}
				bookmark.type = Bookmark.BOOKMARKTYPE.FOLDER;
				Bookmark.insert(bookmark);
			} else {
				Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
				bookmark.name = _bookmarkNameText.getText().toString();
				// Editing a folder always takes its parent from the selected row.
				View selectview = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
				bookmark.parentId = (Integer) selectview.getTag();
				bookmark.type = Bookmark.BOOKMARKTYPE.FOLDER;
				Bookmark.update(bookmark);
			}
		}
	}
	
}
