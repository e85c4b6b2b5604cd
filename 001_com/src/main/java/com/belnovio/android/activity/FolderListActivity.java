/*
 * Lets the user browse device folders and choose which ones feed the video library, holding each
 * choice as a pending change until it is saved. Directory listings are built on a background
 * thread by RefreshFileTask and handed to the UI thread through messageListener, which binds them
 * with bindData. SaveChangesTask applies the pending map to VideoData the same way, and the
 * handler then notifies the player activity and finishes. _changesFolder and _listPosition are
 * shared by UI callbacks, worker threads and onDestroy, which nulls them so late messages are
 * dropped. A static instance reference is exposed through getInstance.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.adapter.FolderAdapter;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.ActivityType;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayList;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderListActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the screen is
	 * gone; the dialog code checks this before showing.
	 */
	private static FolderListActivity _instance = null;
	private String _currentFolder;
	private RefreshFileTask _refreshFileTask;
	private Thread _refreshFileThread;
	private Dialog _folderDialog;
	private Toast _toast = null;
	private boolean _changed = false;
	private boolean _needRefresh = false;
	/**
	 * Read from the "InstanceKey" extra, 0 when absent, and used to look up the player activity
	 * that is notified after a save or a play request.
	 */
	private Long _instanceKey = 0L;

	public static FolderListActivity getInstance() {
		return _instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		FolderListActivity._instance = this;
		
		Utility.addContext(this);
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the window rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.folderlist_activity);
		
		Bundle bundle = this.getIntent().getExtras();
		// Optional list of video file paths from the caller; the parent folder of each path that
		// survives the filtering below is added as a pending selection.
		Bundle videoPathsBundle = this.getIntent().getBundleExtra("video_paths");
		if(videoPathsBundle!=null){
			ArrayList<String> paths = videoPathsBundle.getStringArrayList("paths");
			int num = 0;
			//去重，去父路径
			for (int i = 0; i < paths.size(); i++) {
				String path_str = paths.get(i);
				if(path_str==null||"".equals(path_str)||!path_str.contains("/")){
					continue;
				}
				// Builds the parent folder from the segments between the leading empty one and the
				// file name: "/sdcard/movies/a.mp4" splits into "", "sdcard", "movies", "a.mp4"
				// and gives "/sdcard/movies".
				String[] path_list = path_str.split("/");
				String root_path = "";
				for (int j = 1; j < path_list.length - 1; j++) {
					root_path = root_path + "/" + path_list[j];
				}
				// Blanks every other entry inside that folder or its subfolders, so each folder is
				// added once. With "/a/b/x.mp4", "/a/b/y.mp4" and "/a/b/c/z.mp4", the first pass
				// empties the second and third, and the empty check above skips them on their own
				// turn.
				for (int j = 0; j < paths.size(); j++) {
					if (paths.get(j) != null && paths.get(j).startsWith(root_path + "/") && i != j&&!root_path.equals(paths.get(j))) {
						paths.set(j, "");
					}
				}
			}
			int i = 0;
			// Adds the parent folder of each surviving path as a pending addition through
			// AddFolder.
			for (i = 0; i < paths.size(); i++) {
				if (paths.get(i) != null && !"".equals(paths.get(i))) {
					String[] pathList = paths.get(i).split("/");
					String rootPath = "";
					for (int j = 1; j < pathList.length - 1; j++) {
						rootPath = rootPath + "/" + pathList[j];
					}
					this.AddFolder(rootPath);
					num++;
				}
			}
			String search_num_tow = this.getResources().getString(R.string.search_num);
			// The toast shows the size of the whole effective selection, meaning saved folders
			// plus pending additions, followed by the search_num text.
			ArrayList<FileItem> video_lists = getFolderSelected();
			if (video_lists != null && video_lists.size() > 0) {
				Toast.makeText(this, video_lists.size() + search_num_tow, Toast.LENGTH_LONG).show();
			}
		}
		if(bundle != null)
			_instanceKey = bundle.getLong("InstanceKey", 0);

		// Browsing starts at the configured default folder.
		_currentFolder = Setting.getDefaultFolder();
		((TextView) findViewById(R.id.textView_curpath)).setText(MRUtility.finalfolderPath(_currentFolder));
		this.RefreshFolderSelectedCount();
		AttatchEventListener();
		// Posting to the list view defers the first load until the view is attached, so the
		// progress popup from showProgressBar has a window to anchor to.
		findViewById(R.id.listView_folder).post(new Runnable() {
			@Override
			public void run() {
				showFileList();
			}
		});
	}
	
	/**
	 * Fills the "$1" placeholder in folder_selected_count with the size of getFolderSelected, so
	 * the count reflects pending adds and removals, not only saved folders.
	 */
	public void RefreshFolderSelectedCount() {
		String text = getResources().getString(R.string.folder_selected_count);
		int count = getFolderSelected().size();
		text = text.replace("$1", String.valueOf(count));
		((TextView) this.findViewById(R.id.textView_selected)).setText(text);
	}
	
	/**
	 * Records a pending addition only for a folder not yet saved. For a saved folder it drops any
	 * pending removal instead, so AddFolder never stores 1 for a saved path.
	 */
	public void AddFolder(String path) {
		if(FileItem.getIndex(VideoData.getVideoFolder(), path) < 0) {
			this._changesFolder.put(path, 1);
		}
		else if(this._changesFolder.containsKey(path))
			this._changesFolder.remove(path);
		this.RefreshFolderSelectedCount();
	}
	
	/**
	 * Mirror of AddFolder: a saved folder gets -1, and an unsaved one only loses its pending 1, so
	 * ticking and unticking leaves no entry.
	 */
	public void RemoveFolder(String path) {
		if(FileItem.getIndex(VideoData.getVideoFolder(), path) >= 0) {
			this._changesFolder.put(path, -1);
		} else if(this._changesFolder.containsKey(path))
			this._changesFolder.remove(path);
		this.RefreshFolderSelectedCount();
	}

	/**
	 * Only one listing thread runs at a time; a call made while it is alive returns without
	 * starting another.
	 */
	private void showFileList() {
		if(_refreshFileThread != null && _refreshFileThread.isAlive())
			return;
		showProgressBar();
		_refreshFileTask = new RefreshFileTask();
		_refreshFileThread = new Thread(_refreshFileTask);
		_refreshFileThread.start();
	}
	/**
	 * Message codes that RefreshFileTask and SaveChangesTask post to messageListener.
	 */
	public static final int TASK_LOOP_COMPLETE = 0;
	public static final int TASK_SAVE_COMPLETE = 1;
	/**
	 * Handler:处理文件列表加载与保存完成的消息
	 */
	private Handler messageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created with the activity on the UI thread, so both cases run there
			// and may touch views.
			switch(msg.what) {
			case TASK_LOOP_COMPLETE:
				closeProgressBar();
				// onDestroy nulls these fields, so a listing that finishes after the screen is
				// gone is discarded here.
				if (_refreshFileTask == null || _changesFolder == null || _listPosition == null)
					break;
				bindData(_refreshFileTask.FileItems, R.id.listView_folder, R.layout.folder_item_layout);
				TextView _currentPath = (TextView) findViewById(R.id.textView_curpath);
				_currentPath.setText(MRUtility.finalfolderPath(_currentFolder));
				CheckBox curCheckBox = ((CheckBox) findViewById(R.id.checkBox_curpath));
				curCheckBox.setChecked(isFolderSelected(_currentFolder));
				// For folders that Utility.isApplicableFolder rejects, the header checkbox is
				// hidden and the path label made unclickable, so only applicable folders can be
				// ticked from the header.
				if (!Utility.isApplicableFolder(_currentFolder)) {
					((TextView)findViewById(R.id.textView_curpath)).setClickable(false);
					((CheckBox) findViewById(R.id.checkBox_curpath)).setVisibility(View.GONE);
				} else {
					((CheckBox) findViewById(R.id.checkBox_curpath)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.textView_curpath)).setClickable(true);
				}
				
				break;
			case TASK_SAVE_COMPLETE:
				closeProgressBar();
				// Looks up the player activity by _instanceKey. When one is found, its media-info
				// refresh is restarted and it is sent message 28 before this screen finishes.
				MReliPlayerActivity mInstance = MReliPlayerActivity.getInstance(_instanceKey);
				if(mInstance != null){
					mInstance.StartRefreshMediaInfoThread();
					_needRefresh = true;
					mInstance.SendMessage(28);
				}
				finish();
				break;
			}
		}
	};
	
	/**
	 * Runs on the worker started by showFileList. FileItems is written here and read by the
	 * handler only after TASK_LOOP_COMPLETE arrives.
	 */
	public class RefreshFileTask implements Runnable {
		public ArrayList<FileItem> FileItems;
		
		@Override
		public void run() {
			FileItems = getFileList(_currentFolder);
			messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
		}		
	};
	
	/**
	 * Also stores path into _currentFolder, on the worker thread.
	 */
	private ArrayList<FileItem> getFileList(String path) {
		_currentFolder = path;
		ArrayList<FileItem> files = new ArrayList<FileItem>();

		File f = new File(path);
		// listFiles returns null when the path is not a readable directory; both that case and an
		// empty folder yield an empty list.
		File[] list = f.listFiles();

		if (list == null||list.length==0)
			return files;
		FileItem.sort(list);

		FileItem fileItem = null;
		for (int i = 0; i < list.length; i++) {
			// Only visible directories are listed; plain files never reach the result.
			if (list[i].isHidden()) continue;
			if(list[i].isDirectory() == false)
				continue;
			
			fileItem = new FileItem();
			fileItem.FilePath = list[i].getAbsolutePath();
			fileItem.IsDirectory = list[i].isDirectory();
			fileItem.ModifiedDate = list[i].lastModified();
			if (!fileItem.IsDirectory) {
				try {
					fileItem.FileSize = list[i].length();
				} catch (SecurityException se) {
					se.printStackTrace();
				}
			}
			String nameString = fileItem.FilePath;
			// Folders for which FileItem.IsLocalFolder returns true are left out. The folder named
			// like the external SD card prompt is moved to the front, and the rest keep the sorted
			// order.
			if (!FileItem.IsLocalFolder(nameString)) {
				if(fileItem.getFileName()!=null&&fileItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd)))
					files.add(0, fileItem);
				else
					files.add(fileItem);
			}
		}
		return files;
	}
	
	/**
	 * Pending selection changes keyed by folder path: 1 means add to VideoData and -1 means
	 * remove. Nothing is written until SaveChangesTask runs. Field initializers run at
	 * construction, so the map exists before onCreate calls AddFolder.
	 */
	private HashMap<String, Integer> _changesFolder = new HashMap<String, Integer>();
	/**
	 * First visible row per folder, saved when scrolling stops and restored by bindData when that
	 * folder is shown again.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();

	private String getListPositionKey() {
		// Falls back to "/" as the key when no folder is set.
		return (_currentFolder != null && _currentFolder != "" ? _currentFolder : "/");
	}
	private boolean isFolderSelected(String path) {
		// A pending change wins over the saved state; without one, the folder counts as selected
		// when VideoData already holds it.
		return _changesFolder.containsKey(path) ? _changesFolder.get(path) > 0 :
					FileItem.getIndex(VideoData.getVideoFolder(), path) >= 0;
	}
	
	/**
	 * Effective selection: saved folders with no pending change, plus every pending addition. For
	 * saved /a and /b with changes /b=-1 and /c=1, the result is /a and /c.
	 */
	private ArrayList<FileItem> getFolderSelected() {
		ArrayList<FileItem> folders = VideoData.getVideoFolder();
		ArrayList<FileItem> new_folders = new ArrayList<FileItem>();
		int i;
		for(i=0; i<folders.size(); i++)
			if(!_changesFolder.containsKey(folders.get(i).FilePath))
				new_folders.add(folders.get(i));
		Object[] keys = (Object[]) _changesFolder.keySet().toArray();
		for(i=0; i<keys.length; i++) {
			String key = (String) keys[i];
			// Only positive entries become new items, because the first loop already left out
			// saved folders that have any pending change.
			if(_changesFolder.get(key) > 0) {
				FileItem item = new FileItem();
				item.FilePath = key; 
				item.IsDirectory = true;
				new_folders.add(item);
			}
		}
		
		return new_folders;
	}
	
	/**
	 * Turns each FileItem into a row map whose keys FolderAdapter reads. When videoItems is null,
	 * the list is left as it was.
	 */
	private void bindData(ArrayList<FileItem> videoItems,int listviewId,int layoutId) {
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		if(videoItems != null){
			FileItem videoItem = null;
			int epgCount = videoItems.size();
			for (int i = 0; i < epgCount; i++) {
				videoItem = videoItems.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("FilePath", videoItem.FilePath);
				// The internal and external SD card folders get display names from string
				// resources instead of their raw folder names.
				if (videoItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard)))
					map.put("FileName", getString(R.string.prompt_folder_sdcard));
				else if(videoItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd)))
					map.put("FileName", getString(R.string.prompt_folder_sdcard_external_sd));
				else
					map.put("FileName", videoItem.getFileName());
				map.put("IsDirectory", videoItem.IsDirectory);
				map.put("Icon", videoItem.getDefaultIcon());
				map.put("Date", videoItem.getDate());
				map.put("FileSize", videoItem.getSize());
				// Each row's checkbox state comes from isFolderSelected, so pending edits show up
				// after every reload.
				map.put("Selected", isFolderSelected(videoItem.FilePath));
				
				listItem.add(map);
			}
	
			FolderAdapter listItemAdapter = new FolderAdapter(this, listItem ,null, false, false);
			ListView list = (ListView) findViewById(listviewId);
			list.setAdapter(listItemAdapter);
			// Restores the scroll position that the scroll listener recorded for this folder.
			String key = this.getListPositionKey();
			if(_listPosition.containsKey(key))
				list.setSelection(_listPosition.get(key));
			Animation a = AnimationUtils
					.loadAnimation(this, R.animator.list_fade_in);
			list.startAnimation(a);
		}
	}

	/**
	 * Sets the folder before calling showFileList, whose worker reads _currentFolder.
	 */
	public void EnterFolder(String path) {
		this._currentFolder = path;
		this.showFileList();
	}
	
	private void AttatchEventListener() {
		ListView listviewFolder = (ListView) findViewById(R.id.listView_folder);
		listviewFolder.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				// For every directory row the row checkbox is clicked. Only folders rejected by
				// Utility.isApplicableFolder are then opened, so applicable folders are toggled in
				// place.
				if((Boolean) map.get("IsDirectory")) {
					((CheckBox) view.findViewById(R.id.FolderItemCheckBox)).performClick();
					String path = map.get("FilePath").toString();
					if(!Utility.stringIsEmpty(path)){
						if(!Utility.isApplicableFolder(path))
							FolderListActivity.getInstance().EnterFolder(path);
					}
				}
				else {
					final String filePath = map.get("FilePath").toString();
					
					// A row that is not a directory asks for confirmation. When the player
					// activity for _instanceKey exists, ObserverManager then sends
					// "notify_playactivity_begin" with the play list for the file.
					if (VideoData.isVideo(filePath)) {
						Dialog dialog = new MyDialog(FolderListActivity.this)
						.setIcon(R.drawable.dialog_info)
						.setTitle(R.string.dialog_play_title)
						.setMessage(R.string.dialog_play_msg)
						.setPositiveButton(R.string.ok,
							new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// Stops with a toast when the file no longer exists.
									if (!Utility.isFileExists(filePath)) {
										showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists),filePath));
										return;
									}
									Bundle bundle = new Bundle();
									bundle.putString("file", filePath);
									bundle.putInt("from", ActivityType.FolderListAct.ordinal());
									bundle.putInt("decode", Setting.getPlayDecodeIndex());
									MReliPlayerActivity mInstance = MReliPlayerActivity.getInstance(_instanceKey);
									if(mInstance == null) {
										Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
									} else {
										PlayList playItem = MRUtility.getPlayList(filePath);								
										ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);	
									}
									_needRefresh=true;
								}
							})
						.setNegativeButton(R.string.cancel, new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						}).create(null);
						if(getInstance() != null && !getInstance().isFinishing())
							dialog.show();
					} else {
						Dialog dialog = new MyDialog(FolderListActivity.this)
						.setIcon(R.drawable.dialog_info)
						.setTitle(R.string.dialog_playunknown_title)
						.setMessage(R.string.dialog_playunknown_msg)
						.setPositiveButton(R.string.ok,
							new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Bundle bundle = new Bundle();
									bundle.putString("file", filePath);
									bundle.putInt("from", ActivityType.FolderListAct.ordinal());
									MReliPlayerActivity mInstance = MReliPlayerActivity.getInstance(_instanceKey);
									if(mInstance == null) {
										Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
									} else {
										PlayList playItem = MRUtility.getPlayList(filePath);								
										ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);	
									}
									_needRefresh=true;
								}
							})
						.setNegativeButton(R.string.cancel, new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						}).create(null);
						dialog.show();
					}
				}
			}
		});
		listviewFolder.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the first visible row only when scrolling settles, keyed by the current
				// folder.
				if (scrollState == SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int lastVisibleItem, int totalItemCount) {
	
			}
		});
		
		TextView view = (TextView)findViewById(R.id.textView_selected); 
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when the effective selection is not empty.
				if(getFolderSelected().size() > 0)
					FolderListActivity.this.showFolderDialog();
			}
		});
		
		// One listener is shared by the header arrow and every toolbar button and dispatched by
		// view id.
		View.OnClickListener ImgBtnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageView_curpath:  //返回上层文件夹
			case R.id.ToolbarFolderBack: {
				// Moves up one folder unless already at the root, where only a toast appears.
				if (!FileItem.isRoot(_currentFolder)) {
					_currentFolder = FileItem.getParentFolder(_currentFolder);
					showFileList();
				} else
					showMessage(getString(R.string.prompt_folder_root));
				break;
			}
			case R.id.ToolbarFolderCancel: //取消按钮
				// Closing here discards the pending changes, which live only in _changesFolder.
				FolderListActivity.this.finish();
				break;
			case R.id.ToolbarFolderSave:
				// With pending changes the save runs on a worker, and finish follows
				// TASK_SAVE_COMPLETE; with none the screen closes at once.
				if(_changesFolder.size() > 0) {
					showProgressBar();
					SaveChangesTask savetask = new SaveChangesTask();
					Thread newThread = new Thread(savetask);
					newThread.start();
				} else
				FolderListActivity.this.finish();
				break;
			}
			}
		};
	
		findViewById(R.id.imageView_curpath).setOnClickListener(ImgBtnClick);
		
	    //界面底端菜单的监听
		LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.ToolbarFolderLayout);
		int count = toolbarLayout.getChildCount();
		// Only LinearLayout children of the toolbar get the shared listener, so toolbar buttons
		// must be LinearLayouts carrying the ids handled above.
		for(int i=0; i<count; i++) {
			View view1 = toolbarLayout.getChildAt(i);
			if(view1 != null && view1 instanceof LinearLayout)
				((LinearLayout)toolbarLayout.getChildAt(i)).setOnClickListener(ImgBtnClick);
		}
		
		((CheckBox) findViewById(R.id.checkBox_curpath)).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The checkbox has already toggled when onClick runs, so its new state
						// decides between adding and removing the current folder.
						CheckBox curBox = ((CheckBox) findViewById(R.id.checkBox_curpath));
						if(curBox.isChecked())
							FolderListActivity.this.AddFolder(_currentFolder);
						else
							FolderListActivity.this.RemoveFolder(_currentFolder);
					}
				});
		((TextView)findViewById(R.id.textView_curpath)).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((CheckBox) findViewById(R.id.checkBox_curpath)).performClick();
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Dismissing and then showing redraws the open folder dialog for the new configuration.
		if(this._folderDialog != null && _folderDialog.isShowing()) {
			_folderDialog.dismiss();
			_folderDialog.show();
		}
		// The progress popup is sized from the display when it is created, so it is rebuilt to
		// match the new width and height.
		if(_progressDialog !=null && _progressDialog.isShowing()){
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}
	/**
	 * Builds a dialog listing the effective selection with every row ticked. Unticking a row
	 * through the adapter sets _changed. Closing the dialog, by the back button or by the listener
	 * passed to create, then reloads the folder list so its checkboxes match.
	 */
	private void showFolderDialog() {
		LinearLayout _selectedFolderViewFrame = new LinearLayout(this);
		ListView _selectedFolderView = new ListView(this);
		_selectedFolderView.setCacheColorHint(0);
		_selectedFolderView.setDivider(getResources().getDrawable(R.drawable.img_dividingline));
		_selectedFolderView.setScrollbarFadingEnabled(false);
		_selectedFolderViewFrame.setGravity(Gravity.LEFT);
		_selectedFolderViewFrame.addView(_selectedFolderView);
		_selectedFolderView.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				if((Boolean) map.get("IsDirectory"))
					((CheckBox) view.findViewById(R.id.FolderItemCheckBox)).performClick();
			}
		});
		
		_folderDialog = new MyDialog(this)
		.setTitle(R.string.folder_selected_title)
		.setTitleGravity(Gravity.CENTER)
		.addView(_selectedFolderViewFrame)
		.setPositiveButton(R.string.menu_save,
			new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Same as the toolbar Save: saves on a worker when there are changes,
					// otherwise closes.
					if(_changesFolder.size() > 0) {
						showProgressBar();
						SaveChangesTask savetask = new SaveChangesTask();
						Thread newThread = new Thread(savetask);
						newThread.start();
					} else
						finish();
				}
			})
		.setNegativeButton(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(_changed)
					showFileList();
			}
		}).create(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(_changed)
					showFileList();
			}
			
		});
		// Reset before each dialog so that only edits made in this dialog trigger a reload.
		_changed = false;
		
		ArrayList<FileItem> data = getFolderSelected();
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		int count = data.size();
		for (int i = 0; i < count; i++) {
			FileItem videoItem = data.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("FilePath", videoItem.FilePath);
			map.put("FileName", videoItem.getFileName());
			map.put("Selected", true);
			map.put("Icon", videoItem.getDefaultIcon());
			map.put("IsDirectory", videoItem.IsDirectory);

			listItem.add(map);
		}

		FolderAdapter listItemAdapter = new FolderAdapter(this, listItem , new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_changed = true;
			}
		}, false, true);
		_selectedFolderView.setAdapter(listItemAdapter);
		
		if(getInstance() != null && !getInstance().isFinishing())
			_folderDialog.show();
	}
	
	/**
	 * Runs on its own thread. It applies each entry of a snapshot of the keys to VideoData: a
	 * positive value adds the folder and anything else deletes it. It then posts
	 * TASK_SAVE_COMPLETE so the UI thread notifies the player and finishes.
	 */
	public class SaveChangesTask implements Runnable {
		@Override
		public void run() {
			if(_changesFolder != null){
				Object[] keys = (Object[]) _changesFolder.keySet().toArray();
				 if(keys != null)
					 for(int i=0; i<keys.length; i++) {
						// onDestroy sets the map to null, so the loop stops if the screen is
						// destroyed during the save.
						if(_changesFolder == null) return;
						String key = (String) keys[i];
						if (_changesFolder.containsKey(key)) {
							int action = _changesFolder.get(key);
							if(action > 0)
								VideoData.addVideoFolder(key);
							else
								VideoData.deleteVideoFolder(key);
						}
					 }
				messageListener.sendEmptyMessage(TASK_SAVE_COMPLETE);
			}
		}
	};
	
	/**
	 * Shown when leaving the default folder with pending changes. Its buttons click the toolbar
	 * Save or Cancel views, so the shared toolbar listener handles both outcomes.
	 */
	private void showQuitDialog() {
		Dialog dialog = new MyDialog(FolderListActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.dialog_quitfolder_title)
		.setMessage(R.string.dialog_quitfolder_msg)
		.setPositiveButton(R.string.yes,
			new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					findViewById(R.id.ToolbarFolderSave).performClick();
				}
			})
		.setNegativeButton(R.string.no, new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ToolbarFolderCancel).performClick();
			}
		}).create(null);
		if(getInstance() != null && !getInstance().isFinishing())
			dialog.show();
	}

	// 消息提示
	private void showMessage(String s) {
		// One Toast is reused; the previous one is cancelled before the new text is set, so
		// messages replace each other instead of queueing.
		if (_toast != null)
			_toast.cancel();
		else
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		_toast.setText(s);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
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
		
		super.onDestroy();
		// Nulling these makes late handler messages and the save loop stop instead of using a
		// destroyed screen.
		_instance = null;
		if (_progressDialog != null)
			_progressDialog.dismiss();
		_progressDialog = null;
		_folderDialog = null;
		_refreshFileTask=null;
		_refreshFileThread = null;
		_toast = null;
		this._changesFolder = null;
		this._listPosition = null;
	}

	/**
	 * 后退时实现返回上层文件夹的功能：响应Androd的Back按键的方法
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored while the progress popup is showing.
		if(_progressDialog != null && _progressDialog.isShowing())
			return;
		// Back walks toward the default folder. At the root it descends into the default folder's
		// first segment: for a default of "/mnt/sdcard/Movies", the path becomes the root followed
		// by "mnt".
		if (FileItem.isRoot(_currentFolder)) {
			String path = Setting.getDefaultFolder().substring(1);
			if(path.indexOf("/")>0)
				path = path.substring(0,path.indexOf("/"));
			_currentFolder = _currentFolder+path;
			showFileList();
		} else if(_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder())) {
			// At the default folder itself, leaving asks about pending changes, or exits normally
			// when there are none.
			if(this._changesFolder.size() > 0)
				showQuitDialog();
			else
				super.onBackPressed();
		} else if(_currentFolder.startsWith(Setting.getDefaultFolder() + "/")) {
			// Inside the default folder, back goes up one level.
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		} else if(Setting.getDefaultFolder().startsWith(_currentFolder + "/")) {
			// Above the default folder, back steps one segment down toward it: current "/mnt" with
			// default "/mnt/sdcard/Movies" gives "sdcard" and then "/mnt/sdcard".
			String path = Setting.getDefaultFolder().substring(_currentFolder.length() + 1);
			if(path.indexOf("/")>0)
				path = path.substring(0,path.indexOf("/"));
			_currentFolder = _currentFolder+"/" + path;
			showFileList();
		} else {
			// Anywhere else, back goes up one level.
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}
	}

	// 创建菜单按钮：首次按Menu按键时会自动调用的方法
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item, so that the Menu key reaches onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	// Menu按键
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The Menu key toggles the bottom toolbar between visible and gone, and the method returns
		// false.
		LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.ToolbarFolderLayout);
		int count=toolbarLayout.getVisibility();
		
		if (count==View.VISIBLE) {
			toolbarLayout.setVisibility(View.GONE);
		} else {
			toolbarLayout.setVisibility(View.VISIBLE);
		}
		return false;
	}
	/**
	 * Full-screen popup used as a busy indicator; it is null when not shown.
	 */
	private PopupWindow _progressDialog;
	public void showProgressBar(){
		if(_progressDialog !=null)
			_progressDialog.dismiss();
		// The popup is anchored to the list's parent view; nothing is shown when that parent is
		// missing.
		View main_view = (View) findViewById(R.id.listView_folder).getParent();
		if(main_view != null){
			View container = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);	
			Display display = getWindowManager().getDefaultDisplay();
			_progressDialog = new PopupWindow(main_view, display.getWidth(), display.getHeight());
			_progressDialog.setContentView(container);
			try{
				// A BadTokenException is ignored when the window cannot take the popup yet.
				_progressDialog.showAtLocation(main_view, Gravity.CENTER, 0, 0);
			}catch(WindowManager.BadTokenException e){
			}
			Animation mAnim_Loading = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();   
			mAnim_Loading.setInterpolator(lir);   
			// Loops the loading animation until the popup is dismissed.
			mAnim_Loading.setRepeatCount(Animation.INFINITE);
			container.findViewById(R.id.PopupLoading).startAnimation(mAnim_Loading);
		}
	}
	
	public void closeProgressBar(){
		// Dismissal is posted 300 ms later on a Handler bound to the calling thread's Looper, so
		// this must be called from a thread that has one, as the UI-thread handler cases do.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					if(_progressDialog !=null){
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}, 300);
	}
}
