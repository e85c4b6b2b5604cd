/*
 * Shows one level of the bookmark tree, or the history list, as a screen pushed onto a
 * BookmarkContainer, with a top bar, a list and a bottom edit bar. A caller inflates it with
 * createView and then calls show, which records the container, folder id and view type before
 * initview looks up the child views. refresh and showTopBar therefore need show to have run first.
 * refresh reloads _bookmarksArray for the current folder and installs a new adapter. Tapping a
 * folder pushes another BookmarkView, tapping a URL hands it to BrowserActivity, and in edit mode
 * tapping a row opens BookmarkEditView instead.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.BookmarkContainer;
import com.belnovio.android.CallbackObject;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.molivideo.android.R;

import java.util.ArrayList;

public class BookmarkView extends RelativeLayout implements MRBottomEditBar.MRBottomEditBarDelegate
{
	private BookmarkContainer _container;
	public MRTopBar topbarview;
	/**
	 * Tag values that showTopBar puts on the top-bar buttons; the one shared click listener
	 * switches on them, so each value must stay distinct.
	 */
	public static final int EDITBUTTON_ADD=22;
	public static final int EDITBUTTON_BACK=23;
	public static final int EDITBUTTON_EDIT=20;
	public static final int EDITBUTTON_DONE=21;
	public static final int EDITBUTTON_CLEAR=24;
	public ArrayList<Bookmark> _bookmarksArray;
	public ListView _bookmarkListview;
	/**
	 * Only the list and history types are displayed by this class; the two edit types are handed
	 * to BookmarkEditView.
	 */
	public static final int VIEWTYPE_BOOKMARKLIST=0;
	public static final int VIEWTYPE_HISTORYLIST=1;
	public static final int VIEWTYPE_FOLDEREDIT=32;//addNew or editFolder
	public static final int VIEWTYPE_BOOKMARKEDIT=33;//edit item
	public int _viewType=VIEWTYPE_BOOKMARKLIST;
	public boolean _editable=false;
	/**
	 * Id of the folder being listed; 0 is the root, and a root bookmark list gets an extra History
	 * row at position 0.
	 */
	public int _bookmarkId=0;
	private MRBottomEditBar _editBar;
	private Context _context;
	
	public BookmarkView(Context context) {
		super(context);
		_context=context;
	}

	public BookmarkView(Context context, AttributeSet attrs) {
		super(context,attrs);
		_context=context;
	}

	public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context=context;
	}
	
	public static BookmarkView createView(Context context)
	{
		BookmarkView temp;
		// The root element of bookmark_main must be a BookmarkView, or this cast throws
		// ClassCastException.
		temp = (BookmarkView)LayoutInflater.from(context).inflate(R.layout.bookmark_main, null);
		return temp;
	}
	public void show(BookmarkContainer root,int bookmarkId,int viewType)
	{
		_container=root;
		_bookmarkId=bookmarkId;
		_viewType=viewType;
		// The view is pushed before initview, so the first refresh runs while it already sits in
		// the container.
		_container.pushView(this);
        initview();
	}
	public void finish()
	{
		// Relies on show having set _container; calling it earlier throws NullPointerException.
		_container.popView();
	}
    public void initview()
    {
    	topbarview=(MRTopBar)findViewById(R.id.TopBarView);
    	topbarview.init();
    	_bookmarkListview=(ListView)findViewById(R.id.bookmark_listview);
    	_editBar = (MRBottomEditBar)findViewById(R.id.BottomEditBar);
    	// Makes select-all and delete from the edit bar call back into onSelectAll and onDelete
    	// here.
    	_editBar.delegate = this;
    	// refresh needs _editBar and the list view looked up above, and the listeners are attached
    	// last because they read both bars' child views.
    	refresh();
    	attachListviewEventLisntener();
    }
    
    public void showTopBar()
    {
    	// At the root the title is a fixed string; inside a folder it is that folder's name, and a
    	// failed lookup leaves the previous title in place.
    	if (_bookmarkId==0)
    		if (_viewType==VIEWTYPE_HISTORYLIST){
    			topbarview.setTitle(_context.getString(R.string.bk_history));}
    		else
    			topbarview.setTitle(_context.getString(R.string.bookmark));
    	else 
    	{
    		Bookmark mark;
    		if (_viewType==VIEWTYPE_BOOKMARKLIST)
    			mark=Bookmark.getBookmarkById(_bookmarkId);
    		else
    			mark=Bookmark.getHistoryById(_bookmarkId);
    		if (mark!=null)
    				topbarview.setTitle(mark.name);
    	}
    	
    	// The top bar's left and right views must be Buttons for these casts to succeed.
    	Button buttonLeft=(Button)topbarview.leftView;
		Button buttonRight=(Button)topbarview.rightView;
		buttonRight.setSelected(_editable);
    	// Three button layouts: editing a bookmark list (Done, Add folder), browsing one (Edit,
    	// Back), and history (Clear, Back).
    	if (_viewType==VIEWTYPE_BOOKMARKLIST&&_editable)
    	{
    		buttonRight.setText(R.string.bk_finish);
    		buttonRight.setTag(EDITBUTTON_DONE);
    		
    		buttonLeft.setText(R.string.bk_add_folder);
    		buttonLeft.setTag(EDITBUTTON_ADD);
    		buttonLeft.setVisibility(View.VISIBLE);
    	}
    	else if (_viewType==VIEWTYPE_BOOKMARKLIST&&!_editable)
    	{
    		buttonRight.setText( R.string.bk_clearHistory);
    		buttonRight.setText(R.string.bk_edit); 
    		buttonRight.setTag( EDITBUTTON_EDIT);
    		
    		buttonLeft.setText(R.string.back);
    		buttonLeft.setTag(EDITBUTTON_BACK);
    		// INVISIBLE rather than GONE, so the hidden Back button at the root still holds its
    		// place in the bar.
    		if(_bookmarkId==0)
    		buttonLeft.setVisibility(View.INVISIBLE);
    		else 
    			buttonLeft.setVisibility(View.VISIBLE);
    	}
    	else if (_viewType==VIEWTYPE_HISTORYLIST)
    	{
			buttonRight.setTag(EDITBUTTON_CLEAR);
			buttonRight.setText(R.string.menu_clear);
			
    		buttonLeft.setText(R.string.back);
    		buttonLeft.setTag(EDITBUTTON_BACK);
    		buttonLeft.setVisibility(View.VISIBLE);
    	}
    }
    public void setEditing()
    {
    	// One call switches editing on and the next switches it off; the edit bar, the pop-up
    	// bottom bar, the top bar and the rows are all brought into line with the new flag.
    	_editable=!_editable;
    	_editBar.setEditing(_editable);
    	// hide BookmarkPopBottomBar while editing
    	if (_container != null) {
    		// The pop-up bottom bar is a sibling of the container, so it is found through the
    		// container's parent.
    		View bottomBar = ((ViewGroup)_container.getParent()).findViewById(R.id.BookmarkPopBottomBar);
    		if (bottomBar != null) {
    			bottomBar.setVisibility(_editable ? View.GONE : View.VISIBLE);
    		}
    	}
    	showTopBar();
    	// Redraws the rows so the checkboxes appear or disappear without reloading the data.
    	notifyDataSetChanged();
    }
    
    public void showDialog() {
    	Dialog finishDialog = new MyDialog(_context)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.bk_clearHistory)
		.setMessage(R.string.bk_clearHistory_msg)
		.setPositiveButton(R.string.setting_clear, new OnClickListener() {

			public void onClick(View view) {
				Bookmark.clearHistory();
				// refresh reloads from the cleared store; in the history view it also disables
				// Clear once the list comes back empty.
				_bookmarksArray = null;
				refresh();
			}
		})
		.setNegativeButton(R.string.setting_cancel,new OnClickListener() {

			public void onClick(View view) {

			}
		})
		.create(null);
		finishDialog.show();
    }
    
    public void attachListviewEventLisntener()
    {
    	OnClickListener onClickListener = new OnClickListener() {
			
			public void onClick(View v) {
				// Every button given this listener must carry an Integer tag from showTopBar,
				// since unboxing a null tag throws.
				int tag = (Integer)v.getTag();
				switch(tag) {
				case EDITBUTTON_EDIT:
					setEditing();
					break;
				case EDITBUTTON_BACK:
					finish();
					break;
				case EDITBUTTON_DONE:
					setEditing();
					break;
				case EDITBUTTON_ADD:
					BookmarkEditView bookmarkView=BookmarkEditView.createView(_context);
					// A new folder is created under the folder now shown, with item id 0 and the
					// folder-edit type.
					bookmarkView.show(_container, _bookmarkId, 0, VIEWTYPE_FOLDEREDIT, null, null);
					break;
				case EDITBUTTON_CLEAR:
					showDialog();
					break;
				}
			}
		};
    	topbarview.leftView.setOnClickListener(onClickListener);
    	topbarview.rightView.setOnClickListener(onClickListener);
    	_bookmarkListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 of the root bookmark list is the synthetic History row, which opens a
				// history view at id 0.
				if (position==0&&_bookmarkId==0&&_viewType==VIEWTYPE_BOOKMARKLIST)
				{
					BookmarkView bookmarkView=BookmarkView.createView(_context);;
					bookmarkView.show(_container,0,VIEWTYPE_HISTORYLIST);
				}
				else 
				{
					// Rows carry their bookmark id as a tag set in getView; a row without a tag
					// looks up id 0.
					int tag = view.getTag()!=null?(Integer)view.getTag():0;
					Bookmark mark;
					if (_viewType==VIEWTYPE_BOOKMARKLIST) 
						mark=Bookmark.getBookmarkById(tag);
					else
						mark=Bookmark.getHistoryById(tag);
					if (mark!=null)
					{
						if (_editable)
						{
							BookmarkEditView bookmarkView=BookmarkEditView.createView(_context);
							// When invoked, the callback refreshes this BookmarkView so edits show
							// up in the list.
							bookmarkView.callbackObject = new CallbackObject(BookmarkView.this)
							{

								@Override
								public void CallbackMethod(Object arg) {
									if (object instanceof BookmarkView) {
										BookmarkView bookmarkView = (BookmarkView)object;
										bookmarkView.refresh();
									}
								}
								
							};
							// Folders open the folder editor and every other type opens the
							// bookmark editor; both receive the parent id and the item id.
							bookmarkView.show(_container,mark.parentId, mark.id, mark.type==Bookmark.BOOKMARKTYPE.FOLDER?VIEWTYPE_FOLDEREDIT:VIEWTYPE_BOOKMARKEDIT,null,null);
						}
						else
						{
							if (mark.type==Bookmark.BOOKMARKTYPE.FOLDER)
							{
								BookmarkView bookmarkView=BookmarkView.createView(_context);
								// The view type is kept, so a folder opened from history stays in
								// history mode.
								bookmarkView.show(_container,mark.id,_viewType);
							}
							else if(mark.type==Bookmark.BOOKMARKTYPE.URL)
							{
								// When no browser instance exists, tapping a URL row does nothing.
								BrowserActivity instance = BrowserActivity.get_instance();
								if (instance != null)
								{
									instance.setUrl(mark.url);
									instance.dismissPopView();
								}
							}
							else if(mark.type==Bookmark.BOOKMARKTYPE.WEBVIDEO)
							{
							}
						}
					}
				}
			}
		});
    }
    
    public void refresh()
    {
    	if (_viewType==VIEWTYPE_BOOKMARKLIST)
    		{_bookmarksArray=Bookmark.getBookmarkByParentId(_bookmarkId);
    			// In bookmark mode the edit bar gets the full list, which is what select-all and
    			// delete work over.
    			_editBar.setAllItems(_bookmarksArray);
    		}
    	else if (_viewType==VIEWTYPE_HISTORYLIST)
    	{
    		_bookmarksArray=Bookmark.getHistoryByParentId(_bookmarkId);
    		// Clear is enabled only when history has at least one entry.
    		topbarview.rightView.setEnabled(_bookmarksArray!=null&&(_bookmarksArray.size()>0));
    	}
    	// A fresh adapter is built on each refresh, so a null or empty array just yields an empty
    	// list.
    	_bookmarkListview.setAdapter(new BookmarkListAdapter(_bookmarksArray));
    	showTopBar();
    }

    public void notifyDataSetChanged() {
    	ListAdapter adapter = _bookmarkListview.getAdapter();
    	// ListView wraps its adapter in HeaderViewListAdapter when it has headers or footers, so
    	// the wrapper is unwrapped first.
    	if (adapter != null && adapter instanceof HeaderViewListAdapter) {
    		adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
    	}
    	if (adapter != null && adapter instanceof BookmarkListAdapter) {
    		((BookmarkListAdapter)adapter).notifyDataSetChanged();
    	}
	}
    
    public class BookmarkListAdapter extends BaseAdapter {

    	public ArrayList<Bookmark> bookmarkArrayList;
    	
    	public BookmarkListAdapter(ArrayList<Bookmark> markList) {
    		bookmarkArrayList = markList;
    	}
    	
		public int getCount() {
			// The History row adds one to the count. Example: a root list with 3 bookmarks gives 4
			// rows, a subfolder with 3 gives 3, and an empty history gives 0.
			int result = (_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0) ? 1 : 0;
			if (_bookmarksArray != null && _bookmarksArray.size() > 0)
				result += _bookmarksArray.size();
			return result;
		}

		public Bookmark getItem(int position) {
			if (bookmarkArrayList == null || bookmarkArrayList.size() == 0) {
				return null;
			}
			return bookmarkArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void showDialog(final Bookmark bookmark) {
		Dialog deleteDialog = new MyDialog(_context)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.nowifi_tixing)
				.setMessage(R.string.bk_delete_oneMark)
				.setPositiveButton(R.string.popup_delete, new OnClickListener() {

					public void onClick(View view) {
						Bookmark.deleteById(bookmark.id);
						// After the delete the browser activity is told that bookmarks changed.
						BrowserActivity.get_instance().BookmarkChanged();		
					}
				})
				.setNegativeButton( R.string.setting_cancel,new OnClickListener() {

					public void onClick(View view) {

					}
				})
				.create(null);
				deleteDialog.show();
		}
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Recycled rows are reused, so every branch below has to reset any visibility that
				// an earlier bind may have changed.
				view = LayoutInflater.from(_context).inflate(R.layout.bookmark_item, null);
			}
			
			CheckBox mark_checkbox = (CheckBox)view.findViewById(R.id.bookmark_checkbox);
			ImageView bookmark_detail=(ImageView)view.findViewById(R.id.bookmark_detail);
			ImageView markType_image = (ImageView)view.findViewById(R.id.bookmark_image);
			TextView mark_name = (TextView)view.findViewById(R.id.bookmark_name);
			TextView mark_url = (TextView)view.findViewById(R.id.bookmark_url);
			if (_editable) {
				mark_checkbox.setVisibility(View.VISIBLE);
			} else {
				mark_checkbox.setVisibility(View.GONE);
			}
			bookmark_detail.setVisibility(View.VISIBLE);
			
			if (_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0 && position == 0) {
				if (_editable) {
					// INVISIBLE keeps the History row aligned with the others while leaving it
					// unselectable.
					mark_checkbox.setVisibility(View.INVISIBLE);
					
				}
				markType_image.setImageResource(R.drawable.icon_bookmarks_history);
				mark_name.setText(R.string.bk_history);
				mark_url.setVisibility(View.GONE);
			}else {
				int index = position;
				// At the root the History row takes position 0, so the data index is shifted down
				// one; position 1 reads index 0.
				if (_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0) {
					--index;
				}
				final Bookmark bookmark = bookmarkArrayList.get(index);
				if (_editable) {
					// The edit bar owns the selection: the checkbox shows its state and writes
					// clicks back into it.
					mark_checkbox.setChecked(_editBar.isItemSelected(bookmark));
					mark_checkbox.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							_editBar.setItemSelected(bookmark, ((CheckBox)v).isChecked());
						}
					});
				}
				if (bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER) {
					markType_image.setImageResource(R.drawable.icon_folder);
					mark_name.setText(bookmark.name);
					mark_url.setVisibility(View.GONE);
					bookmark_detail.setVisibility(View.VISIBLE);
				}else {
					markType_image.setImageResource(R.drawable.icon_bookmarks);
					mark_name.setText(bookmark.name);
					mark_url.setVisibility(View.VISIBLE);
					mark_url.setText(bookmark.url);
					bookmark_detail.setVisibility(View.GONE);
				}
				// The item-click listener reads this tag to look the bookmark up; the History row
				// is recognised by its position before any tag is read.
				view.setTag(bookmark.id);
			}
			return view;
		}
    	
    }
    
	@Override
	public void onSelectAll(boolean selectedAll) {
		// Rows are redrawn so every checkbox picks up the edit bar's new selection.
		notifyDataSetChanged();
	}

	@Override
	public void onDone() {
	}

	@Override
	public void onDelete(final ArrayList<Object> selectedItems) {
		new MyDialog(_context)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.bookmark_dialog_delete_title)
		.setMessage(R.string.bookmark_dialog_delete_msg)
		.setPositiveButton(R.string.popup_delete, new View.OnClickListener(){
			public void onClick(View arg0) {
				// Only the Bookmark items in the selection are deleted; anything else is skipped.
				for (Object item : selectedItems) {
					if (item instanceof Bookmark) {
						Bookmark.deleteById(((Bookmark)item).id);
					}
				}
				BrowserActivity.get_instance().BookmarkChanged();
				// Clearing the edit bar's items and disabling its delete control stops the same
				// selection from being deleted twice.
				_editBar.setAllItems(null);
				_editBar.findViewById(R.id.DeleteContainer).setEnabled(false);
			}
		})
		.setNegativeButton(R.string.setting_cancel, null)
		.create(null).show();
	}

}
