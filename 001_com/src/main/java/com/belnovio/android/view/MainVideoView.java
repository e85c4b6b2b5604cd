/*
 * Shows the player's library as a tabbed list: recent videos, all videos, and video folders, where
 * opening a folder switches to that folder's videos. showFileList reads the saved sort and filter
 * choice for the current list type and starts a RefreshFileTask on a worker thread. That task
 * loads, sorts, filters and maps the items into a SimpleAdapter, then hands itself to the Handler
 * from createMessageListener as message 0, which binds the adapter on the UI thread. The list type
 * from getSortDialogType keys the saved sort settings, the sort options, the dialogs and the saved
 * scroll positions. While a remote share service is connected, a long press drags a thumbnail
 * sample toward the share area to upload the file, and messages 14 to 17 plus a Timer exchange
 * sample positions with the remote side.
 */
package com.belnovio.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.MediaInfoActivity;
import com.belnovio.android.activity.ShareHelpActivitys;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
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
 * The view expects to live inside MReliPlayerActivity. Both constructors cast the context to it,
 * so any other context fails with a ClassCastException during construction.
 */
public class MainVideoView extends MainView {

	/**
	 * Values of _tabIndex. The tab click handler maps the tag of the tapped tab onto these, and
	 * getSortDialogType turns them into one of the list types below.
	 */
	public static final int TAB_RECENT = 0;
	public static final int TAB_VIDEO = 1;
	public static final int TAB_FOLDER = 2;
	
	/**
	 * Ids passed to _context.showDialog and handled by createDialog and prepareDialog. The four
	 * sort ids also name the list type and serve as the key for the saved sort and filter settings
	 * and for _listPosition.
	 */
	private static final int DIALOG_STYLE = 1;
	private static final int DIALOG_SORTRECENT = 2;
	private static final int DIALOG_SORTVIDEOS = 3;
	private static final int DIALOG_SORTFOLDERS = 4;
	private static final int DIALOG_SORTSUBVIDEOS = 5;
	private static final int DIALOG_CLEARRECENT = 6;
	private static final int MENU_PLAYFROMBEGINNING = 1;
	private static final int MENU_FILEINFO = 2;
	private static final int MENU_DELETE = 3;
	/**
	 * None means the default for the current list type has not been applied yet; getFileList and
	 * createDialog replace it with getDefaultSortType and reset the order to ascending.
	 */
	private SortType _sortType = SortType.None;
	private Boolean _sortAscending = true;
	/**
	 * Path of the folder opened from the folder tab. It selects the files for the sub-video list
	 * and is part of that list's scroll-position key.
	 */
	private String _currentFolder;
	/**
	 * Library entry picked by the last drag-capable long press; it is uploaded when the sample is
	 * released over the share area.
	 */
	private FileItem _waitintForUpload;
	private int _tabIndex;
	/**
	 * First visible row per list, keyed by getListPositionKey. It is stored when scrolling stops
	 * and restored by bindData after the next load of the same list.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	
	protected MReliPlayerActivity _context;
	/**
	 * The running refresh; showFileList refuses to start another while this thread is alive.
	 */
	private RefreshFileTask _refreshFileTask;
	private Thread _refreshFileThread;
	private int _currentStyle;
	private View _headerView;
	private View _footerView;
	private View _sampleView;
	private Timer _sampleTimer;
	/**
	 * Touch-down point, set only while a remote service is connected and the folder list is not
	 * showing, otherwise null. A non-null value is what lets a long press start a drag.
	 */
	private Point _touchPoint;
	/**
	 * Time of the last touch down or move during a drag. The sample timer dismisses the sample
	 * once this is more than 10 seconds old.
	 */
	private long _touchInterval;
	/**
	 * True from the start of a local drag until release; while it is set, message 16 ignores
	 * samples coming from the remote side.
	 */
	private boolean _isDragging;
	private Dialog _searchDialog;
	private boolean _filterSelected;
	private PopupWindow _sortDialog;
	/**
	 * Reset to true on every touch down and cleared when a context menu opens, so the item click
	 * that can follow a long press is ignored.
	 */
	private boolean _isClickEvent;
	/**
	 * True while the folder tab shows the videos of _currentFolder instead of the folder list; any
	 * tab change or a header click clears it.
	 */
	private boolean _isShowSubVideos;
	
	public MainVideoView(Context context) {
		super(context);
		_context = (MReliPlayerActivity)context;
		LayoutInflater.from(context).inflate(R.layout.mainvideo, this, true);
	}
	
