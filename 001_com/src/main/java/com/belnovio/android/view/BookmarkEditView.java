/*
 * Screen for adding or editing either a folder or a URL bookmark and choosing the folder that
 * holds it. createView inflates it, and show must be called next: it pushes the view onto the
 * container, binds the child views and fills the text fields. refresh then builds a flat
 * depth-first list of folders and hands it through a Handler message to the list adapter, and
 * attachListviewEventLisntener wires the buttons, list and fields. The list shows a root row at
 * position 0 followed by the folders, each row tagged with the folder id that saveBookmark reads
 * back as the new parent.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.BookmarkContainer;
import com.belnovio.android.CallbackObject;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.model.Bookmark;
import com.molivideo.android.R;

import java.util.ArrayList;

public class BookmarkEditView extends RelativeLayout  {
	public final static int MESSAGE_SHOWBOOKMARKEDIT = 10;
	
	public Context _context;
	public BookmarkContainer _container;
	public MRTopBar topbarview;
	public ListView _bookmarkEditListview;
	public ArrayList<Bookmark> _bookmarkFolderArray;
	public EditText _bookmarkNameText;
	public EditText _bookmarkUrlText;
	/**
	 * Row index in the folder list, not a folder id: 0 is the root row and row i + 1 shows
	 * _bookmarkFolderArray element i.
	 */
	public int _selectedBookmarkRow = 0;
	/**
	 * 0 means a new entry is being added; any other value is the id of the entry being edited.
	 */
	public int _bookmarkId = 0;
	public int _parentBookmarkId = 0;
	public int _viewType = 0;
	public int _file_depth = 0;
	public CallbackObject callbackObject = null;
	public CallbackObject callbackObject2 = null;
	
	public BookmarkEditView(Context context) {
		super(context);
		_context = context;

	}

	public BookmarkEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;

	}

	public BookmarkEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;

	}
	
	public static BookmarkEditView createView(Context context){
		BookmarkEditView view;
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout's root element must be a BookmarkEditView for this cast to succeed, and the
		// returned view still needs show before use.
		view = (BookmarkEditView)inflater.inflate(R.layout.bookmark_edit, null);
		return view;
	}
	
	public void show(BookmarkContainer container, int parentBookmarkId, int bookmarkId, int viewType, String bookmarkName, String bookmarkUrl) {

		
		_container = container;
		_parentBookmarkId = parentBookmarkId;
		_bookmarkId = bookmarkId;
		_viewType = viewType;
		_container.pushView(this);
		topbarview = (MRTopBar)findViewById(R.id.TopBarView);
		topbarview.init();
		
		_bookmarkEditListview = (ListView)findViewById(R.id.bookmark_edit_listview);
		_bookmarkNameText = (EditText)findViewById(R.id.bookmark_editNameText);
		_bookmarkUrlText = (EditText)findViewById(R.id.bookmark_editUrlText);	
		// A null name or address becomes an empty string, so the field is cleared and
		// checkSaveButtonEnabled sees length 0.
		if(bookmarkName == null)
			bookmarkName = "";
		_bookmarkNameText.setText(bookmarkName);
		if(bookmarkUrl == null)
			bookmarkUrl = "";
		_bookmarkUrlText.setText(bookmarkUrl);
		initview();
	}
	
	public void finish() {
		_container.popView();
		
	}
	
	public void initview()
	  {

		  refresh();
		  attachListviewEventLisntener();  	  
	  }
	  
	  public void refresh()
	  {
		  // 32: folder view, 33: url bookmark view
		  if(_viewType == 32)
		  {
		  _bookmarkFolderArray = new ArrayList<Bookmark>();
		  this.getBookmarkTree(0, _bookmarkFolderArray, 0);
		  if(_bookmarkId != 0)
		  {
		  Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
		  _bookmarkNameText.setText(bookmark.name);	
		  }
		 
		  // Hiding the address field also makes checkSaveButtonEnabled ignore it and saveBookmark
		  // treat the entry as having no URL.
		  _bookmarkUrlText.setVisibility(View.GONE);
		  }
		  else if(_viewType == 33)
		  {
			  _bookmarkFolderArray = new ArrayList<Bookmark>();
			  this.getBookmarkTree(0, _bookmarkFolderArray, 0);
			  if(_bookmarkId != 0)
			  {
			  Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
			  if(bookmark != null) {
				  _bookmarkNameText.setText(bookmark.name);
				  if(bookmark.type == Bookmark.BOOKMARKTYPE.URL){
					  _bookmarkUrlText.setText(bookmark.url);
				  }else
				  {
					  // A non-URL entry keeps its type when saved, since saveBookmark sets the URL
					  // type only while this field is visible.
					  _bookmarkUrlText.setVisibility(View.GONE);
				  }
				  		  
			  }
			  
			  }
		  }
		  
		  if(_bookmarkEditListview != null)
		  {
			  // The root row stays selected unless a listed folder matches the parent id; a parent
			  // at array index 2 selects row 3, because row 0 is the root.
			  _selectedBookmarkRow = 0;
			  for(int i = 0; _bookmarkFolderArray != null && i < _bookmarkFolderArray.size(); i++)
				  if(_bookmarkFolderArray.get(i).id == _parentBookmarkId)
					  _selectedBookmarkRow = i + 1;
			  // Going through the Handler means the adapter is attached on a later pass of the
			  // looper the view was created on, not during this call.
			  Message msg = new Message();
			  msg.what = MESSAGE_SHOWBOOKMARKEDIT;
			  msg.obj = _bookmarkFolderArray;
			  MessageListener.sendMessage(msg);
		  }
		 
		  showTopbar();
	  }
	  
	  /**
	   * Bound to the looper of the thread that constructs the view; only MESSAGE_SHOWBOOKMARKEDIT
	   * is handled, building a new adapter over the list carried in msg.obj.
	   */
	  public Handler MessageListener = new Handler() {
			public void handleMessage(Message msg)
			{
				switch(msg.what){
				case MESSAGE_SHOWBOOKMARKEDIT:
					if(_bookmarkEditListview != null){
						ArrayList<Bookmark> bookmarkeditArrayList =  (ArrayList<Bookmark>)msg.obj;
						_bookmarkEditListview.setAdapter(new BookmarkEditListAdapter(bookmarkeditArrayList));
				}
				break;
		
			default:
			 break;
			}
		}
	};
	  
	  public void attachListviewEventLisntener()
	  {
		  // Events
			View.OnClickListener topButtonClickListener = new View.OnClickListener() {				
				public void onClick(View v) {
					// Tags 21 and 23 are set on the top bar buttons in showTopbar, which refresh
					// runs before these listeners are attached.
					int topButtonId = (Integer)v.getTag();
					switch (topButtonId) {
						case 21: // save
							{
								// Save writes the entry first, then hides the keyboard, notifies
								// BrowserActivity and pops this view.
								saveBookmark();
								hideInputKey();
								BrowserActivity.get_instance().BookmarkChanged();
								finish();
							}
							
							break;
						case 23: // cancel
							{
								hideInputKey();//收失键盘
								finish();
							}
							
							break;
						default:
							break;
					}
					
				}
			};

			
			
			topbarview.leftView.setOnClickListener(topButtonClickListener);
			topbarview.rightView.setOnClickListener(topButtonClickListener);

			
			_bookmarkEditListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The only disabled row is the folder being edited, so a folder cannot be
					// picked as its own parent.
					if(view.isEnabled())
					{
					_selectedBookmarkRow = position;
					// getChildAt reaches only rows currently on screen; rows scrolled away pick up
					// the check mark from _selectedBookmarkRow when getView rebuilds them.
					for(int i = 0; i <_bookmarkEditListview.getCount();i++)
					{
						View selectedView = _bookmarkEditListview.getChildAt(i);
						if(selectedView != null)
						{
							if(selectedView.getTag() == view.getTag())
							{
								ImageView checkImageView = (ImageView)selectedView.findViewById(R.id.bookmark_checkImage);
								checkImageView.setVisibility(View.VISIBLE);
							}
							else
							{
								ImageView checkImageView = (ImageView)selectedView.findViewById(R.id.bookmark_checkImage);
								checkImageView.setVisibility(View.GONE);
							}
						}
					}
					}
				}
			});
			
			//Edit Name
			_bookmarkNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				// Gaining focus forces the soft keyboard open, and losing it hides the keyboard
				// for this field's window.
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
					{
				        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
			
			_bookmarkNameText.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
					// Every edit re-evaluates whether Save may be pressed.
					checkSaveButtonEnabled();
				}
			});
			_bookmarkUrlText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
					{
				        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
			_bookmarkUrlText.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
					checkSaveButtonEnabled();
				}
			});
			
	  }
	  
	  /**
	   * Save is enabled only with a non-empty name and, while the address field is shown, a
	   * non-empty address. A name with a hidden address field passes; a name with a visible empty
	   * field does not.
	   */
	  public void checkSaveButtonEnabled() {
		  topbarview.rightView.setEnabled(_bookmarkNameText.getText().length() > 0
				  && (_bookmarkUrlText.getVisibility() == View.GONE || _bookmarkUrlText.getText().length() > 0));
	  }
	
	
	/**
	 * Appends folders depth-first, so each folder is followed directly by its subfolders, and sets
	 * depth to the folder's level, starting at 1 for children of the root. Non-folder entries are
	 * neither listed nor descended into.
	 */
	public void getBookmarkTree(int parentId, ArrayList<Bookmark>bookmarkArray, int depth)
	{
		// skip the subtree of the bookmark being edited
		if(_bookmarkId == 0 || parentId != _bookmarkId)
		{
		 // With root, folder A and A's subfolder B, and A being edited, A is still added but the
		 // call for A's children returns at once. B is therefore left out, so a folder cannot be
		 // moved under its own descendant.
		 ArrayList<Bookmark> tempArray = Bookmark.getBookmarkByParentId(parentId);
		 if(tempArray != null && tempArray.size() > 0)
		 {
			 for(int i = 0 ; i < tempArray.size(); i++)
			 {
				 Bookmark bookmark = (Bookmark)tempArray.get(i);
				 if(bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER)
				 {
				 bookmarkArray.add(bookmark);
				 bookmark.depth = depth + 1;
				 getBookmarkTree(bookmark.id, bookmarkArray, depth + 1);
				 }
			 }
		 }
		}
	}
	
	public void showTopbar()
	{
		Button leftButton = (Button)topbarview.leftView;
		Button rightButton = (Button)topbarview.rightView;
		
		int rightButton_id = 21;

		
		rightButton.setSelected(true);
		rightButton.setText(R.string.menu_save);
		rightButton.setTag(rightButton_id);
		
		leftButton.setTag(23);
		// Run once here so the Save button already matches the initial field contents before any
		// text changes.
		checkSaveButtonEnabled();
		if(this._viewType == 33)
		{
			String s;
			// _bookmarkId 0 selects the add title and any other value the edit title; the folder
			// branch below follows the same rule.
			if(_bookmarkId == 0) {
				s = _context.getString(R.string.bk_addbookmark);
			} else {
				s = _context.getString(R.string.bk_editbookmark);
			}
			topbarview.setTitle(s);
		}
		else if(this._viewType == 32)
		{
			String str = null;
			if(_bookmarkId == 0)
				str = _context.getString(R.string.bk_add_file);
			else
				str = _context.getString(R.string.bk_edit_folder);
			topbarview.setTitle(str);
		}

			
	}
	
	public void hideInputKey()
	{
		 if(_context != null)
		 {
	        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_bookmarkNameText.getWindowToken(), 0);
			
	        InputMethodManager imm2 = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(_bookmarkUrlText.getWindowToken(), 0);
		 }
	}
	
	public void saveBookmark()
	{

		if(_viewType == 33)
		{
			if(_bookmarkId == 0)
			{	
				Bookmark bookmark = new Bookmark();
				bookmark.name = _bookmarkNameText.getText().toString();
				bookmark.url = _bookmarkUrlText.getText().toString();
				
				if(_selectedBookmarkRow > -1 )
				{
					// The parent id is read back from a freshly built row view: row 0 is tagged 0
					// for the root and every other row with its folder id, so a selected row
					// showing folder id 12 gives parentId 12.
					View view = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
					int parentId = (Integer) view.getTag();
					bookmark.parentId = parentId;
				}
				// A new entry becomes WEBVIDEO when the address field is hidden and URL otherwise.
				bookmark.type = _bookmarkUrlText.getVisibility() == View.GONE ? Bookmark.BOOKMARKTYPE.WEBVIDEO : Bookmark.BOOKMARKTYPE.URL;
				
				Bookmark.insert(bookmark);

			}
			else
			{
				Bookmark bookmark =  Bookmark.getBookmarkById(_bookmarkId);
				bookmark.name = _bookmarkNameText.getText().toString();
				// While the field is hidden, an existing entry keeps its stored address and type.
				if(_bookmarkUrlText.getVisibility() != View.GONE)
					bookmark.url = _bookmarkUrlText.getText().toString();
			
				if(_selectedBookmarkRow > -1)
				{
					View view = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
					int parentId = (Integer) view.getTag();
					bookmark.parentId = parentId;
				}
				
				
				if(_bookmarkUrlText.getVisibility() != View.GONE)
					bookmark.type = Bookmark.BOOKMARKTYPE.URL;
				Bookmark.update(bookmark);
			}
		}
		else if(_viewType == 32)
		{
			if(_bookmarkId == 0)
			{
				Bookmark bookmark = new Bookmark();
				bookmark.name = _bookmarkNameText.getText().toString();

				if(_selectedBookmarkRow > -1 )
				{
					View view = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
					int parentId = (Integer) view.getTag();
					bookmark.parentId = parentId;
				}
				
				bookmark.type = Bookmark.BOOKMARKTYPE.FOLDER;
				Bookmark.insert(bookmark);
			}
			else
			{
				Bookmark bookmark =  Bookmark.getBookmarkById(_bookmarkId);
				bookmark.name = _bookmarkNameText.getText().toString();
				
				// Editing a folder always reassigns its parent from the selected row.
				View view = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
				int parentId = (Integer) view.getTag();
				bookmark.parentId = parentId;
				
				bookmark.type = Bookmark.BOOKMARKTYPE.FOLDER;
				Bookmark.update(bookmark);
			}
			
		}
	}

	public class BookmarkEditListAdapter extends BaseAdapter
	  {
		  public ArrayList<Bookmark> bookmarkEditArrayList = null;
		  private ColorStateList defaultNameColors = null;
		  
		  
		  /**
		   * Keeps the reference it is given; getView still reads folder rows from the enclosing
		   * view's _bookmarkFolderArray.
		   */
		  public BookmarkEditListAdapter(ArrayList<Bookmark> markList)
		  {
			  bookmarkEditArrayList = markList;   	  
		  }
		  
		
		  
		  /**
		   * A null or empty folder list still yields one row, the root.
		   */
		  public int getCount() {
			  // first row is the root "bookmark" folder
			  int size = 1;
			  if(bookmarkEditArrayList != null && bookmarkEditArrayList.size() > 0)
			  {
				  size = size + bookmarkEditArrayList.size();
			  }
			    
			  return size;
		  }
		  
		  public Bookmark getItem(int position) {
			  Bookmark item = null;
			  if(bookmarkEditArrayList != null && bookmarkEditArrayList.size() != 0)
			  {
				  item = bookmarkEditArrayList.get(position);
			  }
			  
			  return item;
		  }
		  
		  public long getItemId(int position) {
		    return position;
		  }

		  public View getView(int position, View convertView, ViewGroup parent)
		  {
			 
			  if(convertView == null)
			  {
				  LayoutInflater inflater = LayoutInflater.from(_context);
				convertView = inflater.inflate(R.layout.bookmark_item, null);  
			 
				 }
			  ImageView markType_image = (ImageView)convertView.findViewById(R.id.bookmark_image);
			  TextView mark_name = (TextView)convertView.findViewById(R.id.bookmark_name);
			  // Colors from the first row built are kept so that rows greyed out for the edited
			  // folder get their normal color back when reused.
			  if(defaultNameColors == null)
				  defaultNameColors = mark_name.getTextColors();
			  ImageView mark_check = (ImageView)convertView.findViewById(R.id.bookmark_checkImage);
			  
		
			  
			  if(position == 0)
			  {
				  markType_image.setImageResource(R.drawable.icon_folder);
				  mark_name.setText(R.string.bookmark);
				  
				  
				  mark_check.setVisibility(_selectedBookmarkRow == position ? View.VISIBLE : View.GONE);
				  mark_name.setTextColor(defaultNameColors);
				  convertView.setEnabled(true);
				  
				  // Row 0 is tagged with its position, 0, which saveBookmark uses as the root
				  // parent id.
				  convertView.setTag(position);
			  }
			  else
			  {
				  // Rows after the root are offset by one into the folder list.
				  Bookmark folder = (Bookmark)BookmarkEditView.this._bookmarkFolderArray.get(position - 1);
				  mark_name.setText(folder.name);
				  markType_image.setImageResource(R.drawable.icon_folder);
			
				  convertView.setTag(folder.id);
				  
				  
				  mark_check.setVisibility(_selectedBookmarkRow == position ? View.VISIBLE : View.GONE);
				  
				  
				  // The folder being edited is greyed and disabled, which the item click listener
				  // checks before it changes the selection.
				  if(folder.id == _bookmarkId)
				  {
					  
					  mark_name.setTextColor(Color.GRAY);
					  convertView.setEnabled(false);
					  convertView.setBackgroundColor(Color.TRANSPARENT);
				  }
				  else
				  {
					 convertView.setEnabled(true);
					 mark_name.setTextColor(defaultNameColors);
				  }
			
			  }

			  return convertView;
		  }
	  }
}
