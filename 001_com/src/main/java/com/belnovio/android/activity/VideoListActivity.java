/*
 * Shows the local video list (recently played, all videos, the folder list or one folder's
 * videos), builds it on a worker thread and hands the result back through a Handler, and, while a
 * remote share session is online, lets a long-press drag a thumbnail onto a share panel to upload
 * that file. onCreate reads the tab and folder from the intent. init then either starts a thread
 * that polls for storage or posts message 1, which adds the footer and schedules the first load
 * and the list listeners. showFileList reads the stored sort and filter for the current dialog
 * type and starts a RefreshFileTask, which loads, sorts, filters and maps FileItems to adapter
 * rows, then posts message 0 so the handler binds the list or shows an empty view. _tabIndex and
 * _isShowSubVideos together pick the dialog type, which decides which list is loaded and keys the
 * stored sort settings and the saved scroll positions.
 */
package com.belnovio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.EllipsizingTextView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayList;
import com.belnovio.model.SortType;
import com.belnovio.share.RemoteService;
import com.belnovio.share.ShareHelper;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as an MRObserver under two notification names; notify sends position changes to
 * videoPlayPositionChanged and list changes to showFileList.
 */
public class VideoListActivity extends MRBaseActivity implements MRObserver {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static VideoListActivity _instance;
	public static final int TAB_RECENT = 0;
	public static final int TAB_VIDEO = 1;
	/**
	 * Dialog ids for showDialog; the four sort ids also come back from getSortDialogType and serve
	 * as the key for stored sort order, stored filter choice and saved scroll positions.
	 */
	private static final int DIALOG_STYLE = 1;
	private static final int DIALOG_SORTRECENT = 2;
	private static final int DIALOG_SORTVIDEOS = 3;
	private static final int DIALOG_SORTFOLDERS = 4;
	private static final int DIALOG_SORTSUBVIDEOS = 5;
	private static final int DIALOG_CLEARRECENT=6;
	public static final int TAB_FOLDER=2;
	/**
	 * Index last picked in the play-style dialog's single-choice list, read when OK is pressed.
	 */
	private int _currentStyle;

	/**
	 * SortType.None means the default for the current dialog type; getFileList, getSortTypeName
	 * and onCreateDialog each turn it into that default.
	 */
	private SortType _sortType = SortType.None;
	private Boolean _sortAscending = true;
	/**
	 * When true, the folder list keeps only folders with FileCount above 0, and every other list
	 * keeps only items with PlayPosition of 0 or more.
	 */
	private boolean _filterSelected;
	/**
	 * List footer that reports how many rows the filter hid; tapping it turns the filter off.
	 */
	private View _footerView;
	/**
	 * First visible row per getListPositionKey, saved when scrolling stops and restored by
	 * bindData after the next load.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	/**
	 * In the folder tab, true shows the videos of _currentFolder instead of the folder list.
	 */
	private boolean _isShowSubVideos; 
	/**
	 * Written by showFileList on the UI thread; the handler's message 0 and
	 * videoPlayPositionChanged read its public result fields.
	 */
	private RefreshFileTask _refreshFileTask;
	/**
	 * While this thread is alive, showFileList returns at once, so a reload asked for during a
	 * load is dropped rather than queued.
	 */
	private Thread _refreshFileThread;
	/**
	 * Floating thumbnail, inflated on first use by showSampleView and then reused, hidden or
	 * moved.
	 */
	private View _sampleView;
	/**
	 * Finger position at ACTION_DOWN, kept only when a remote service is online and the list is
	 * not the folder list; null disables the drag on long-press.
	 */
	private Point _touchPoint;
	/**
	 * Time of the last down or move; the sample timer dismisses the thumbnail after 10000 ms
	 * without one.
	 */
	private long _touchInterval;
	/**
	 * True from the long-press that starts a drag until the finger lifts; while true, remote
	 * thumbnails from message 16 are ignored.
	 */
	private boolean _isDragging;
	/**
	 * Set on every ACTION_DOWN and cleared when the long-press menu callback runs, so the release
	 * after a long-press does not also open the item.
	 */
	private boolean _isClickEvent;
	/**
	 * One-shot timer created by message 17 and cancelled by the next message 17 or by onDestroy.
	 */
	private Timer _sampleTimer;
	/**
	 * Video picked by the long-press; it is uploaded if the drag ends over the share area.
	 */
	private FileItem _waitintForUpload;
	