	public MainVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = (MReliPlayerActivity)context;
		LayoutInflater.from(context).inflate(R.layout.mainvideo, this, true);
	}

	/**
	 * Stops the sample relay timer first so that no scheduled task touches this view after the
	 * parent has torn it down.
	 */
	@Override
	public void destory() {
		if (_sampleTimer != null) {
			_sampleTimer.cancel();
			_sampleTimer.purge();
			_sampleTimer = null;
		}
		super.destory();
	}
	
	public Dialog getSearchDialog() {
		return _searchDialog;
	}
	
	/**
	 * Sets up the tabs and then waits for external storage. Message 1 does the rest of the setup,
	 * either shortly after this call or, when the card is missing, once CheckSDCardTask sees the
	 * card.
	 */
	@Override
	protected void init() {
		super.init();
		_tabIndex = 0;
		topBarView.setTabs(new int[] { R.string.tab_recent, R.string.tab_video,
				R.string.tab_folder }, new OnClickListener() {

			public void onClick(View v) {
				if(_sortDialog != null && _sortDialog.isShowing())
					_sortDialog.dismiss();
				// Each tab view carries its index as a String tag. Any index other than 0 or 1
				// selects the folder tab.
				int index = Integer.parseInt((String) v.getTag());
				if(index == 0)
					_tabIndex = TAB_RECENT;
				else if(index == 1)
					_tabIndex = TAB_VIDEO;
				else
					_tabIndex = TAB_FOLDER;
				// Switching tabs always leaves the drill-down into a folder, so the folder tab
				// opens on its folder list again.
				_isShowSubVideos = false;
				setRightButton(_tabIndex);
				if (Setting.isSDCardOK())
					initTabs(_tabIndex);
				else
					_context.showMessage(_context.getString(R.string.nosd_msg),
							Gravity.BOTTOM, null);
			}
		});
		topBarView.setSelectedIndex(0);
		setRightButton(_tabIndex);
		ListView list = (ListView) findViewById(R.id.ListViewVideoFile);
		// Without storage the start screen and the list are hidden and a no-card layout is shown.
		// A polling thread then delivers message 1 when the card becomes available.
		if (!Setting.isSDCardOK()) {
			_context.getStartLayout().setVisibility(View.GONE);
			findViewById(R.id.NoSDCardLayout).setVisibility(View.VISIBLE);
			list.setVisibility(GONE);
			Thread thread = new Thread(new CheckSDCardTask());
			thread.start();
		} else
			SendMessage(1, 50);
		TextView textView = (TextView) findViewById(R.id.VerticalTextView);
		Animation animation = AnimationUtils.loadAnimation(_context,
				R.anim.verticalview);
		animation.setFillAfter(true);
		textView.setAnimation(animation);
		// If a remote service was already connected before this view was built, the share area is
		// shown at once instead of waiting for message 15.
		ShareHelper shareHelp = ShareHelper.getInstance();
		if (shareHelp != null) {
			RemoteService remoteService = shareHelp.getRemoteService();
			if (remoteService != null && remoteService.getConnected()
					&& !remoteService.getOffline())
				showShareView(true);
		}
	}
	
	/**
	 * The recent tab gets a clear button that asks before clearing and only when the recent list
	 * has entries. The other tabs get a filter button that opens the sort dialog of the current
	 * list type. showFileList later switches this button's icon between filter and filter_no.
	 */
	protected void setRightButton(int tabIndex) {
		if (tabIndex == 0) {
			topBarView.setRightButton(0,
					R.drawable.download_clear, new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(VideoData.getRecentVideoFile().size() > 0)
								_context.showDialog(DIALOG_CLEARRECENT);
							else
								_context.showMessage(_context.getString(R.string.norecent_msg), Gravity.BOTTOM, null);
						}
					});
		} else {
			topBarView.setRightButton(0, R.drawable.filter_no,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Setting.isSDCardOK()) {
								_context.showDialog(getSortDialogType());
							} else
								_context.showMessage(_context
												.getString(R.string.nosd_msg),
										Gravity.BOTTOM, null);
						}
					});
		}
	}
	
	/**
	 * The header row is shown only in the sub-video list, and tapping it returns to the folder
	 * list. The footer reports how many items the filter hid, and tapping it turns the filter off
	 * for the current list type and reloads. Message 1 calls this once before initTabs, so both
	 * rows exist before bindData first sets an adapter and resizes them.
	 */
	private void initHeaderAndFooterView() {
		ListView list = (ListView)findViewById(R.id.ListViewVideoFile);
		_headerView = LayoutInflater.from(_context).inflate(R.layout.header_layout, null, false);
		_headerView.setVisibility(GONE);
		_headerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_isShowSubVideos = false;
				showFileList();
			}
		});
		_footerView = LayoutInflater.from(_context).inflate(R.layout.footer_layout, null, false);
		_footerView.setVisibility(GONE);
		_footerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_filterSelected = false;
				Setting.setFilterSelected(getSortDialogType(), _filterSelected);
				showFileList();
			}
		});
		list.addHeaderView(_headerView);
		list.addFooterView(_footerView);
	}
	
	/**
	 * The short delay lets the tab change settle before loading. The listeners are attached again
	 * on every tab change; each setter replaces the previous listener.
	 */
	private void initListView() {
		View list = findViewById(R.id.ListViewVideoFile);
		list.postDelayed(new Runnable() {
			public void run() {
				showFileList();
				attatchEventListener();
			}
		}, 20);
	}
	
	/**
	 * Chooses the start tab. It opens the recent tab if any recent entry has a non-negative
	 * PlayPosition, since RefreshFileTask treats a negative position as played to the end.
	 * Otherwise it opens the all-videos tab when any video is known, and the folder tab when none
	 * is.
	 */
	private void initTabIndex() {
		ArrayList<FileItem> list = VideoData.getRecentVideoFile();
		boolean b = false;
		for(int i = 0; i < list.size(); i ++) {
			if(list.get(i).PlayPosition >= 0) {
				b = true;
				break;
			}
		}
		if(b)
			_tabIndex = 0;
		else {
			if(VideoData.getAllVideoFiles().size() > 0)
				_tabIndex = 1;
			else
				_tabIndex = 2;
		}
	}
	
	private void initTabs(int tabIndex) {
		topBarView.setSelectedIndex(tabIndex);
		setRightButton(tabIndex);
		initListView();
	}
	
	public void initToolbar() {
	}

	private void RefreshCount() {
		
	}
	
	/**
	 * Reloads only when the visible tab is among the given indices. For example, {1, 2} reloads
	 * while the video or folder tab is shown, and while the recent tab is shown it only calls
	 * RefreshCount.
	 */
	public void RefreshFileList(int[] tabs) {
		boolean b = false;
		for(int t : tabs) {
			if(t == _tabIndex) {
				showFileList();
				b = true;
				break;
			}
		}
		if(!b)
			RefreshCount();
	}
	
	public void showFileList() {
		// A request made while a load is running is dropped, not queued, so that load's result is
		// the one shown.
		if (_refreshFileThread != null && _refreshFileThread.isAlive())
			return;
		// The saved setting is an array holding the SortType first and the ascending flag second,
		// stored per list type.
		Object[] sort = Setting.getSortSelected(getSortDialogType());
		_sortType = (SortType)sort[0];
		_sortAscending = (Boolean)sort[1];
		_filterSelected = Setting.getFilterSelected(getSortDialogType());
		// The recent tab's right button is the clear button, so only the other tabs get the filter
		// icon that shows whether the filter is on.
		if(_tabIndex != TAB_RECENT) {
			if(_filterSelected)
				((Button)findViewById(R.id.btn_right)).setBackgroundResource(R.drawable.filter);
			else
				((Button)findViewById(R.id.btn_right)).setBackgroundResource(R.drawable.filter_no);
		}
		// While the start screen is up it acts as the loading indicator; otherwise a progress bar
		// shows until message 0 closes it.
		if (_context.getStartLayout().getVisibility() == View.GONE)
			_context.showProgressBar();
		// Message 0 carries this task and reads ListAdapter and HiddenCount from it.
		_refreshFileTask = new RefreshFileTask();
		_refreshFileThread = new Thread(_refreshFileTask);
		_refreshFileThread.start();
	}
	
	/**
	 * Returns the items of the given list type in the chosen order. With no DatabaseHelper
	 * instance it returns an empty list and skips sorting. The helper is closed right after the
	 * query.
	 */
	private ArrayList<FileItem> getFileList(int sortDialogType) {
		int type = sortDialogType;
		ArrayList<FileItem> fileItems = null;
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper == null) {
			fileItems = new ArrayList<FileItem>();
		} else {
			fileItems = new ArrayList<FileItem>();
			switch (type) {
			case DIALOG_SORTRECENT:
				fileItems = VideoData.getRecentVideoFile();
				break;
			case DIALOG_SORTVIDEOS:
				fileItems = VideoData.getAllVideoFiles();
				break;
			case DIALOG_SORTFOLDERS:
				fileItems = helper.getVideoFolder();
				break;
			case DIALOG_SORTSUBVIDEOS:
				// The sub-video list without a current folder stays as the empty list created
				// above.
				if(_currentFolder != null && !_currentFolder.equals("")) {
					fileItems = VideoData.getVideoFiles(_currentFolder);
				}		
				break;
			}
			helper.close();
			// The first load after setup has no stored choice yet, so it falls back to the list's
			// default in ascending order.
			if (_sortType.equals(SortType.None)) {
				_sortType = getDefaultSortType();
				_sortAscending = true;
			}
			switch (_sortType) {
			case FileName:
			case FolderName:
				Collections.sort(fileItems, FileItem.compareByName);
				break;
			case Duration:
				Collections.sort(fileItems, FileItem.compareByDuration);
				break;
			case Size:
				Collections.sort(fileItems, FileItem.compareBySize);
				break;
			case PlayDate:
				// Play-date order is skipped for the recent list and the folder list; those keep
				// the order their source returned.
				if (getSortDialogType() == DIALOG_SORTRECENT || getSortDialogType() == DIALOG_SORTFOLDERS)
					break;
				fileItems = sortByPlayDate(fileItems);
				break;
			case FileCount:
				// File count only applies to folders, and extension order never does; in both
				// cases the other lists keep their loaded order.
				if (getSortDialogType() == DIALOG_SORTFOLDERS) {
					Collections.sort(fileItems, FileItem.compareByCount);
				}
				break;
			case Ext:
				if (getSortDialogType() == DIALOG_SORTFOLDERS)
					break;
				Collections.sort(fileItems, FileItem.compareByExt);
				break;
			}
			// Descending order is the ascending result reversed, not a second sort.
			if (!_sortAscending)
				fileItems = sortDescending(fileItems);		
		}			
		return fileItems;
	}

	/**
	 * Copies the list in reverse into a new list. For example [a, b, c] becomes [c, b, a], and an
	 * empty list gives an empty list.
	 */
	private ArrayList<FileItem> sortDescending(ArrayList<FileItem> fileItems) {
		ArrayList<FileItem> results = new ArrayList<FileItem>();
		int i = fileItems.size() - 1;
		while (i >= 0) {
			results.add(fileItems.get(i));
			i--;
		}
		return results;
	}

	/**
	 * Puts items that also appear in the recent list first, in recent-list order, compared by path
	 * ignoring case; the rest follow in their current order. Matches are removed from the list
	 * passed in. For example, with recent [B, X] and items [A, B, C] the result is [B, A, C], and
	 * X is ignored.
	 */
	private ArrayList<FileItem> sortByPlayDate(ArrayList<FileItem> fileItems) {
		ArrayList<FileItem>recentVideoList = VideoData.getRecentVideoFile();
		ArrayList<FileItem>results = new ArrayList<FileItem>();
		for (int i = 0; i < recentVideoList.size(); i++) {
			for (int j = 0; j < fileItems.size(); j++) {
				if (fileItems.get(j).FilePath.equalsIgnoreCase(recentVideoList.get(i).FilePath)) {
					results.add(fileItems.get(j));
					fileItems.remove(j);
					break;
				}
			}
		}
		results.addAll(fileItems);
		return results;
	}

	/**
	 * With the filter on, the folder list keeps only folders that hold at least one video, and the
	 * other lists keep only items with a non-negative PlayPosition, so fully played videos drop
	 * out. With the filter off the same list object is returned. RefreshFileTask counts the
	 * difference as hidden items.
	 */
	private ArrayList<FileItem> filterFileItems(
			ArrayList<FileItem> fileItems) {
		ArrayList<FileItem> results = new ArrayList<FileItem>();
		if (getSortDialogType() == DIALOG_SORTFOLDERS && _filterSelected) {
			for (int i = 0; i < fileItems.size(); i++) {
				if (fileItems.get(i).FileCount > 0) {
					results.add(fileItems.get(i));
				}
			}
		} else if (getSortDialogType() != DIALOG_SORTFOLDERS && _filterSelected) {
			for (int i = 0; i < fileItems.size(); i++) {
				if (fileItems.get(i).PlayPosition >= 0) {
					results.add(fileItems.get(i));
				}
			}
		} else
			results = fileItems;
		return results;
	}
	
	private void attatchEventListener() {
		ListView list = (ListView) findViewById(R.id.ListViewVideoFile);
		OnTouchListener onTouchListener = new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				int action = event.getAction();
				int x = (int) event.getX();
				int y = (int) event.getY();
				// A drag can only start when the remote side is connected and online and the list
				// shows videos; otherwise the null _touchPoint blocks the drag in the context menu
				// handler.
				if (action == MotionEvent.ACTION_DOWN) {
					RemoteService remoteService = ShareHelper.getInstance().getRemoteService();
					if (remoteService != null && remoteService.getConnected()
							&& !remoteService.getOffline() && getSortDialogType() != DIALOG_SORTFOLDERS) {
						_touchPoint = new Point(x, y);
						_touchInterval = System.currentTimeMillis();
					} else
						_touchPoint = null;
					_isClickEvent = true;					
				} else if (_sampleView != null
						&& _sampleView.getVisibility() != GONE
						&& _touchPoint != null) {
					// Once the sample is visible, moves and releases belong to the drag, so the
					// list must not scroll.
					consume = true;
					if (action == MotionEvent.ACTION_MOVE) {
						_touchInterval = System.currentTimeMillis();
						DisplayMetrics dm = new DisplayMetrics();
						_context.getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
						FrameLayout layout = (FrameLayout) _context
								.findViewById(R.id.ShareLayout);
						// The sample counts as over the share area when x plus the sample width
						// reaches past the screen width minus the share area's width. With a 480
						// px screen, a 40 px share area and the 130 px sample, any x above 310
						// highlights.
						boolean highlighted = _sampleView.getWidth() + x
								+ layout.getWidth() > dm.widthPixels;
						highlightShareView(highlighted);
						// The sample's top-left corner follows the finger.
						layoutSampleView(x, y);
					} else if (action == MotionEvent.ACTION_CANCEL
							|| action == MotionEvent.ACTION_UP) {
						// A release or cancel always ends the drag and collapses the share area;
						// only a release over the share area uploads.
						dismissSamepleView();
						expandShareView(false);
						DisplayMetrics dm = new DisplayMetrics();
						_context.getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
						FrameLayout layout = (FrameLayout) _context
								.findViewById(R.id.ShareLayout);
						boolean highlighted = _sampleView.getWidth() + x
								+ layout.getWidth() > dm.widthPixels;
						// dropping the sample onto the share area uploads the file
						if (action == MotionEvent.ACTION_UP && highlighted) {
							ShareHelper shareHelp = ShareHelper.getInstance();
							if (shareHelp != null
									&& shareHelp.getRemoteService() != null
									&& _waitintForUpload != null) {
								ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
								fileItems.add(_waitintForUpload);
								shareHelp.askForUploading(fileItems);
							}
						}				
						_isDragging = false;
						// The up or cancel is handed back to the list so that it can finish its
						// own touch handling.
						consume = false;
					}
				}
				return consume;
			}
		};
		list.setOnTouchListener(onTouchListener);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// After a long press has opened the context menu, the click it can cause is
				// ignored.
				if (_isClickEvent) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) arg0
							.getItemAtPosition(arg2);
					// Header and footer rows have no data map, so taps on them fall through here;
					// they have their own click listeners.
					if (map != null) {
						// The keys read here are the ones RefreshFileTask puts into each row map.
						// A folder with no videos only shows a message.
						if ((Boolean) map.get("IsDirectory")) {
							if ((Integer)map.get("FileCount") > 0) {	
								_isShowSubVideos = true;
								_currentFolder = (String)map.get("FilePath");
								showFileList();
							}
							else
								_context.showMessage(_context.getString(R.string.prompt_folder_novideo), Gravity.BOTTOM, arg1);
						}							
						else {
							String path = (String) map.get("FilePath");
							File file = new File(path);
							if (!file.exists())
								_context.showMessage(Utility
										.getStringFromFormat(
												_context.getString(R.string.prompt_file_not_exists),
												path), Gravity.BOTTOM, arg1);
							else {
								ShareHelper shareHelp = ShareHelper.getInstance();
								RemoteService remoteService = null;
								if (shareHelp != null)
									remoteService = ShareHelper.getInstance().getRemoteService();
								// While connected, tapping a file opens its media info screen,
								// with the position and subtitle, instead of playing it.
								if (remoteService != null && remoteService.getConnected() && !remoteService.getOffline()) {
									String mediaInfo = (String) ((String) map.get("MediaInfo"));
									Intent intent = new Intent(_context,
										MediaInfoActivity.class);
									intent.putExtra("FilePath", (String) map
											.get("FilePath"));
									intent.putExtra("FileSize", (String) map
											.get("FileSize"));
									intent.putExtra("MediaInfo", mediaInfo);
									intent.putExtra("Duration", (String) map
											.get("Duration"));
									intent.putExtra("Position",
											(Integer) map.get("PositionInt"));
									intent.putExtra("SubTitle", (String) map.get("subtitle"));
									intent.putExtra("InstanceKey", _context.getInstanceKey());
									_context.startActivity(intent);
								} else {
									// Local playback is requested by notifying observers with a
									// PlayItem that carries the saved position, the subtitle and
									// the decoder index from settings.
									int index = Setting.getPlayDecodeIndex();
									PlayItem playItem = new PlayItem();
									playItem.playItemType = PlayItem.PlayItemType.Local;
									playItem.videoPath = path;
									playItem.position = (Integer) map.get("PositionInt");
									playItem.subTitle = (String) map.get("subtitle");
									playItem.setDecodeType(index);
									ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
								}
							}
						}
					}
				}
			}
		});
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@SuppressWarnings("unchecked")
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				_isClickEvent = false;
				ListView listView = (ListView) findViewById(R.id.ListViewVideoFile);
				// The menu position counts the header row. It is looked up through
				// listView.getAdapter(), which includes header and footer, rather than through the
				// SimpleAdapter.
				AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int position = adapterInfo.position;
				HashMap<String, Object> map = (HashMap<String, Object>) listView
						.getAdapter().getItem(position);
				if (map != null) {
					String path = (String) map.get("FilePath");
					File file = new File(path);
					if (!file.exists())
						_context.showMessage(
								Utility
										.getStringFromFormat(
												_context.getString(R.string.prompt_file_not_exists),
												path), Gravity.BOTTOM, null);
					else if (_touchPoint != null) {
						// long press while connected starts dragging the sample for upload
						String sample = (String) map.get("Sample");
						// The file must still be in the library and on disk, otherwise no drag
						// starts.
						_waitintForUpload = VideoData.getContainsVideo((String)map.get("FilePath"));
						if (_waitintForUpload == null || !(new File(_waitintForUpload.FilePath).exists()))
							return;
						_isDragging = true;
						showSampleView(sample, null);
						layoutSampleView(_touchPoint.x, _touchPoint.y);
						expandShareView(true);
						RemoteService remoteService = ShareHelper.getInstance().getRemoteService();
						// The thumbnail file is read whole and sent to the remote side with the
						// item. When there is no readable sample file nothing is sent, but the
						// local drag still shows.
						if (remoteService != null) {
							if (Utility.stringIsEmpty(sample))
								sample = "";
							File imageFile = new File(sample);
							if (imageFile.exists()) {
								byte[] imageData = new byte[(int) imageFile
										.length()];
								FileInputStream fis = null;
								try {
									fis = new FileInputStream(
											imageFile);
									int totalReaded = 0;
									// read may return fewer bytes than asked, so it loops until
									// the buffer is full or the stream ends. After a read error
									// the bytes read so far are still sent.
									while (totalReaded < imageData.length) {
										int len = fis.read(imageData,
												totalReaded, imageData.length
														- totalReaded);
										if (len < 0)
											break;
										totalReaded += len;
									}
								} catch (Exception ex) {
								} finally {
									if (fis != null)
										try {
											fis.close();
										} catch (Exception ex) {
										}
								}								
								ShareHelper.getInstance().sample(new Point(0, 0), imageData, _waitintForUpload);								
							}
						}
					} else if(getSortDialogType() != DIALOG_SORTFOLDERS) {
						String mediaInfo = (String) map.get("MediaInfo");
						Intent intent = new Intent(_context,
								MediaInfoActivity.class);
						intent.putExtra("FilePath", (String) map.get("FilePath"));
						intent.putExtra("FileSize", (String) map.get("FileSize"));
						intent.putExtra("MediaInfo", mediaInfo);
						intent.putExtra("Duration", (String) map.get("Duration"));
						intent.putExtra("InstanceKey", _context.getInstanceKey());
						_context.startActivity(intent);
					} else {
						final String filePath = (String) map.get("FilePath");
						MyDialog dialog = new MyDialog(_context)
						.setIcon(R.drawable.dialog_info)
						.setTitle(R.string.dialog_cancelfolder_title)
						.setMessage(R.string.dialog_cancelfolder_msg)
						.setPositiveButton(R.string.yes, new OnClickListener() {
							public void onClick(View v) {
								VideoData.deleteVideoFolder(filePath);
								showFileList();
							}
						})
						.setNegativeButton(R.string.no, new OnClickListener() {
							public void onClick(View v) {
							}
						});
						dialog.create(null).show();
					}
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saving only when scrolling stops records the settled first visible row, which
				// bindData restores for this list.
				if(scrollState == SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());			
				}
			}
		});
		// Tapping the empty-state image or text opens the folder picker activity.
		OnClickListener linstener = new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(_context, FolderListActivity.class);
				intent.putExtra("InstanceKey", _context.getInstanceKey());
				_context.startActivity(intent);
			}
		};
		findViewById(R.id.NoVideoImage).setOnClickListener(linstener);
		findViewById(R.id.NoVideoText).setOnClickListener(linstener);
	}
	
	/**
	 * Maps the tab and drill-down state to a list type. The recent tab gives DIALOG_SORTRECENT and
	 * the video tab gives DIALOG_SORTVIDEOS. The folder tab gives DIALOG_SORTFOLDERS, or
	 * DIALOG_SORTSUBVIDEOS once a folder is open.
	 */
	private int getSortDialogType() {
		return _tabIndex == TAB_RECENT ? DIALOG_SORTRECENT : _tabIndex == TAB_VIDEO ? DIALOG_SORTVIDEOS :
			(_tabIndex == TAB_FOLDER && !_isShowSubVideos) ? DIALOG_SORTFOLDERS : DIALOG_SORTSUBVIDEOS;
	}
	
	/**
	 * The order of each list must match the radio buttons in the sortdialog layout, because
	 * createDialog pairs the i-th button with the i-th entry. The recent, video and sub-video
	 * lists share the same four options.
	 */
	private ArrayList<SortType> getSortItems() {
		int type = getSortDialogType();
		ArrayList<SortType> fileSort = new ArrayList<SortType>();
		switch (type) {
		case DIALOG_SORTRECENT:
			fileSort.add(SortType.PlayDate);
			fileSort.add(SortType.FileName);
			fileSort.add(SortType.Duration);
			fileSort.add(SortType.Ext);
			break;
		case DIALOG_SORTFOLDERS:
			fileSort.add(SortType.FolderName);
			fileSort.add(SortType.Size);
			fileSort.add(SortType.Duration);
			fileSort.add(SortType.FileCount);
			break;
		case DIALOG_SORTVIDEOS:
			fileSort.add(SortType.PlayDate);
			fileSort.add(SortType.FileName);
			fileSort.add(SortType.Duration);
			fileSort.add(SortType.Ext);
			break;
		case DIALOG_SORTSUBVIDEOS:
			fileSort.add(SortType.PlayDate);
			fileSort.add(SortType.FileName);
			fileSort.add(SortType.Duration);
			fileSort.add(SortType.Ext);
			break;
		}
		return fileSort;
	}
	
	/**
	 * The recent list defaults to play date, the folder list to folder name, and both video lists
	 * to file name.
	 */
	private SortType getDefaultSortType() {
		int type = getSortDialogType();
		SortType sortType;
		switch (type) {
		case DIALOG_SORTRECENT:
			sortType = SortType.PlayDate;
			break;
		case DIALOG_SORTFOLDERS:
			sortType = SortType.FolderName;
			break;
		case DIALOG_SORTVIDEOS:
			sortType = SortType.FileName;
			break;
		case DIALOG_SORTSUBVIDEOS:
			sortType = SortType.FileName;
			break;
		default:
			sortType = SortType.None;
			break;
		}
		return sortType;
	}
	
	private String getListPositionKey() {
		int type = getSortDialogType();
		// Each list type has its own key, for example "3_" for all videos. The sub-video list also
		// includes the folder path, as in "5_" + folder + "_", so each folder keeps its own scroll
		// position.
		return type != DIALOG_SORTSUBVIDEOS ? type + "_" : type + "_" + _currentFolder + "_"; 
	}
	
	private String getSortTypeName() {
		SortType type = _sortType;
		if(type.equals(SortType.None))
			type = getDefaultSortType();
		// The name is picked by the SortType ordinal, so the sort_items array must follow the
		// enum's declaration order.
		return getResources().getStringArray(R.array.sort_items)[type.ordinal()];
	}
	
	/**
	 * The header and footer heights are changed through delayed messages 8 to 11 rather than
	 * directly, because their layout params may not exist yet; the handler retries until they do.
	 */
	private void bindData(SimpleAdapter listAdapter, int listviewId, int hiddenCount) {
		ListView list = (ListView)findViewById(listviewId);
		int type = getSortDialogType();
		if(type == DIALOG_SORTSUBVIDEOS) {
			((TextView)_headerView.findViewById(R.id.HeaderText)).setText(_currentFolder);
			_headerView.setVisibility(VISIBLE);
			SendMessage(8, 100);
			list.setHeaderDividersEnabled(true);
		} else {
			_headerView.setVisibility(GONE);
			SendMessage(10, 100);
			list.setHeaderDividersEnabled(false);
		}
		// The footer appears only when the filter hid something. Its text names folders or files
		// to match the list type.
		if(hiddenCount > 0) {
			if(type == DIALOG_SORTFOLDERS)
				((TextView)_footerView.findViewById(R.id.FooterText)).setText(Utility.getStringFromFormat(_context.getString(R.string.sort_hidden_folder_count), String.valueOf(hiddenCount)));
			else
				((TextView)_footerView.findViewById(R.id.FooterText)).setText(Utility.getStringFromFormat(_context.getString(R.string.sort_hidden_file_count), String.valueOf(hiddenCount)));
			_footerView.setVisibility(VISIBLE);
			SendMessage(9, 100);
			list.setFooterDividersEnabled(true);
		} else {
			_footerView.setVisibility(GONE);
			SendMessage(11, 100);
			list.setFooterDividersEnabled(false);
		}
		list.setAdapter(listAdapter);
		String key = getListPositionKey();
		// Restores the scroll position saved for this same list, if one exists.
		if(_listPosition.containsKey(key))
			list.setSelection(_listPosition.get(key));
	}
	
	@Override
	protected void createMessageListener() {
		messageListener = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Runs on the UI thread with the finished RefreshFileTask in msg.obj.
				case 0: {
					// file list loaded by RefreshFileTask
					_context.closeProgressBar();
					RefreshCount();
					RefreshFileTask task = (RefreshFileTask) msg.obj;
					SimpleAdapter listAdapter = task.ListAdapter;
					int hiddenCount = task.HiddenCount;
					LinearLayout noVideoLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
					LinearLayout noRecentLayout = (LinearLayout)findViewById(R.id.NoRecentLayout);
					ListView listView = (ListView)findViewById(R.id.ListViewVideoFile);
					listView.setFastScrollEnabled(true);
					// The empty layouts are shown only when nothing was loaded and the filter hid
					// nothing. When the filter hid every item the list stays visible, so its
					// footer can still turn the filter off.
					if ((listAdapter == null || listAdapter.getCount() == 0) && hiddenCount == 0) {
						if(_tabIndex == TAB_RECENT) {
							noRecentLayout.setVisibility(View.VISIBLE);
							noVideoLayout.setVisibility(View.GONE);
						} else {
							noRecentLayout.setVisibility(View.GONE);
							noVideoLayout.setVisibility(View.VISIBLE);
						}
						listView.setVisibility(View.GONE);
					} else {
						noRecentLayout.setVisibility(GONE);
						noVideoLayout.setVisibility(GONE);
						listView.setVisibility(VISIBLE);
						bindData(listAdapter, R.id.ListViewVideoFile, hiddenCount);
						Animation animation = AnimationUtils.loadAnimation(_context,
								R.animator.list_fade_in);
						listView.startAnimation(animation);
						// Confirms the active sort, and the filter when it is on, in a short
						// message at the bottom.
						String prompt = _context.getString(R.string.prompt_sort)
								+ getSortTypeName();
						if (_filterSelected) {
							if (getSortDialogType() == DIALOG_SORTFOLDERS)
								prompt += _context.getString(R.string.prompt_sort_divider)
											+ _context.getString(R.string.sort_filter_folder);
							else
								prompt += _context.getString(R.string.prompt_sort_divider)
											+ _context.getString(R.string.sort_filter_file);
						}
						_context.showMessage(prompt, Gravity.BOTTOM, null);
					}
					// The first completed load replaces the start screen with the list.
					_context.getStartLayout().setVisibility(View.GONE);
					_context.saveSharePreferences();
					// On first use the share help screen opens after the list.
					if (Setting.getFristTimeUse()) {
						Intent intent = new Intent(_context, ShareHelpActivitys.class);
						_context.startActivity(intent);
					}
					break;
				}	
				// Runs once storage is available, from init directly or from CheckSDCardTask.
				case 1:
					// SD card is available: initialise the view
					findViewById(R.id.NoSDCardLayout).setVisibility(View.GONE);
					initTabIndex();
					// Clearing the sort type makes the first load apply the list's default.
					_sortType = SortType.None;
					initHeaderAndFooterView();
					_context.checkIconFolder();
					initTabs(_tabIndex);
					DatabaseHelper helper = DatabaseHelper.getInstance();
					if (helper != null) {
						// On first use with no video folders in the database, message 13 offers a
						// storage search after 3 seconds.
						if (helper != null && Setting.getFristTimeUse()) {
							ArrayList<String> folder = helper.getAllVideoFolder();
							if (folder != null && folder.size() == 0)
								SendMessage(13, 3000);
						}
						if (helper != null)
							helper.close();
						// The media info refresh, the folder scan and the version check start only
						// when a database helper exists.
						_context.StartRefreshMediaInfoThread();
						_context.startScanVideoFoldersTask(false);
						_context.startCheckVersion();
					}
					break;
				case 2:
					showFileList();
					break;
				case 8:
				// The header stays in the list and is only resized: 80 pixels to show it, 1 pixel
				// to hide it.
				case 10: {
					// show (8) or hide (10) the header
					ViewGroup.LayoutParams lp = _headerView.getLayoutParams();
					// Until the row has been attached its layout params are null, so the same
					// message is sent again after 50 ms.
					if (lp == null) {
						SendMessage(msg.what, 50);
						return;
					}
					if (msg.what == 8)
						lp.height = 80;
					else
						lp.height = 1;
					_headerView.setLayoutParams(lp);
					break;
				}
				case 9:
				// Same resizing scheme as the header, for the footer.
				case 11: {
					// show (9) or hide (11) the footer
					ViewGroup.LayoutParams lp = _footerView.getLayoutParams();
					if (lp == null) {
						SendMessage(msg.what, 50);
						return;
					}
					if (msg.what == 9)
						lp.height = 80;
					else 
						lp.height = 1;
					_footerView.setLayoutParams(lp);
					break;
				}
				case 12:
					// new version available
					Bundle bundle = msg.getData();
					// The store link arrives as arg1 and the download link as arg2. A button is
					// added only for a non-empty link, and the upgrade time is recorded once the
					// dialog is shown.
					final String marketUrl = bundle.getString("arg1"); 
					final String officalUrl = bundle.getString("arg2");
					MyDialog myDialog = new MyDialog(_context)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.update_dialog_title)
					.setMessage(R.string.update_dialog_message);
					if(!Utility.stringIsEmpty(marketUrl)) {
						myDialog.setPositiveButton(R.string.need_package_btn_market, new OnClickListener() {
							public void onClick(View v) {
								Uri uri = Uri.parse(marketUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								try {
									_context.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// When no activity can open the link, the error is handed to
									// MRUtility.
									MRUtility.handleActivityNotFoundError(uri);
								}
							}
						});					
					}
					if(!Utility.stringIsEmpty(officalUrl)) {
						myDialog.setNegativeButton(R.string.need_package_btn_official, new OnClickListener() {
							public void onClick(View v) {
								Uri uri = Uri.parse(officalUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								try {
									_context.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									MRUtility.handleActivityNotFoundError(uri);
								}
							}
						});
					}
					myDialog.create(null).show();
					Setting.setLastUpgradeTime(System.currentTimeMillis());
					break;
				case 13:
					// no video folders yet: offer to search the external storage
					MyDialog dialog = new MyDialog(_context)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.no_video_recording)
					.setMessage(R.string.search_video);
					Dialog searchdialog = dialog.create(null); 
					dialog.setPositiveButton(R.string.ok, new OnClickListener() {
						public void onClick(View v) {
							_context.showProgressBar();
							// The storage scan runs off the UI thread. The paths it finds go to
							// the folder picker, and a failure to start the activity is ignored.
							Thread thread = new Thread(new Runnable() {
								
								public void run() {
									ArrayList<String> strings = new ArrayList<String>();
									ArrayList<FileItem> items = FileItem.getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
									for(int i=0;i<items.size();i++){									
										if(items.get(i)!=null)
										{
											strings.add(items.get(i).FilePath);
										}
									}
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("paths", strings);
									Intent intent = new Intent(_context,FolderListActivity.class);
									intent.putExtra("InstanceKey", _context.getInstanceKey());
									intent.putExtra("video_paths", bundle);
									try {
										_context.startActivity(intent);
									} catch(Exception ex) {								
									}
								}
							});
							thread.start();
						}
					});
					dialog.setNegativeButton(R.string.back, new OnClickListener() {
						public void onClick(View v) {
						}
					});
					// Kept so that getSearchDialog can reach it. It is shown only while the
					// activity is not finishing, since a dialog cannot be shown for a window that
					// is going away.
					_searchDialog = searchdialog;
					if(_context != null && !_context.isFinishing())
						searchdialog.show();
					break;				
				case 14:
					// arg1 and arg2 are the new left and top margins of the sample.
					layoutSampleView(msg.arg1, msg.arg2);
					break;
				case 15:
					// arg1 0 shows the share area and 1 hides it; other values change nothing.
					if (msg.arg1 == 0)
						showShareView(true);
					else if (msg.arg1 == 1) {
						showShareView(false);
					}
					break;
				case 16:
					// A remote sample is ignored while the user is dragging locally.
					if (_isDragging)
						break;
					byte[] data = (byte[]) msg.obj;
					Point point = new Point(msg.arg1, msg.arg2);
					showRemoteSampleView(point, data);
					break;
				// Starts a one-shot 200 ms timer that reports the sample's position to the remote
				// side, after cancelling any earlier timer. msg.obj is the last point reported, or
				// null.
				case 17:
					// periodically report the sample position to the remote side
					if (_sampleTimer != null) {
						_sampleTimer.cancel();
						_sampleTimer = null;
					}
					final Point p = (Point) msg.obj;
					final Timer timer = new Timer(true);
					_sampleTimer = timer;
					_sampleTimer.schedule(new TimerTask() {
						
						public void run() {
							timer.cancel();
							_sampleTimer = null;
							// Once a visible sample has had no touch for more than 10 seconds it
							// is dismissed on the UI thread. The pair 65535, 65535 is sent, which
							// showRemoteSampleView on the other side treats as a dismiss.
							if (_sampleView != null && _sampleView.getVisibility() == VISIBLE && System.currentTimeMillis() - _touchInterval > 10000) {
								_context.runOnUiThread(new Runnable() {
									public void run() {
										dismissSamepleView();
										expandShareView(false);
									}
								});
								ShareHelper.getInstance().sample(new Point(65535, 65535));
								return;
							}
							if (_sampleView != null && _sampleView.getVisibility() != GONE) {
								int x = _sampleView.getLeft();
								int y = _sampleView.getTop();			
								DisplayMetrics dm = new DisplayMetrics();
								_context.getWindowManager().getDefaultDisplay()
									.getMetrics(dm);
								FrameLayout layout = (FrameLayout) _context
										.findViewById(R.id.ShareLayout);				
								// x is how far the sample reaches into the share area, in
								// thousandths of its width, and y is its top in thousandths of the
								// screen height. With a 480x800 screen, a 40 px share area and a
								// 130 px sample at left 380 and top 400, x = (130 + 380 + 40 -
								// 480) * 1000 / 130 = 538 and y = 500.
								Point point = new Point((_sampleView.getWidth() + x + layout.getWidth() - dm.widthPixels) * 1000 / _sampleView.getWidth(),
										y * 1000 / dm.heightPixels);
								// Any negative x means the sample has not reached the share area,
								// reported as -100, -100.
								if (point.x < 0)
									point = new Point(-100, -100);  
								if (p != null) {
									int delta_x = point.x - p.x;
									int delta_y = point.y - p.y;
									int delta = (int) Math.sqrt(delta_x * delta_x + delta_y * delta_y);
									// A move of less than 10 units from the previous point is not
									// sent; message 17 is queued again to keep the relay running.
									if (delta < 10) {
										SendMessage(17);
										return;
									}
								}
								if (ShareHelper.getInstance()
										.getRemoteService() != null)
									ShareHelper.getInstance().sample(point);
							} else 
								ShareHelper.getInstance().sample(new Point(65535, 65535));
						}
					}, 200);
					break;
				case 18:
					// arg1 is the upload progress in percent.
					int progress = msg.arg1;
					showShareProgress(progress);							
					break;
				case 22: {
					// arg1 1 keeps the screen on and any other value lets it turn off; message 23
					// always lets it turn off.
					ShareHelper.keepScreenOn(msg.arg1 == 1);
					break;
				}
				case 23:
					ShareHelper.keepScreenOn(false);
					break;				
				}
			}
		};
	}
	
	/**
	 * The sample view is inflated once at 130x94 pixels and added to the activity's content. Its
	 * -200 left margin parks it off screen until it is moved. A sample path takes priority over
	 * raw image bytes.
	 */
	private void showSampleView(String sample, byte[] data) {
		Utility.LogD("Debug", "showSampleView");
		if (_sampleView == null) {
			_sampleView = LayoutInflater.from(_context).inflate(
					R.layout.sample_image, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(130, 94);
			lp.gravity = Gravity.LEFT;
			lp.setMargins(-200, 200, 0, 0);
			_context.addContentView(_sampleView, lp);
		}
		ImageView sampleview = (ImageView)_sampleView.findViewById(R.id.VideoSample);
		if (!Utility.stringIsEmpty(sample))
			sampleview.setImageURI(Uri.parse(sample));
		else if (data != null)
			sampleview.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		_sampleView.setVisibility(VISIBLE);
	}
	
	/**
	 * Image bytes from the remote side only set the picture and show the sample. Position updates
	 * are ignored while no sample is visible, and the 65535, 65535 pair dismisses it. Other points
	 * undo the sender's mapping: left = width * x / 1000 - width. For example, x = 538 with a 130
	 * px sample gives 69 - 130 = -61, so the sample enters from the left edge.
	 */
	public void showRemoteSampleView(Point point, byte[] data) {
		if (data != null) {
			showSampleView(null, data);			
		} else if (_sampleView == null || _sampleView.getVisibility() == GONE) {
			return;
		} else {
			if (point.x == 65535 && point.y == 65535) {
				dismissSamepleView();
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				_context.getWindowManager().
						getDefaultDisplay().getMetrics(dm);
				int left = _sampleView.getWidth() * point.x / 1000 - _sampleView.getWidth();
				int top = dm.heightPixels * point.y / 1000;
				layoutSampleView(left, top);
			}
		}
	}
	
	/**
	 * The sample sits in a FrameLayout and is positioned only through its left and top margins.
	 */
	private void layoutSampleView(int x, int y) {
		if (_sampleView != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _sampleView
					.getLayoutParams();
			lp.setMargins(x, y, 0, 0);
			_sampleView
					.setLayoutParams(lp);
		}
	}

	/**
	 * Expects showSampleView to have created the sample. It moves the sample back to its
	 * off-screen spot before hiding it.
	 */
	public void dismissSamepleView() {
		Utility.LogD("Debug", "dismissSamepleView");
		layoutSampleView(-200, 200);
		_sampleView.setVisibility(GONE);
	}

	/**
	 * The bar's height is that percentage of the parent's height, for example 25 percent of 400 px
	 * is 100 px. The percentage text shows only between 0 and 100 and sits at the bar's top edge.
	 */
	public void showShareProgress(int progress) {
		ShareHelper help = ShareHelper.getInstance();
		if (help != null) {				
			LinearLayout progressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);
			LinearLayout parent = (LinearLayout) progressLayout.getParent();
			ViewGroup.LayoutParams progressParams = progressLayout.getLayoutParams();
			if (progressParams == null)
				progressParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
			progressParams.height = parent.getHeight() * progress / 100;
			progressLayout.setLayoutParams(progressParams);
			TextView progressText = (TextView) findViewById(R.id.ProgressText);
			if (progress != 0 && progress != 100) {
				progressText.setVisibility(VISIBLE);
				progressText.setText(String.format("%d%%", progress));
				FrameLayout.LayoutParams tParams = (FrameLayout.LayoutParams) progressText.getLayoutParams();
				if (tParams == null)
					tParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tParams.gravity = Gravity.RIGHT;
				tParams.setMargins(0, progressParams.height, parent.getWidth(), 0);
				progressText.setLayoutParams(tParams);
			} else
				progressText.setVisibility(GONE);
		}
	}

	/**
	 * Hiding the share area also resets its progress bar to zero.
	 */
	public void showShareView(boolean connected) {
		FrameLayout shareLayout = (FrameLayout) findViewById(R.id.ShareLayout);
		if (connected) {
			shareLayout.setVisibility(VISIBLE);
		} else {
			showShareProgress(0);
			shareLayout.setVisibility(GONE);
		}
	}

	/**
	 * While dragging, the share area is widened to 20 times the width of ProgressFullLayout, for
	 * example 10 px becomes 200 px; collapsing sets it back to 1 times.
	 */
	public void expandShareView(boolean expand) {
		FrameLayout shareLayout = (FrameLayout) findViewById(R.id.ShareLayout);
		LinearLayout fullLayout = (LinearLayout) findViewById(R.id.ProgressFullLayout);
		ViewGroup.LayoutParams params = shareLayout.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
		if (expand)
			params.width = fullLayout.getWidth() * 20;
		else
			params.width = fullLayout.getWidth() * 1;
		shareLayout.setLayoutParams(params);
	}

	public void highlightShareView(boolean highlighted) {
	}

	@Override
	public Dialog createDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The current play style is preselected by its label, or the first entry when no label
		// matches. The choice is saved only on OK, and an index beyond the array falls back to the
		// first style.
		case DIALOG_STYLE: {
			String[] playStyleItems = _context.getResources().getStringArray(
					R.array.setting_playstyle_items);
			String style = Setting.getPlayStyle();
			int index = 0;
			for (int i = 0; i < playStyleItems.length; i++) {
				if (playStyleItems[i].equals(style))
					index = i;
			}
			_currentStyle = index;
			dialog = new AlertDialog.Builder(_context).setIcon(
					R.drawable.dialog_info).setTitle(
					R.string.setting_playstyle_title).setSingleChoiceItems(
					playStyleItems, index, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							_currentStyle = which;
						}
					}).setPositiveButton(R.string.setting_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String[] playStyleItems = _context.getResources()
									.getStringArray(
											R.array.setting_playstyle_items);
							String style;
							if (_currentStyle > playStyleItems.length - 1)
								style = playStyleItems[0];
							else
								style = playStyleItems[_currentStyle];
							Setting
									.setPlayStyle(style);

						}
					}).setNegativeButton(R.string.setting_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		}
		// Clearing removes the recent list and the play traces, refreshes the cached video data
		// and reloads the list.
		case DIALOG_CLEARRECENT:
			dialog = new MyDialog(_context)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.setting_clear_title)
					.setMessage(R.string.setting_clear_msg)
					.setPositiveButton(R.string.setting_clear,
							new OnClickListener() {
								public void onClick(View v) {
									MRUtility.clearRecentVideo();
									MRUtility.clearPlayVideoTrace();
									VideoData.RefreshAllVideoFiles();
									showFileList();
								}
							})
					.setNegativeButton(R.string.setting_cancel,
							new OnClickListener() {
								public void onClick(View v) {
								}
							}).create(null);
			break;
		case DIALOG_SORTRECENT:
		case DIALOG_SORTVIDEOS:
		case DIALOG_SORTFOLDERS:		
		case DIALOG_SORTSUBVIDEOS:

			View view = LayoutInflater.from(_context).inflate(
	                R.layout.sortdialog, null, false);
			dialog =  new MyDialog(_context)
			.addView(view)
			.setNegativeButton(R.string.back,
					new OnClickListener() {
						public void onClick(View v) {}
					}).create(null);
			
			// The filter checkbox names folders or files to match the list type. Toggling it saves
			// the choice for the current list type, closes the dialog and reloads.
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.checkBox1);			
			if (id == DIALOG_SORTFOLDERS)
				checkBox.setText(R.string.sort_filter_folder);
			else
				checkBox.setText(R.string.sort_filter_file);
			checkBox.setOnClickListener(null);
			checkBox.setChecked(_filterSelected);
			final Dialog dialog1 = dialog; 
			checkBox.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					_filterSelected = ((CheckBox) v).isChecked();
					Setting.setFilterSelected(getSortDialogType(), _filterSelected);
					dialog1.dismiss();
					showFileList();
				}
			});
			final RadioGroup radiogroup = (RadioGroup) view
					.findViewById(R.id.radioGroup_sort);
			// selecting the current sort type again toggles the sort order
			OnClickListener listener = new OnClickListener() {

				public void onClick(View v) {
					int id = v.getId();
					String[] sortItemsString = _context.getResources()
							.getStringArray(R.array.sort_items);
					ArrayList<SortType> sortItems = getSortItems();
					for (int i = 0; i < radiogroup.getChildCount(); i++) {
						if (((RadioButton) radiogroup.getChildAt(i)).getId() == id) {
							if (_sortType.equals(getSortItems().get(i)))
								_sortAscending = !_sortAscending;
							else {
								_sortType = getSortItems().get(i);
								_sortAscending = true;
							}
							Setting.setSortSelected(getSortDialogType(), _sortType, _sortAscending);
							if (_sortAscending)
								((RadioButton) radiogroup.getChildAt(i))
										.setText(sortItemsString[sortItems
												.get(i).ordinal()]
												+ _context.getString(R.string.sort_asc));
							else
								((RadioButton) radiogroup.getChildAt(i))
										.setText(sortItemsString[sortItems
												.get(i).ordinal()]
												+ _context.getString(R.string.sort_desc));

						} else
							((RadioButton) radiogroup.getChildAt(i))
									.setText(sortItemsString[sortItems.get(i)
											.ordinal()]);
					}
					dialog1.dismiss();
					showFileList();
				}
			};
			// Highlights a radio button while it is pressed. It returns false so the click still
			// reaches the listener above.
			OnTouchListener onTouchListener = new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					View view = v;
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN)
						view.setBackgroundResource(R.color.selected_item_bg);
					else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
						view.setBackgroundResource(0);
					return false;
				}
			};
			String[] sortItemsString = getResources().getStringArray(R.array.sort_items);
			ArrayList<SortType> sortItems = getSortItems();
			// The default must be applied before marking a button, otherwise no button would match
			// None.
			if (_sortType.equals(SortType.None)) {
				_sortType = getDefaultSortType();
				_sortAscending = true;
			}
			// Assumes the radio group has no more buttons than getSortItems returns, since each
			// button index is used to read that list.
			for (int i = 0; i < radiogroup.getChildCount(); i++) {
				((RadioButton) radiogroup.getChildAt(i))
						.setText(sortItemsString[sortItems.get(i).ordinal()]);
				((RadioButton) radiogroup.getChildAt(i))
						.setOnClickListener(listener);
				((RadioButton) radiogroup.getChildAt(i)).setOnTouchListener(onTouchListener);
				if (_sortType.equals(sortItems.get(i))) {
					((RadioButton) radiogroup.getChildAt(i)).setChecked(true);
					if (_sortAscending)
						((RadioButton) radiogroup.getChildAt(i))
								.setText(sortItemsString[sortItems.get(i)
										.ordinal()]
										+ _context.getString(R.string.sort_asc));
					else
						((RadioButton) radiogroup.getChildAt(i))
								.setText(sortItemsString[sortItems.get(i)
										.ordinal()]
										+ _context.getString(R.string.sort_desc));

				}
			}
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void prepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SORTRECENT:
		case DIALOG_SORTVIDEOS:
		case DIALOG_SORTFOLDERS:	
		case DIALOG_SORTSUBVIDEOS:
			CheckBox checkBox = (CheckBox) dialog
					.findViewById(R.id.checkBox1);
			checkBox.setChecked(_filterSelected);
			break;
		}
	}

	/**
	 * Runs on the worker thread started by showFileList. ListAdapter and HiddenCount are its
	 * results, read by message 0 after the task sends itself to the handler.
	 */
	public class RefreshFileTask implements Runnable {
		public SimpleAdapter ListAdapter;
		public int HiddenCount;
		
		public void run() {
			int type = getSortDialogType();
			ArrayList<FileItem> fileItems = getFileList(type);
			int originalCount = fileItems.size();
			fileItems = filterFileItems(fileItems);
			int filteredCount = fileItems.size();
			// Items removed by filterFileItems count as hidden. Missing folders skipped below are
			// not counted.
			HiddenCount = originalCount - filteredCount;
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			int count = fileItems.size();
			for (int i = 0; i < count; i++) {
				FileItem file = fileItems.get(i);
				// If storage goes away mid-load the task stops, and no message 0 is sent.
				if (!Setting.isSDCardOK())
					return;
				// A folder that no longer exists on disk is removed from the library and left out
				// of the list.
				if (!(new File(file.FilePath).exists()) && file.IsDirectory) {
					VideoData.deleteVideoFolder(file.getFolderPath());
					continue;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("FilePath", file.FilePath);
				map.put("FileName", MRUtility.getCovertPath(file.getFileName(),
						_context));
				map.put("FolderConvertPath", MRUtility.getCovertPath(file.getFolderPath(), _context));
				map.put("FolderPath", file.getFolderPath());
				map.put("FileSize", file.getSize());			
				map.put("Sample", file.Sample);
				map.put("MediaInfo", file.MediaInfo);
				map.put("IsDirectory", file.IsDirectory);				
				map.put("Duration", file.getDuration());
				map.put("subtitle", file.subtitle);
				if (!file.IsDirectory) {
					if (file.PlayPosition >= 0)
						map.put("Position", file.getPosition());
					else 
						map.put("Position", _context.getString(R.string.play_completed));
					map.put("PositionInt", file.PlayPosition);
					map.put("FileSizeLong", file.FileSize);
					map.put("DurationInt", file.Duration);
					map.put("Ext", file.getExt());
					int bar = 0;
					// The bar is the played share rounded up. A position of 30 in a duration of
					// 120 gives ceil(25.0) = 25, and a negative position, meaning fully played,
					// gives 100.
					if (file.Duration > 0 && file.PlayPosition > 0)
						bar = (int) Math.ceil(file.PlayPosition * 100.0f / file.Duration);
					else if (file.PlayPosition < 0)
						bar = 100;
					map.put("DurationBar", bar);
					// Files get a count of -1; only folders carry a real video count.
					map.put("FileCount", -1);
				} else {
					map.put("FileCount", file.FileCount);
					map.put("Position", "");
					map.put("DurationBar", -1);
					map.put("Ext", null);					
				}
				// Alternating 0 and 1 picks the striped cell background in the binder.
				map.put("Background", i % 2);
				listItem.add(map);
			}
			// Folders and files use different row layouts with different column sets; both map the
			// stripe value to VideoItemLayout.
			if (type == DIALOG_SORTFOLDERS)
				ListAdapter = new SimpleAdapter(_context, listItem,
					R.layout.folder_file_layout, new String[] {
							"FileName", "FolderConvertPath", "FileSize", "Duration", "Sample", "FileCount", "Background" }, new int[] {
							R.id.VideoItemFileName, R.id.VideoItemFolderPath,
							R.id.VideoItemFileSize, R.id.VideoItemDuration, R.id.VideoSample, R.id.VideoItemFileCount, R.id.VideoItemLayout});
			else
				ListAdapter = new SimpleAdapter(_context, listItem,
						R.layout.video_file_layout,
						new String[] { "FileName", "FolderConvertPath",
								"FileSize", "Duration", "Position",
								"Sample", "DurationBar", "Background" }, new int[] {
								R.id.VideoItemFileName, R.id.VideoItemFolderPath,
								R.id.VideoItemFileSize, R.id.VideoItemDuration,
								R.id.VideoItemPosition, R.id.VideoSample, R.id.Duration_Bar, R.id.VideoItemLayout } );			
			// Thumbnails load from their path, or their view is hidden when there is none, and the
			// stripe value picks the cell color. EllipsizingTextView is checked before the
			// TextView branch; it gets three lines and default binding. Plain text views show the
			// value's toString. Any other LinearLayout binding hides that view's LinearLayout
			// parent.
			ListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					if (view instanceof ImageView) {
						if (view.getId() == R.id.VideoSample) {
							if (data != null) {
								view.setVisibility(View.VISIBLE);
								((ImageView)view).setImageURI(Uri.parse((String)data));
							}
							else
								view.setVisibility(View.GONE);
						}
					} else if (view.getId() == R.id.VideoItemLayout) {
						if ((Integer)data == 0)
							view.setBackgroundResource(R.color.bg_cell1);
						else
							view.setBackgroundResource(R.color.bg_cell2);
					} else if (view instanceof EllipsizingTextView) {
						((EllipsizingTextView) view).setMaxLines(3);
						return false;
					} else if (view instanceof TextView) {
						((TextView)view).setText(data.toString());
					} else if (view instanceof LinearLayout) {
						ViewParent pView = view.getParent();
						if (pView != null && pView instanceof LinearLayout)
							((LinearLayout)pView).setVisibility(GONE);
					} else {
						return false;
					}
					return true;
				}
			});
			// keep the start screen visible for at least 3.5 seconds after launch
			long currTime = System.currentTimeMillis();
			// For example, if the activity started 1 second ago the span is 2500 ms and the result
			// is delivered that much later; a span of zero or less delivers it at once.
			int span = (int) (3500L + _context.StartTime - currTime);
			Handler handler = messageListener;
			// Without a handler the result is dropped and the list is not updated.
			if (handler == null)
				return;
			if (span <= 0)
				handler.sendMessage(handler.obtainMessage(0, this));
			else {
				handler.sendMessageDelayed(handler.obtainMessage(0, this), span);
			}
		}
	}
	
	/**
	 * Checks storage once a second, for as long as it takes, and sends message 1 as soon as the
	 * card is usable.
	 */
	public class CheckSDCardTask implements Runnable {

		public void run() {
			while (true) {
				if (!Setting.isSDCardOK()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				break;

			}
			SendMessage(1);
		}
	}
}