	public static VideoListActivity getInstance() {
		return _instance;
	}
	/**
	 * Folder whose videos are listed in sub-video mode; it comes from the "Folder" extra or from
	 * tapping a folder row.
	 */
	private String _currentFolder;
	/**
	 * One of TAB_RECENT, TAB_VIDEO or TAB_FOLDER; it never changes after onCreate in this class.
	 */
	private int _tabIndex;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist_activity);
		_instance=this;
		// Without extras, _tabIndex stays 0 (TAB_RECENT) and no folder is set.
		Bundle extras = this.getIntent().getExtras();
		if (extras!=null){
			_tabIndex = extras.getInt("Tab",TAB_RECENT);
			_currentFolder=extras.getString("Folder");
			// Opening the folder tab through the intent starts in sub-video mode, e.g. Tab=2 with
			// Folder="/a" makes getSortDialogType return DIALOG_SORTSUBVIDEOS for "/a".
			if (_tabIndex==TAB_FOLDER)
				_isShowSubVideos=true;
		}
		// The top bar goes in before init, because message 0 later reads it back through
		// getSupportActionBar().getCustomView() to disable its right button.
		initTopBar();
		init();
		// These names must match the strings compared in notify.
		ObserverManager.getInstance().addObserver("notify_localvideo_position_changed", this);	
		ObserverManager.getInstance().addObserver("notify_localvideolist_changed", this);	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters from both notification names before the rest of teardown.
		ObserverManager.getInstance().removeObserver(this);
		// Cancelling and purging drop any scheduled sample task, so it no longer touches
		// _sampleView or the share helper.
		if (_sampleTimer != null) {
			_sampleTimer.cancel();
			_sampleTimer.purge();
			_sampleTimer = null;
		}
		_instance=null;
		// With the handler gone, every SendMessage overload does nothing, including the final
		// posts from CheckSDCardTask and RefreshFileTask.
		messageListener=null;
		super.onDestroy();
	}
	
	/**
	 * The right button clears history on the recent tab and opens sorting elsewhere; the title is
	 * the tab name or, for a folder, its converted path.
	 */
	public void initTopBar(){
		MRTopBar topBar = MRTopBar.createMRTopBar(this, R.layout.topbarview_localvideolist);
		getSupportActionBar().setCustomView(topBar);
		if (_tabIndex == TAB_RECENT)
			topBar.changeRightBtnBehavior(R.drawable.imagebutton_clear, null);
		else
			topBar.changeRightBtnBehavior(R.drawable.imagebutton_sort, null);
		topBar.setLeftButtonOnClick(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (_tabIndex==TAB_RECENT)
			topBar.setTitle(getString(R.string.tab_recent_see));
		else if (_tabIndex==TAB_VIDEO)
			topBar.setTitle(getString(R.string.tab_video));
		else
		{
			// In the folder tab with no folder the title is left as the layout sets it.
			if (!Utility.stringIsEmpty(_currentFolder))
				topBar.setTitle(MRUtility.getCovertPath(_currentFolder,this));
		}
		topBar.setRightButtonOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear dialog opens only when the recent list has entries; otherwise a bottom
				// message says there is nothing to clear.
				if (_tabIndex == TAB_RECENT) {
					if (VideoData.getRecentVideoFile().size() > 0)
						showDialog(DIALOG_CLEARRECENT);
					else
						showMessage(getString(R.string.norecent_msg), Gravity.BOTTOM);
				}
				else
				{
					// getSortDialogType chooses among the four sort dialogs, so in the folder tab
					// the same button opens the folder variant or the sub-video variant depending
					// on _isShowSubVideos.
					if (Setting.isSDCardOK())
						showDialog(getSortDialogType());
					else
						showMessage(getString(R.string.nosd_msg), Gravity.BOTTOM);
				}
			}
		});
	}
	
	protected void init() {
		// The handler must exist before any SendMessage call below, since SendMessage drops
		// messages while it is null.
		createMessageListener();
		ListView list = (ListView) findViewById(R.id.ListViewVideoFile);
		// Without storage, a placeholder replaces the list and a polling thread posts message 1
		// once storage is ready.
		if (!Setting.isSDCardOK())
		{
			findViewById(R.id.NoSDCardLayout).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			Thread checkSDCard = new Thread(new CheckSDCardTask());
			checkSDCard.start();
		}
		else
			SendMessage(1,50);
		TextView verticalView = (TextView)this.findViewById(R.id.VerticalTextView);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.verticalview);
		animation.setFillAfter(true);
		verticalView.setAnimation(animation);
		
		// The share panel starts visible only if a remote service is connected and not offline;
		// message 15 can show or hide it later.
		ShareHelper onlineHelper = ShareHelper.getInstance();
		if (onlineHelper != null)
		{
			RemoteService remoteService = onlineHelper.getRemoteService();
			if (remoteService != null && remoteService.getConnected() && !remoteService.getOffline())
			{
				showShareView(true);
			}
		}
			
	}
	
	/**
	 * Called from message 1, so the footer is added before bindData first calls setAdapter.
	 */
	private void initHeaderAndFooterView()
	{
		ListView list = (ListView) findViewById(R.id.ListViewVideoFile);
		_footerView = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.footer_layout, null, false);
		_footerView.setVisibility(View.GONE);
		_footerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Footer tap turns the filter off, stores that for the current dialog type and
				// reloads, so the hidden rows come back.
				_filterSelected = false;
				Setting.setFilterSelected(getSortDialogType(), _filterSelected);
				showFileList();
			}
		});
		
		list.addFooterView(_footerView);
	}
	
	private void initListView()
	{
		final ListView list =  (ListView)findViewById(R.id.ListViewVideoFile);
		// The first load and the listener setup run on the UI thread 20 ms later, through the
		// list's own queue.
		list.postDelayed(new Runnable(){
			@Override
			public void run(){
				showFileList();
				attatchEventListener();
			}
		}, 20);
	}
	
	private void initTabIndex() {
		ArrayList<FileItem> recentList = VideoData.getRecentVideoFile();
		boolean hasRecentPlay = false;
		for (int i=0;i<recentList.size();i++)
		{
			FileItem recentItem = recentList.get(i);
			if (recentItem.PlayPosition>=0)
			{
				hasRecentPlay=true;
				break;
			}
		}
		if (hasRecentPlay)
			_tabIndex=TAB_RECENT;
		else if (VideoData.getAllVideoFiles().size()>0)
			_tabIndex=TAB_VIDEO;
		else
			_tabIndex=TAB_FOLDER;
	}

	private void initTabs(int tabIndex) {
		initListView();
	}
	
	public void initToolbar() {
	}
	
	/**
	 * Posted to the handler so the row maps and the adapter are changed on the UI thread, whatever
	 * thread the notification came from.
	 */
	public void videoPlayPositionChanged(final String videoFile, final int position) {
		messageListener.post(new Runnable() {
			@Override
			public void run() {
				// Before the first load there are no rows, so the update is dropped.
				if (_refreshFileTask == null)
					return;
				SimpleAdapter listAdapter = _refreshFileTask.ListAdapter;
				ArrayList<HashMap<String, Object>> listItem = _refreshFileTask.listItem;
				if (listAdapter == null || listItem == null)
					return;
				boolean changed=false;
				for (HashMap<String, Object> item:listItem) {
					String filePath = (String)item.get("FilePath");
					if (filePath == null)
						continue;
					// The path match ignores case and updates only the first matching row.
					if (filePath.equalsIgnoreCase(videoFile)){
						// Positions are milliseconds, e.g. 90500 becomes getTimeString(90); a
						// negative value marks the video as played to the end.
						if (position>=0)
							item.put("Position",Utility.getTimeString(position/1000));
						else
							item.put("Position", getString(R.string.play_completed));
						changed=true;
						break;
					}
				}
				ArrayList<FileItem> videoItems = _refreshFileTask.videoItems;
				if (videoItems == null)
					return;
				// The FileItem list is kept in step too, because item clicks build their PlayList
				// from it.
				for (FileItem fileItem:videoItems)
				{
					if (fileItem == null || fileItem.FilePath == null || !fileItem.FilePath.equals(videoFile))
						continue;
					fileItem.PlayPosition = position;
					break;
				}
				// The adapter is notified only when a visible row changed.
				if (changed)
					listAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Reloads only if the current tab is in tabItems, e.g. {0,1} on the folder tab (2) goes to
	 * RefreshCount instead.
	 */
	public void RefreshFileList(int[] tabItems)
    {
    	boolean rtn=false;
    	for (int tabItem:tabItems) {
    		if (tabItem==_tabIndex) {
    			showFileList();
    			rtn=true;
    			break;
    		}
    	}
    	if (!rtn) {
    		RefreshCount();
    	}
    }
    
    private void RefreshCount()
    {
    	
    }
	
	public void showFileList() {
		if (_refreshFileThread !=null && _refreshFileThread.isAlive())
			return;
		// Stored settings come back as an array of SortType and Boolean for the current dialog
		// type; getFileList later replaces None with the default.
		Object[] objs = Setting.getSortSelected(getSortDialogType());
		_sortType = (SortType)objs[0];
		_sortAscending = (Boolean)objs[1];
		_filterSelected = Setting.getFilterSelected(getSortDialogType());
		if (_tabIndex != TAB_RECENT)
			this.invalidateOptionsMenu();
		// The progress bar stays up until message 0 arrives from the task.
		showProgressBar();
		_refreshFileTask = new RefreshFileTask();
		_refreshFileThread = new Thread(_refreshFileTask);
		_refreshFileThread.start();
	}
	
	/**
	 * Runs on the worker thread: fetches the list for the dialog type, sorts it by _sortType, then
	 * reverses it for descending order.
	 */
	private ArrayList<FileItem> getFileList(int sortDialogType) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		// Without a database helper, an empty list is returned and no sort runs.
		if (databaseHelper==null)
			return new ArrayList<FileItem>();
		ArrayList<FileItem> videoItems = new ArrayList<FileItem>();
		switch (sortDialogType) {
		case DIALOG_SORTRECENT:
			videoItems = VideoData.getRecentVideoFile();
			break;
		case DIALOG_SORTFOLDERS:
			videoItems = databaseHelper.getVideoFolder();
			break;
		case DIALOG_SORTSUBVIDEOS:
			// Sub-video mode without a folder yields an empty list.
			if (_currentFolder == null || _currentFolder == "")
				break;
			videoItems = VideoData.getVideoFiles(_currentFolder);
			break;
		case DIALOG_SORTVIDEOS:
			videoItems = VideoData.getAllVideoFiles();
			break;
		}
		
		// The helper is closed once the fetch is done; the sort below needs only the fetched list.
		databaseHelper.close();
		
		// A None sort type is resolved here and written back, so later reads of _sortType see the
		// default, e.g. PlayDate for the recent list.
		if (_sortType.equals(SortType.None)) {
			_sortType = getDefaultSortType();
			_sortAscending = true;
		}
	
		switch (_sortType) {
		case Ext:
			// Extension sort is skipped for folders and file-count sort applies only to folders,
			// so a stored type that does not fit the list leaves the fetched order.
			if (getSortDialogType() == DIALOG_SORTFOLDERS)
				break;
			Collections.sort(videoItems, FileItem.compareByExt);
			break;
		case FileCount:
			if (getSortDialogType() != DIALOG_SORTFOLDERS)
				break;
			Collections.sort(videoItems, FileItem.compareByCount);
			break;
		case Size:
			Collections.sort(videoItems, FileItem.compareBySize);
			break;
		case FileName:
		case FolderName:
			Collections.sort(videoItems, FileItem.compareByName);
			break;
		case PlayDate:
			// Play-date order is skipped for the recent list, which keeps VideoData's order, and
			// for folders.
			if (getSortDialogType() == DIALOG_SORTRECENT || getSortDialogType() == DIALOG_SORTFOLDERS)
				break;
			videoItems = sortByPlayDate(videoItems);
			break;
		case Duration:
			Collections.sort(videoItems, FileItem.compareByDuration);
			break;
		}
		// Descending is the ascending result reversed, e.g. [a,b,c] becomes [c,b,a]; for PlayDate
		// this puts the videos not in the recent list first.
		if (!_sortAscending) {
			videoItems = sortDescending(videoItems);
		}
		return videoItems;
	}
	
	/**
	 * Builds a new list in reverse order; the input list is left as it was.
	 */
	private ArrayList<FileItem> sortDescending(ArrayList<FileItem> fileItems){
		ArrayList<FileItem> descendingList = new ArrayList<FileItem>();
		for (int i=fileItems.size()-1;i>=0;i--)
			descendingList.add(fileItems.get(i));
		return descendingList;
	}
	
	/**
	 * Walks the recent list in order, moves the first case-insensitive path match from allItems
	 * into the result, then appends what is left in its current order. Example: recent [B,D] and
	 * all [A,B,C,D] give [B,D,A,C]. allItems is changed in place, and recent entries with no match
	 * are skipped.
	 */
	private ArrayList<FileItem> sortByPlayDate(ArrayList<FileItem> allItems) {
		ArrayList<FileItem> recentList = VideoData.getRecentVideoFile();
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		for (int i=0; i<recentList.size();i++) {
			for (int j=0;j<allItems.size();j++) {
				if (allItems.get(j).FilePath.equalsIgnoreCase(recentList.get(i).FilePath)) {
					result.add(allItems.get(j));
					allItems.remove(j);
					break;
				}
			}
		}			
		result.addAll(allItems);
		return result;
	}
	
	/**
	 * Returns a new, smaller list when the filter is on and the same list when it is off. Example:
	 * 5 folders, 2 with FileCount 0, give 3 rows and a HiddenCount of 2.
	 */
	private ArrayList<FileItem> filterFileItems(ArrayList<FileItem> allItems) {
		ArrayList<FileItem> filterList = new ArrayList<FileItem>();
		if (getSortDialogType() == DIALOG_SORTFOLDERS && _filterSelected) {
			for (int i=0; i<allItems.size();i++) {
				if (allItems.get(i).FileCount>0)
					filterList.add(allItems.get(i));
			}
		} else if (getSortDialogType() != DIALOG_SORTFOLDERS && _filterSelected){
			for (int i=0; i<allItems.size();i++) {
				if (allItems.get(i).PlayPosition>=0)
					filterList.add(allItems.get(i));
			}
		}else {
			filterList = allItems;
		}
		return filterList;
	}
	
	/**
	 * Wires the list's touch drag, tap, long-press, scroll and empty-state handlers; message 1
	 * calls it through initListView.
	 */
	private void attatchEventListener() {
		ListView list = (ListView)findViewById(R.id.ListViewVideoFile);
		OnTouchListener touchEvent = new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event ) {
				
				// Without a share helper, touches pass straight to the list and no drag can start.
				ShareHelper onlineHelper = ShareHelper.getInstance();
				if (onlineHelper == null)
					return false;
				int action = event.getAction();
				int x = (int) event.getX();
				int y = (int) event.getY();
				// ACTION_DOWN always returns false, so the list still sees the press and can fire
				// a click or a long-press.
				if (action == MotionEvent.ACTION_DOWN)
				{
					RemoteService remoteService = onlineHelper.getRemoteService();
					if (remoteService != null && remoteService.getConnected() && !remoteService.getOffline()
							&& getSortDialogType() != DIALOG_SORTFOLDERS)
					{
						_touchPoint = new Point(x, y);
						_touchInterval = System.currentTimeMillis();
					}
					else
					{
						_touchPoint = null;
					}
					_isClickEvent = true;
				}
				else if (_sampleView != null && _sampleView.getVisibility() != View.GONE && _touchPoint != null)
				{
					// A move places the thumbnail's top-left corner at the finger and returns
					// true, so the list does not scroll during a drag.
					if (action == MotionEvent.ACTION_MOVE)
					{
						_touchInterval = System.currentTimeMillis();
						DisplayMetrics metric = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metric);
						FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
						// The drop zone is reached when thumbnail width plus x plus share-panel
						// width passes the screen width, e.g. 130 + x + 40 > 1080 holds for x
						// above 910.
						highlightShareView(_sampleView.getWidth() + x + shareLayout.getWidth() > metric.widthPixels);
						layoutSampleView(x, y);
					}
					else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						// Both release and cancel end the drag, but only a release inside the drop
						// zone uploads the picked video.
						dismissSamepleView();
						expandShareView(false);
						DisplayMetrics metric = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metric);
						FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
						if (action == MotionEvent.ACTION_UP && _sampleView.getWidth()  + x  + shareLayout.getWidth() > metric.widthPixels)
						{
							ShareHelper helper = ShareHelper.getInstance();
							if (helper != null && helper.getRemoteService() != null && _waitintForUpload != null)
							{
								ArrayList<FileItem> items = new ArrayList<FileItem>();
								items.add(_waitintForUpload);
								// The upload request always carries exactly the one video picked
								// by the long-press.
								helper.askForUploading(items);
							}
						}
						_isDragging = false;
						// Returning false lets the list finish its own handling of the release.
						return false;
					}
					return true;
				}
				return false;
			}
		};
		list.setOnTouchListener(touchEvent);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's FileItem is read first; rows without one, and taps that follow a
				// long-press, are ignored.
				FileItem fileItem = (FileItem)((HashMap<?, ?>)parent.getItemAtPosition(position)).get("FileItem");
				if (fileItem != null && _isClickEvent) {
					@SuppressWarnings("unchecked")
					HashMap<String,Object> item = (HashMap<String,Object>)parent.getItemAtPosition(position);
					if (item == null)
						return;
					Boolean isDirectory = (Boolean)item.get("IsDirectory");
					// A folder with videos switches to sub-video mode for that path and reloads;
					// an empty folder only shows a message.
					if (isDirectory)
					{
						int fileCount = (Integer)item.get("FileCount");
						if (fileCount > 0)
						{
							_isShowSubVideos = true;
							_currentFolder = (String)item.get("FilePath");
							showFileList();
						}
						else
						{
							showMessage(getString(R.string.prompt_folder_novideo), Gravity.BOTTOM);
						}
							
						
					}
					else
					{
						String filePath = (String)item.get("FilePath");
						File file =new File(filePath);
						// A file missing on disk shows its path in a message instead of opening.
						if (!file.exists())
						{
							showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath), Gravity.BOTTOM);
						}
						else
						{
							ShareHelper helper = ShareHelper.getInstance();
							RemoteService remoteService=null;
							if (helper != null)
								remoteService = ShareHelper.getInstance().getRemoteService();
							
							MReliPlayerActivity mrPlayer = MReliPlayerActivity.getCurrentInstance();
							// Only when MReliPlayerActivity has a current instance does a tap on
							// an existing file do anything here.
							if (mrPlayer != null) {
								// With a remote session online, a tap opens the media-info screen
								// with position, subtitle and the player's instance key instead of
								// playing.
								if (remoteService != null && remoteService.getConnected() && !remoteService.getOffline()) {
									String mediaInfo = (String)item.get("MediaInfo");
									Intent intent = new Intent(VideoListActivity.this, MediaInfoActivity.class);
									intent.putExtra("FilePath", (String)item.get("FilePath"));
									intent.putExtra("FileSize", (String)item.get("FileSize"));
									intent.putExtra("MediaInfo", mediaInfo);
									intent.putExtra("Duration", (String)item.get("Duration"));
									intent.putExtra("Position", (Integer)item.get("PositionInt"));
									intent.putExtra("SubTitle", (String)item.get("subtitle"));
									intent.putExtra("InstanceKey", mrPlayer.getInstanceKey());
									startActivity(intent);
								}
								else  {
									// Playback gets the whole current list with the tapped path as
									// the start item, through the "notify_playactivity_begin"
									// notification.
									PlayList pl = new PlayList(_refreshFileTask.videoItems, fileItem.FilePath);
									ObserverManager.getInstance().notify("notify_playactivity_begin", null, pl);
								}
							}
						}
						
					}
					
				}
			}
		});
		// No menu items are added; the callback serves only as a long-press hook, which starts a
		// drag, opens media info or offers to remove a folder.
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				// Clearing this stops the release after this long-press from also counting as a
				// tap.
				_isClickEvent = false;
				ListView list = (ListView)findViewById(R.id.ListViewVideoFile);
				int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>)list.getAdapter().getItem(position);
				if (item != null) {
					String filePath = (String)item.get("FilePath");
					File file =new File(filePath);
					if (!file.exists())
					{
						showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath), Gravity.BOTTOM);
					}
					else
					{
						// A recorded touch point means a remote session was online at ACTION_DOWN
						// and the list is not the folder list, so a drag starts.
						if (_touchPoint != null)
						{
							byte[] sampleData = null;
							String sampleFile = (String)item.get("Sample");
							_waitintForUpload = VideoData.getContainsVideo((String)item.get("FilePath"));
							// The drag starts only if VideoData knows the path and the file still
							// exists.
							if (_waitintForUpload == null || !new File(_waitintForUpload.FilePath).exists())
								return;
							_isDragging = true;
							showSampleView(sampleFile, sampleData);
							// The thumbnail appears at the press point and the share panel widens
							// to make the drop zone.
							layoutSampleView(_touchPoint.x, _touchPoint.y);
							expandShareView(true);
							if (ShareHelper.getInstance().getRemoteService() != null)
							{
								if (Utility.stringIsEmpty(sampleFile))
									sampleFile = "";
								// An empty sample path becomes "", which names no existing file,
								// so nothing is sent for it.
								File file1 =new File(sampleFile);
								if (file1.exists())
								{
									byte[] data = new byte[(int)file1.length()];
									try {
										FileInputStream input = new FileInputStream(file1);
										// Reads until the buffer is full or the stream ends; read
										// may return fewer bytes than asked, e.g. a 5000-byte file
										// can arrive in several chunks.
										for (int i=0;i<data.length;)
										{
											int readLen = input.read(data, i, data.length - i);
											if (readLen < 0)
												break;
											i += readLen;
										}
										input.close();
										
									} catch (Exception e) {
									}
									
									// The sample bytes go with a (0,0) point and the picked video.
									ShareHelper.getInstance().sample(new Point(0, 0), data, _waitintForUpload);
								}
							}
						}
						else if (getSortDialogType() != DIALOG_SORTFOLDERS)
						{
							String mediaInfo = (String)item.get("MediaInfo");
							Intent intent = new Intent(VideoListActivity.this, MediaInfoActivity.class);
							intent.putExtra("FilePath", (String)item.get("FilePath"));
							intent.putExtra("FileSize", (String)item.get("FileSize"));
							intent.putExtra("MediaInfo", mediaInfo);
							intent.putExtra("Duration", (String)item.get("Duration"));
							startActivity(intent);
						}
						else
						{
							// On the folder list, the long-press asks before removing the folder
							// through VideoData and reloading; "No" does nothing.
							final String fPath = (String)item.get("FilePath");
							MyDialog confirmDialog = new MyDialog(VideoListActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_cancelfolder_title)
							.setMessage(R.string.dialog_cancelfolder_msg)
							.setPositiveButton(R.string.yes, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									VideoData.deleteVideoFolder(fPath);
									showFileList();
								}
							}).setNegativeButton(R.string.no, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
								}
							});
							confirmDialog.create(null).show();
						}
					}
				}
				
			}
		});
		
		list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the first visible row only when scrolling stops, under the key for the
				// current list, e.g. "5_/a_".
				if (scrollState==OnScrollListener.SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Both empty-state views open the folder list screen.
		OnClickListener noVideoLinstener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(VideoListActivity.this,FolderListActivity.class);
				startActivity(intent);
			}
		};
		findViewById(R.id.NoVideoImage).setOnClickListener(noVideoLinstener);
		findViewById(R.id.NoVideoText).setOnClickListener(noVideoLinstener);
	}

	/**
	 * Maps the tab to a dialog type: recent to SORTRECENT, videos to SORTVIDEOS, folder tab to
	 * SORTFOLDERS, or to SORTSUBVIDEOS in sub-video mode; SORTSUBVIDEOS is also the fallback for
	 * any other tab value.
	 */
	private int getSortDialogType() {
		int sortDlgType = DIALOG_SORTSUBVIDEOS;
		if (_tabIndex==TAB_RECENT)
			sortDlgType = DIALOG_SORTRECENT;
		else if (_tabIndex==TAB_VIDEO)
			sortDlgType = DIALOG_SORTVIDEOS;
		else if (_tabIndex==TAB_FOLDER && !_isShowSubVideos)
			sortDlgType = DIALOG_SORTFOLDERS;
		return sortDlgType;
	}
	
	/**
	 * Index i in this list is the sort type of radio button i in the sort dialog, so the order
	 * must match the layout's buttons. The three video lists share one set and folders use
	 * another; an unknown type gives an empty list.
	 */
	private ArrayList<SortType> getSortItems() {
		int sortDialogType = getSortDialogType();
		ArrayList<SortType> sortItems = new ArrayList<SortType>();
		switch (sortDialogType){
			case (DIALOG_SORTRECENT): {
				sortItems.add(SortType.PlayDate);
				sortItems.add(SortType.FileName);
				sortItems.add(SortType.Duration);	
				sortItems.add(SortType.Ext);	
				break;
			}
			case (DIALOG_SORTVIDEOS):{
				sortItems.add(SortType.PlayDate);
				sortItems.add(SortType.FileName);
				sortItems.add(SortType.Duration);	
				sortItems.add(SortType.Ext);	
				break;
			}
			case (DIALOG_SORTSUBVIDEOS): {
				sortItems.add(SortType.PlayDate);
				sortItems.add(SortType.FileName);
				sortItems.add(SortType.Duration);	
				sortItems.add(SortType.Ext);	
				break;
			}	
			case(DIALOG_SORTFOLDERS): {
				sortItems.add(SortType.FolderName);
				sortItems.add(SortType.Size);
				sortItems.add(SortType.Duration);
				sortItems.add(SortType.FileCount);	
				break;
			}	
		}
		return sortItems;
	}

	/**
	 * Default sort when none is stored: play date for recent, file name for video lists, folder
	 * name for folders.
	 */
	private SortType getDefaultSortType() {
		SortType sortType = SortType.None;
		int sortDialogType = getSortDialogType();
		switch(sortDialogType){
		case (DIALOG_SORTRECENT): {
			sortType = SortType.PlayDate;
			break;
		}
		case (DIALOG_SORTVIDEOS):{
			sortType = SortType.FileName;
			break;
		}
		case (DIALOG_SORTSUBVIDEOS): {
			sortType = SortType.FileName;
			break;
		}	
		case(DIALOG_SORTFOLDERS): {
			sortType = SortType.FolderName;
			break;
		}
		}
		return sortType;
	}
	
	/**
	 * Sub-video keys include the folder, so each folder keeps its own scroll position, e.g.
	 * "5_/a_" versus "3_" for all videos.
	 */
	private String getListPositionKey() {
		int sortDlgType = getSortDialogType();
		if (sortDlgType==DIALOG_SORTSUBVIDEOS)
			return String.valueOf(sortDlgType) + "_" + _currentFolder + "_";
		else
			return String.valueOf(sortDlgType) + "_";
	}
	
	private String getSortTypeName() {
		SortType sortType = _sortType;
		if (sortType.equals(SortType.None)) {
			sortType = getDefaultSortType();
		}
		// sort_items is indexed by SortType ordinal, so the string array must follow the enum's
		// order.
		return this.getResources().getStringArray(R.array.sort_items)[sortType.ordinal()];
	}
	
	/**
	 * Updates the footer, attaches the adapter, then restores the saved scroll row for the current
	 * key.
	 */
	private void bindData(SimpleAdapter listAdapter, int listViewId, int hiddenCount) {
		final ListView list =  (ListView)findViewById(listViewId);
		int sortDialogType = getSortDialogType();
		if (hiddenCount>0) {
			
			// The footer reads as a hidden-folder count or a hidden-file count, filled with
			// hiddenCount, e.g. "2".
			if (sortDialogType == DIALOG_SORTFOLDERS) {
				((TextView)_footerView.findViewById(R.id.FooterText)).setText(Utility.getStringFromFormat(getString(R.string.sort_hidden_folder_count), String.valueOf(hiddenCount)));
			} else {
				((TextView)_footerView.findViewById(R.id.FooterText)).setText(Utility.getStringFromFormat(getString(R.string.sort_hidden_file_count), String.valueOf(hiddenCount)));
			}
			_footerView.setVisibility(View.VISIBLE);
			
			// Messages 9 and 11 set the footer's height to 80 or 1 after 100 ms, once it has
			// layout params.
			SendMessage(9,100);
			list.setFooterDividersEnabled(true);
		} else {
			_footerView.setVisibility(View.GONE);
			SendMessage(11,100);
			list.setFooterDividersEnabled(false);
			
		}
		
		// A new adapter resets the list to the top, so the saved row is applied after it.
		list.setAdapter(listAdapter);
		String key = getListPositionKey();
		if (_listPosition.containsKey(key)) 
			list.setSelection(_listPosition.get(key));
	}
	

	/**
	 * Created in init on the UI thread; worker threads, timers and other classes post numbered
	 * messages to it.
	 */
	public Handler messageListener = null;

	protected void createMessageListener() {
		messageListener = new Handler() {
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				// The worker's result: show an empty view if there are no rows and none are
				// hidden, else bind, fade in and report the sort.
				case 0: {
					closeProgressBar();
					RefreshCount();
					
					final SimpleAdapter listAdapter = _refreshFileTask.ListAdapter;
					int hiddenCount=_refreshFileTask.HiddenCount;
					LinearLayout noVideo=(LinearLayout)VideoListActivity.this.findViewById(R.id.NoVideoLayout);
					LinearLayout noRecent=(LinearLayout)VideoListActivity.this.findViewById(R.id.NoRecentLayout);
					ListView list=(ListView)VideoListActivity.this.findViewById(R.id.ListViewVideoFile);
					list.setFastScrollEnabled(true);
					// With nothing to show, the top bar's right button is disabled and the empty
					// view for the tab is shown; an all-filtered list still binds so the footer
					// can be used.
					if ((listAdapter == null || listAdapter.getCount()==0) && hiddenCount == 0)
					{
						MRTopBar topBar =(MRTopBar)VideoListActivity.this.getSupportActionBar().getCustomView();
						topBar.getRightView().setEnabled(false);
						if (_tabIndex==TAB_RECENT) {
							noRecent.setVisibility(View.VISIBLE);
							noVideo.setVisibility(View.GONE);
						} else {
							noRecent.setVisibility(View.GONE);
							noVideo.setVisibility(View.VISIBLE);
						}
						list.setVisibility(View.GONE);
						break;
					}
					noRecent.setVisibility(View.GONE);
					noVideo.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					
					bindData(listAdapter, R.id.ListViewVideoFile, hiddenCount);
					
					Animation fadeIn = AnimationUtils.loadAnimation(VideoListActivity.this, R.animator.list_fade_in);
					list.startAnimation(fadeIn);
					{
						// The bottom message names the sort and, when the filter is on, appends
						// the folder or file filter label.
						String sortInfo = getString(R.string.prompt_sort) + getSortTypeName();
						if (_filterSelected) {
							if (getSortDialogType() == DIALOG_SORTFOLDERS)
								sortInfo += getString(R.string.prompt_sort_divider) + getString(R.string.sort_filter_folder);
							else
								sortInfo += getString(R.string.prompt_sort_divider) + getString(R.string.sort_filter_file);
						}
						showMessage(sortInfo, Gravity.BOTTOM);
					}				
					break;
				}
				case 1: {
					// the SD card is ready: set up the list
					findViewById(R.id.NoSDCardLayout).setVisibility(View.GONE);
					// Resetting to None makes the next load use the stored or default sort.
					_sortType = SortType.None;
					initHeaderAndFooterView();
					checkIconFolder();
					initTabs(_tabIndex);
					break;
				}
				// Message 2 reloads the list.
				case 2:{
					showFileList();
					break;
				}
				// arg1 is the upload progress percentage.
				case 18:{
					showShareProgress(msg.arg1);
					break;
				}
				case 9:
				case 11:
				{
					// Layout params stay null until the footer is attached, so the message retries
					// every 50 ms until they exist.
					ViewGroup.LayoutParams params = _footerView.getLayoutParams();
					if (params == null) {
						SendMessage(msg.what, 50);
						break;
					}
					if (msg.what == 9)
					{
						params.height = 80;
					}
					else
					{
						params.height = 1;
					}
					_footerView.setLayoutParams(params);
					break;
				}
				// Builds an upgrade dialog with a button for each non-empty link, passed as "arg1"
				// and "arg2" by SendMessage(int, String, String).
				case 12: {
					Bundle data = msg.getData();
					final String marketUrl = data.getString("arg1");
					final String officialUrl = data.getString("arg2");
					MyDialog upgradeDialog = new MyDialog(VideoListActivity.this).setIcon(R.drawable.dialog_info)
					.setTitle(R.string.update_dialog_title)
					.setMessage(R.string.update_dialog_message);
					if (!Utility.stringIsEmpty(marketUrl))
						upgradeDialog.setPositiveButton(R.string.need_package_btn_market, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse(marketUrl);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								try {
									startActivity(it);
								}
								catch (ActivityNotFoundException e) {
									// If no app can open the link, the uri goes to MRUtility's
									// handler instead of crashing.
									MRUtility.handleActivityNotFoundError(uri);
								}
							}
						});
					if (!Utility.stringIsEmpty(officialUrl))
						upgradeDialog.setNegativeButton(R.string.need_package_btn_official, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse(officialUrl);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								try {
									startActivity(it);
								}
								catch (ActivityNotFoundException e) {
									MRUtility.handleActivityNotFoundError(uri);
								}
							}
						});
					upgradeDialog.create(null).show();
					
					// Time of this prompt is stored as the last upgrade time.
					Setting.setLastUpgradeTime(System.currentTimeMillis());
					break;
				}
				// Moves the thumbnail to the point in arg1 and arg2.
				case 14: {
					layoutSampleView(msg.arg1, msg.arg2);
					break;
				}
				// arg1 of 0 shows the share panel and 1 hides it; other values are ignored.
				case 15: {
					if (msg.arg1 == 0)
						showShareView(true);
					else if (msg.arg1 == 1)
						showShareView(false);
					break;
				}
				case 16: {
					// A thumbnail sent by the remote side is ignored while a local drag is under
					// way.
					if (!_isDragging)
					{
						byte[] sampleData = (byte[])msg.obj;
						Point point = new Point(msg.arg1, msg.arg2);
						showRemoteSampleView(point, sampleData);
					}
					break;
				}
				// Sends the thumbnail's position to the remote side 200 ms later; msg.obj is the
				// last point sent, or null.
				case 17: {
					
					if (_sampleTimer != null) {
						_sampleTimer.cancel();
						_sampleTimer = null;
					}
					final Point lastPoint = (Point)msg.obj; 
					// A daemon timer, so a pending tick does not keep the process alive.
					_sampleTimer = new Timer(true);
					TimerTask timerTask = new TimerTask() {
						
						@Override
						public void run() {
							// The field is cleared first, because this task runs once and the next
							// message 17 makes a new timer.
							_sampleTimer = null;
							
							// After 10000 ms without a touch, the thumbnail is dismissed on the UI
							// thread and the 65535,65535 point, which showRemoteSampleView treats
							// as dismiss, is sent.
							if (_sampleView != null && _sampleView.getVisibility() == View.VISIBLE && System.currentTimeMillis() - _touchInterval > 10000)
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissSamepleView();
										expandShareView(false);
									}
								});
								ShareHelper.getInstance().sample(new Point(65535, 65535));
								return;
							}
							if (_sampleView != null &&_sampleView.getVisibility() != View.GONE)
							{
								int x = _sampleView.getLeft();
								int y = _sampleView.getTop();
								DisplayMetrics metric = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(metric);
								FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
								// x is the thumbnail's reach past the drop line per 1000 of its
								// width, y is its top per 1000 of the screen height. Example:
								// screen 1080x1920, width 130, share 40, left 950, top 480 give
								// (307, 250).
								Point relativePoint = new Point(((x + _sampleView.getWidth()  + shareLayout.getWidth() - metric.widthPixels) * 1000 / _sampleView.getWidth()), y * 1000 / (metric.heightPixels));
								if (relativePoint.x < 0)
									relativePoint = new Point(-100, -100);
								if (lastPoint != null)
								{
									int xD = relativePoint.x - lastPoint.x;
									int yD = relativePoint.y - lastPoint.y;
									int distance = (int)Math.sqrt(xD * xD + yD * yD);
									
									// Moves under 10 units re-post 17 without a point, so the next
									// tick skips this check and sends.
									if (distance < 10)
									{
										SendMessage(17);
										return;
									}
								}
								ShareHelper onlineHelper = ShareHelper.getInstance();
								if (onlineHelper.getRemoteService() != null)
								{
									ShareHelper.getInstance().sample(new Point(((x + _sampleView.getWidth() + shareLayout.getWidth() - metric.widthPixels) * 1000 / _sampleView.getWidth()), y * 1000 / (metric.heightPixels)));
								}
								
							}
							else
							{
								ShareHelper.getInstance().sample(new Point(65535, 65535));
							}
						}
					};
					
					_sampleTimer.schedule(timerTask, 200);
					
					break;
				}
				case 22: {
					// arg1 of 1 keeps the screen on and any other value lets it turn off.
					boolean keepOn =  (msg.arg1 == 1) ? true : false;
					ShareHelper.keepScreenOn(keepOn);
					break;
				}
				case 23: {
					
					ShareHelper.keepScreenOn(false);
					break;
				}
				}
			}
		};
	}
	
	/**
	 * Creates the icon folder from Setting if it is missing; the result of mkdirs is not checked.
	 */
	public void checkIconFolder() {
		final String iconFolder = Setting.getIconFolder();
		File destDir = new File(iconFolder);
		if (!destDir.exists())
			destDir.mkdirs();
	}

	
	/**
	 * On first use, inflates a 130x94 view parked off-screen at margins (-200,200); a file path
	 * takes priority over raw bytes.
	 */
	private void showSampleView(String file, byte[] data)
	{
		Utility.LogD("Debug", "showSampleView");
		if (_sampleView == null)
		{
			_sampleView = LayoutInflater.from(this).inflate(R.layout.sample_image, null);
			LayoutParams params = new LayoutParams(130, 94);
			params.gravity = Gravity.LEFT;
			params.setMargins(-200, 200, 0, 0);
			addContentView(_sampleView, params);	
		}
		ImageView sample = (ImageView) _sampleView.findViewById(R.id.VideoSample);
		if (!Utility.stringIsEmpty(file)) 
		{
			sample.setImageURI(Uri.parse(file));
		}
		else if (data != null)
		{
			sample.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
		
		_sampleView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Bytes show a thumbnail; otherwise the point moves or hides an existing one.
	 */
	public void showRemoteSampleView(Point point, byte[] data)
	{
		if (data != null) {
			showSampleView(null, data);
		} else if (_sampleView != null && _sampleView.getVisibility() != View.GONE)
		{
			if (point.x == 65535 && point.y == 65535)
			{
				dismissSamepleView();
			}
			else
			{
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				// Turns the 0..1000 values back into pixels, e.g. (500,250) with width 130 and
				// height 1920 gives x 65-130=-65 and y 480.
				layoutSampleView(point.x * _sampleView.getWidth() / 1000 - _sampleView.getWidth(), metric.heightPixels * point.y / 1000);
			}
		}
	}
	
	private void layoutSampleView(int x, int y)
	{
		if (_sampleView != null)
		{
			// Position is set through top and left margins, so (x,y) is the top-left corner;
			// nothing happens before the view exists.
			LayoutParams params = (LayoutParams) _sampleView.getLayoutParams();
			params.setMargins(x, y, 0, 0);
			_sampleView.setLayoutParams(params);
		}
	}
	
	/**
	 * Needs _sampleView to exist; it parks the view at its off-screen start and hides it.
	 */
	public void dismissSamepleView()
	{
		Utility.LogD("Debug", "dismissSamepleView");
		layoutSampleView(-200, 200);
		_sampleView.setVisibility(View.GONE);
	}
	
	public void showShareProgress(int rate)
	{
		ShareHelper helper = ShareHelper.getInstance();
		if (helper == null)
			return;
		LinearLayout progressContainer = (LinearLayout)findViewById(R.id.ProgressLayout);
		LinearLayout fullContainer = (LinearLayout)progressContainer.getParent();
		ViewGroup.LayoutParams params = progressContainer.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		}
		// The progress bar's height is its parent's height times rate/100, e.g. 600 at 25 gives
		// 150.
		params.height = fullContainer.getHeight() * rate / 100;
		progressContainer.setLayoutParams(params);
		TextView progressText = (TextView)findViewById(R.id.ProgressText);
		// The percentage label hides at 0 and 100 and otherwise sits just below the bar's height,
		// e.g. "25%".
		if (rate == 0 || rate == 100)
		{
			progressText.setVisibility(View.GONE);
		}
		else
		{
			progressText.setVisibility(View.VISIBLE);
			progressText.setText(String.format("%d%%", rate));
			
			FrameLayout.LayoutParams pParams = (FrameLayout.LayoutParams)progressText.getLayoutParams();
			if (pParams == null)
			{
				pParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			pParams.gravity = Gravity.RIGHT;
			pParams.setMargins(0, params.height, fullContainer.getWidth(), 0);
			progressText.setLayoutParams(pParams);
		}
	}
	
	
	public void showShareView(boolean show)
	{
		FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
		if (show)
		{
			shareLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hiding the panel also resets its progress bar to 0.
			showShareProgress(0);
			shareLayout.setVisibility(View.GONE);
		}
	}
	
	public void expandShareView(boolean expand)
	{
		FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
		LinearLayout fullLayout = (LinearLayout)findViewById(R.id.ProgressFullLayout);
		android.view.ViewGroup.LayoutParams params = shareLayout.getLayoutParams();
		if (params == null)
		{
			params = new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		}
		// Expanding makes the share panel 20 times the ProgressFullLayout's width and collapsing
		// restores 1 time, e.g. 6 px becomes 120 px.
		if (expand)
			params.width = fullLayout.getWidth() * 20;
		else
			params.width = fullLayout.getWidth() * 1;
		shareLayout.setLayoutParams(params);
	}
	
	public void highlightShareView(boolean expand)
	{
		
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
          case DIALOG_STYLE:
	      	{
	      		String[] styleItems = this.getResources().getStringArray(R.array.setting_playstyle_items);
				String currentStyle = Setting.getPlayStyle();
				int styleIndex = 0;
				// Preselects the stored style; the last match wins and no match gives index 0.
				for (int i=0;i<styleItems.length;i++)
				{
					if (styleItems[i].equals(currentStyle)) {
						styleIndex = i;
					}
				}
	            dialog = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.dialog_info)
	                .setTitle(R.string.setting_playstyle_title)
	                .setSingleChoiceItems(styleItems, styleIndex, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	_currentStyle=whichButton;
	                    }
	                })
	                .setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	String[] styleItems = VideoListActivity.this.getResources().getStringArray(R.array.setting_playstyle_items);
                    		String style;
                    		// An index past the end falls back to the first style.
                    		if (_currentStyle>styleItems.length-1)
                    			style=styleItems[0];
                    		else
                    			style=styleItems[_currentStyle];
                    		Setting.setPlayStyle(style);
	                    }
	                })
	                .setNegativeButton(R.string.setting_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    
	                    }
	                })
	                .create();
				break;
	      	}
          case DIALOG_CLEARRECENT:
        	  dialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
						.setTitle(R.string.setting_clear_title)
						.setMessage(R.string.setting_clear_msg)
						.setPositiveButton(R.string.setting_clear, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Clears recent and playback history, refreshes all video data,
								// reloads, and sends message 29 to the player if one exists.
								MRUtility.clearRecentVideo();
								MRUtility.clearPlayVideoTrace();
								VideoData.RefreshAllVideoFiles();
								showFileList();
								MReliPlayerActivity mrPlayer = MReliPlayerActivity.getCurrentInstance();
								if (mrPlayer != null)
									mrPlayer.SendMessage(29);
							}
						}).setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
							
							}
						}).create(null);
        	  break;
          case DIALOG_SORTRECENT:
          case DIALOG_SORTVIDEOS:
          case DIALOG_SORTFOLDERS: 
          case DIALOG_SORTSUBVIDEOS:{
        	View sortView = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.sortdialog, null, false);
    		
        	Dialog sortDialog = new MyDialog(VideoListActivity.this)
    		.addView(sortView).setNegativeButton(R.string.back, new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
    			}
    		}).create(null);
        	final Dialog dlg = sortDialog;
			final CheckBox checkbox = (CheckBox)sortView.findViewById(R.id.checkBox1);
			if (id == DIALOG_SORTFOLDERS) {
				checkbox.setText(R.string.sort_filter_folder);
			}else {
				checkbox.setText(R.string.sort_filter_file);
			}
			// The old listener is removed first, then the box is set to the current filter state.
			checkbox.setOnClickListener(null);
			checkbox.setChecked(_filterSelected);
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the new filter state for this dialog type, closes the dialog and
					// reloads.
					_filterSelected  = checkbox.isChecked();
					Setting.setFilterSelected(getSortDialogType(), _filterSelected);
					dlg.dismiss();
					showFileList();
				}
			});
			final RadioGroup radiogroup = (RadioGroup)sortView.findViewById(R.id.radioGroup_sort);
			OnClickListener clickListener = new OnClickListener() {

				public void onClick(View v) {
					int selected = v.getId();
					String[] sortItems = getResources().getStringArray(R.array.sort_items);
					ArrayList<SortType> sortTypeItems = getSortItems();
					for (int i=0;i<radiogroup.getChildCount();i++)
					{
						if (((RadioButton)radiogroup.getChildAt(i)).getId() == selected)
						{
							// Tapping the current sort flips its direction, and another sort
							// starts ascending, e.g. FileName asc, tap FileName gives desc, tap
							// Duration gives Duration asc.
							if (_sortType.equals(getSortItems().get(i)))
								_sortAscending = !_sortAscending;
							else
							{
								_sortType = getSortItems().get(i);
								_sortAscending = true;
							}
							// Stored per dialog type, so showFileList reads this choice back on
							// the next load.
							Setting.setSortSelected(getSortDialogType(), _sortType, _sortAscending);
							if (_sortAscending)
								((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()] + getString(R.string.sort_asc));
							else
								((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()] + getString(R.string.sort_desc));
						}
						else
						{
							((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()]);
						}

					}
					dlg.dismiss();
					showFileList();
				}
			};
			
			// Highlights a button while pressed; returning false leaves click handling to the
			// click listener.
			OnTouchListener touchListener = new OnTouchListener(){

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN)
					{
						view.setBackgroundResource(R.color.selected_item_bg);
					}
					else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						view.setBackgroundResource(0);
					}
					return false;
				}
			};
			String[] sortItems = getResources().getStringArray(R.array.sort_items);
			ArrayList<SortType> sortTypeItems = getSortItems();
			// Resolves None so the default's button is checked and labelled with a direction.
			if (_sortType.equals(SortType.None))
			{
				_sortType = getDefaultSortType();
				_sortAscending = true;
			}
			// Each radio button's index picks its sort type, so the layout must not have more
			// buttons than getSortItems returns.
			for (int i=0;i<radiogroup.getChildCount();i++)
			{
				((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()]);
				((RadioButton)radiogroup.getChildAt(i)).setOnClickListener(clickListener);
				((RadioButton)radiogroup.getChildAt(i)).setOnTouchListener(touchListener);
				if (_sortType.equals(sortTypeItems.get(i)))
				{
					((RadioButton)radiogroup.getChildAt(i)).setChecked(true);
					if (_sortAscending)
						((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()] + getString(R.string.sort_asc));
					else
						((RadioButton)radiogroup.getChildAt(i)).setText(sortItems[sortTypeItems.get(i).ordinal()] + getString(R.string.sort_desc));
				}
			}
			dialog = sortDialog;
			break;
          }
        }
		return dialog;
	}
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
        case DIALOG_SORTRECENT:
        case DIALOG_SORTVIDEOS:
        case DIALOG_SORTFOLDERS: 
        case DIALOG_SORTSUBVIDEOS:{
    		// The dialog is reused, so its checkbox is set again from _filterSelected each time it
    		// is shown.
    		final CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.checkBox1);
			checkbox.setChecked(_filterSelected);
			break;
		}
		default:{
			break;
		}
		}
    }
	
	/**
	 * Every overload below drops the message while the handler is null, before init or after
	 * onDestroy.
	 */
	public void SendMessage(int what) {
		if (messageListener!=null)
			messageListener.sendEmptyMessage(what);
	}

    public void SendMessage(int what,long delay) {
    	if (messageListener!=null)
    		messageListener.sendEmptyMessageDelayed(what,delay);
	}
    
    /**
     * String arguments travel in the bundle under "arg1" and "arg2", the keys message 12 reads;
     * null ones are left out.
     */
    public void SendMessage(int what, String arg1, String arg2) {
		if (messageListener!=null)
		{
			Message m = new Message();
			m.what=what;
			Bundle data = new Bundle();
			if (arg1 != null)
				data.putString("arg1", arg1);
			if (arg2 != null)
				data.putString("arg2", arg2);
			m.setData(data);
			messageListener.sendMessage(m);
		}
	}
    
    /**
     * Used for messages with two int values, such as positions (14), visibility (15) and progress
     * (18).
     */
    public void SendMessage(int what, int arg1, int arg2) {
		if (messageListener!=null)
		{
			Message m = messageListener.obtainMessage();
			m.what=what;
			m.arg1=arg1;
			m.arg2=arg2;
			messageListener.sendMessage(m);
		}
	}
	
	public void SendMessage(int what, Bundle data) {
		if (messageListener!=null)
		{
			Message m = messageListener.obtainMessage();
			m.what=what;
			m.setData(data);
			messageListener.sendMessage(m);
			
		}
	}
	
	public void SendMessage(Message m) {
		if (messageListener!=null)
		{
			messageListener.sendMessage(m);
		}
	}
	
	/**
	 * Polls storage once a second with no limit, then posts message 1; an interrupt is printed and
	 * polling goes on.
	 */
	public class CheckSDCardTask implements Runnable {

		@Override
		public void run() {
			while (true) {
				if (Setting.isSDCardOK()) 
					break;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			SendMessage(1);
		}
		
	}
	
	/**
	 * Worker task; its public fields are read on the UI thread after it posts message 0.
	 */
	public class RefreshFileTask implements Runnable {
		public ArrayList<FileItem> videoItems = null;
		public SimpleAdapter ListAdapter;
		public ArrayList<HashMap<String,Object>> listItem;
		public int HiddenCount;
		@Override
		public void run() {
			int sortDlgType=getSortDialogType();
			videoItems=getFileList(sortDlgType);
			// HiddenCount is the number of items the filter removed, e.g. 10 before and 7 after
			// gives 3.
			int beforeCount=videoItems.size();
			videoItems=filterFileItems(videoItems);
			int afterCount=videoItems.size();
			HiddenCount = beforeCount - afterCount;
			listItem = new ArrayList<HashMap<String,Object>>();
			int size = videoItems.size();
			for (int i = 0; i < size; i++) {
				FileItem item = videoItems.get(i);
				// If storage goes away during the loop, the task stops without posting message 0.
				if (!Setting.isSDCardOK())
					return;
				File videoFile = new File(item.FilePath);
				// A folder missing on disk is dropped from VideoData and gets no row; missing
				// files still get rows.
				if (!videoFile.exists() && item.IsDirectory) {
					VideoData.deleteVideoFolder(item.getFolderPath());
				}
				else
				{
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("FilePath", item.FilePath);
					map.put("FileName", MRUtility.getCovertPath(item.getFileName(),VideoListActivity.this));
					map.put("FolderConvertPath", MRUtility.getCovertPath(item.getFolderPath(),VideoListActivity.this));
					map.put("FolderPath", item.getFolderPath());	
					map.put("FileSize", item.getSize());
					map.put("Sample", item.Sample);
					map.put("MediaInfo", item.MediaInfo);
					map.put("IsDirectory", item.IsDirectory);
					map.put("Duration", item.getDuration());
					map.put("subtitle", item.subtitle);
					map.put("FileItem", item);
					// Video rows store raw numbers next to the display strings for the play action
					// and the media-info screen; folder rows get FileCount and blank position.
					if (!item.IsDirectory)
					{
						if (item.PlayPosition>=0)
							map.put("Position",item.getPosition());
						else
							map.put("Position", getString(R.string.play_completed));
						map.put("PositionInt",item.PlayPosition);
						map.put("FileSizeLong",item.FileSize);
						map.put("DurationInt",item.Duration);
						map.put("Ext",item.getExt());
						int progress = 0;
						// Progress is ceil(position*100/duration), e.g. 30000 of 120000 gives 25;
						// a negative position gives 100, and no position or duration gives 0.
						if (item.Duration > 0  && item.PlayPosition > 0) {
							progress = (int) Math.ceil(item.PlayPosition*100.0f/item.Duration);
						} else if (item.PlayPosition<0) {
							progress = 100;
						}
						map.put("DurationBar", progress);
						map.put("FileCount",-1);
						
					}
					else
					{
						map.put("FileCount", item.FileCount);
						map.put("Position", "");
						map.put("DurationBar", -1);
						map.put("Ext", null);
					}
					// Stored as 0 or 1 by row index and bound to the row layout.
					map.put("Background", i % 2);
					listItem.add(map);
				}
			}
			// The folder list and the video lists use different row layouts and key sets.
			if (sortDlgType == DIALOG_SORTFOLDERS ) {
				ListAdapter = new SimpleAdapter(VideoListActivity.this, listItem,
						R.layout.folder_file_layout, 
						new String[] {"FileName","FolderConvertPath","FileSize","Duration","Sample","FileCount","Background"}, 
						new int[] {R.id.VideoItemFileName,R.id.VideoItemFolderPath,R.id.VideoItemFileSize,
						 R.id.VideoItemDuration,R.id.VideoSample,R.id.VideoItemFileCount,R.id.VideoItemLayout});
			} else {
				ListAdapter = new SimpleAdapter(VideoListActivity.this, listItem,
						R.layout.video_file_layout, 
						new String[] {"FileName","FolderConvertPath","FileSize","Duration","Position","Sample","DurationBar","Background"}, 
						new int[] {R.id.VideoItemFileName,R.id.VideoItemFolderPath,R.id.VideoItemFileSize,
						 R.id.VideoItemDuration,R.id.VideoItemPosition,R.id.VideoSample,R.id.Duration_Bar,R.id.VideoItemLayout});
			}
			// Custom binding for samples, text and layouts; false leaves a view to SimpleAdapter's
			// default binding.
			ListAdapter.setViewBinder(new ViewBinder(){
				@Override
				public boolean setViewValue(View view, Object data,String textRepresentation){
					if (view instanceof ImageView)
					{
						if (view.getId() == R.id.VideoSample)
						{
							// Rows without a sample hide the image view.
							if (data != null)
							{
								view.setVisibility(View.VISIBLE);
								((ImageView) view).setImageURI(Uri.parse((String)data));
								int vHeight = view.getHeight();
								int vWidth = view.getWidth();
							}
							else
							{
								view.setVisibility(View.GONE);
							}
						}
					}
					else if (view instanceof EllipsizingTextView)
					{
						// Caps the ellipsized text at three lines, then lets the adapter set the
						// text.
						EllipsizingTextView textView = (EllipsizingTextView)view;
						textView.setMaxLines(3);
						// let the adapter bind the text itself
						return false;
					}
					else if (view instanceof TextView)
					{
						((TextView)view).setText(data.toString());
					}
					else if (view instanceof LinearLayout){
						// A LinearLayout target hides its parent when that parent is also a
						// LinearLayout.
						ViewParent pView = view.getParent();
						if (pView!=null && pView instanceof LinearLayout)
							((LinearLayout)pView).setVisibility(View.GONE);
					}
					else
					{
						return false;
					}
					return true;
				}
			});
			
			// Hands the result to the UI-thread handler, which binds it in message 0.
			SendMessage(0);
		}
		
	}
	@Override
	public void notify(final String name, final Object sender, final Object data) {
		if (name.equals("notify_localvideo_position_changed")) {
			videoPlayPositionChanged((String)sender,(Integer)data);
		} else if (name.equals("notify_localvideolist_changed")) {
			showFileList();
		}
	}
}
