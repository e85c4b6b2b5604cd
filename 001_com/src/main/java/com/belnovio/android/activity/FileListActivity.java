/*
 * A folder browser: a worker thread reads one folder's entries, and a Handler on the main thread
 * binds them to the list, while a full-screen popup spinner covers the screen during loading. The
 * "method" extra picks the mode. One mode lists folders and files for playback. The other lists
 * only folders and shows a button that adds the current folder as a video folder. Tapping a folder
 * navigates into it, and tapping a playable file sends its playlist to observers. After returning
 * from playback, onResume may ask once per folder whether to add it. _currentFolder is shared by
 * the UI callbacks and the worker thread, and scroll positions are remembered per folder.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.adapter.FolderAdapter;
import com.belnovio.android.fragment.SettingFragment;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MainVideoView;
import com.belnovio.android.view.MainView;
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

public class FileListActivity extends Activity {

	/**
	 * Values of the "method" extra: METHOD_CONFIGDIR hides plain files and shows the set-directory
	 * toolbar, while METHOD_LISTFILE lists both files and folders.
	 */
	public static final int METHOD_LISTFILE = 0;
	public static final int METHOD_CONFIGDIR = 1;
	/**
	 * Value the handler's switch matches in msg.arg1 once a listing finishes.
	 */
	public static final int TASK_LOOP_COMPLETE = 0;
	/**
	 * Set in onCreate and cleared in onDestroy; dialog code checks it and isFinishing before
	 * calling show.
	 */
	private static FileListActivity _instance = null;
	private int _method = METHOD_LISTFILE;
	private String _currentFolder;
	private Toast _toast = null;
	/**
	 * Full-screen loading popup; while it is showing, back presses are ignored.
	 */
	private PopupWindow _progressDialog;
	/**
	 * The handler reads the finished list from this task, so it must be the task whose thread just
	 * posted.
	 */
	private RefreshFileTask _refreshFileTask;
	/**
	 * showFileList starts a new listing only if this thread is null or no longer alive.
	 */
	private Thread _refreshFileThread;
	/**
	 * Set once a file is handed to playback; onDestroy checks it.
	 */
	private boolean _needRefresh = false;

	/**
	 * Key passed through the intent and used to look up the player activity.
	 */
	private Long _instanceKey = 0l;
	/**
	 * Stays null until a file is sent to playback, which keeps onResume from asking anything
	 * before then; afterwards it collects folders already asked about.
	 */
	private ArrayList<String> _askedFolder;
	/**
	 * First visible row per folder key, saved when scrolling stops and reapplied after each bind.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();

	public static FileListActivity getInstance(){
		return _instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_instance = this;
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelist_activity);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			_method = extras.getInt("method");
			_currentFolder = extras.getString("folder");
			_instanceKey = extras.getLong("InstanceKey", 0l);
		}
		// A missing "folder" extra falls back to the default folder from Setting.
		if(_currentFolder == null)
			_currentFolder = Setting.getDefaultFolder();
		AttatchEventListener();
		if(_method == METHOD_CONFIGDIR){
			((LinearLayout)findViewById(R.id.FileListToolbarLayout)).setVisibility(View.VISIBLE);
			Button setDirectory = (Button)findViewById(R.id.SetDirectory);
			setDirectory.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the folder being shown as a video folder, refreshes the settings
					// screen if it exists, then closes this browser.
					VideoData.addVideoFolder(_currentFolder);
					MReliPlayerActivity act = MReliPlayerActivity.getInstance(_instanceKey);
					if(act == null)
						Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
					else{
						MainView mv = null;
						if(mv!=null && mv instanceof MainVideoView)
							((MainVideoView)mv).showFileList();
					}
					if(SettingFragment.getInstance() != null){
						SettingFragment.getInstance().initialView();
					}
					finish();
				}
			});
		}
		// Posting delays the first listing until the list view is attached, because
		// showProgressBar anchors its popup to the list's parent.
		findViewById(R.id.ListViewFile).post(new Runnable() {
			
			@Override
			public void run() {
				showFileList();
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Asks only after a playback has created _askedFolder, and only when the folder is new
		// (see isCurrentVideoFolderAsked); the folder is recorded before the dialog, so it counts
		// as asked whichever button is pressed.
		if(_askedFolder != null && isCurrentVideoFolderAsked()){
			_askedFolder.add(_currentFolder);
			View.OnClickListener OkListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					VideoData.addVideoFolder(_currentFolder);
				}
			};
			View.OnClickListener CancelListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			};
			Dialog askingDialog = new MyDialog(this).setIcon(R.drawable.dialog_info).setTitle(R.string.menu_addfolder)
			.setHtml(getString(R.string.menu_addfolder_yesorno))
			.setPositiveButton(R.string.yes, OkListener)
			.setNegativeButton(R.string.no, CancelListener).create(CancelListener);
			// Showing a dialog from an activity that is finishing is avoided by this check.
			if(FileListActivity.getInstance() != null && !FileListActivity.getInstance().isFinishing())
				askingDialog.show();
		}
		super.onResume();
		AnalyticsHelper.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		// The popup was sized to the old display, so it is rebuilt at the new size.
		if(_progressDialog != null && _progressDialog.isShowing()){
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}
	
	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		super.onDestroy();
		_instance = null;
		if(_needRefresh){
			MReliPlayerActivity act = MReliPlayerActivity.getInstance(_instanceKey);
			if(act == null)
				return;
			MainView mv = null;
			if(mv!=null && mv instanceof MainVideoView)
				((MainVideoView)mv).RefreshFileList(new int[]{0, 1});
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back does nothing while a listing is loading.
		if(_progressDialog != null && _progressDialog.isShowing()){
			return;
		}
		// At the root, step one segment toward the default folder; with root "/" and default
		// "/mnt/sdcard/Movies", "mnt/sdcard/Movies" gives "/mnt".
		if(FileItem.isRoot(_currentFolder)){
			String defaultfolder = Setting.getDefaultFolder().substring(1);
			if(defaultfolder.indexOf("/")>0)
				_currentFolder = _currentFolder + defaultfolder.substring(0, defaultfolder.indexOf("/"));
			else
				_currentFolder = _currentFolder + defaultfolder;
			showFileList();
		}
		else if(_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder()))
			super.onBackPressed();
		else if(_currentFolder.startsWith(Setting.getDefaultFolder() + "/")){
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}else if(Setting.getDefaultFolder().startsWith(_currentFolder + "/"))
		{
			String defaultfolder = Setting.getDefaultFolder().substring(_currentFolder.length() + 1);
			if(defaultfolder.indexOf("/")>0)
				_currentFolder = _currentFolder + "/" + defaultfolder.substring(0, defaultfolder.indexOf("/"));
			else
				_currentFolder = _currentFolder + "/" + defaultfolder;
			showFileList();
		}
		else{
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// A single item makes the menu key call onMenuOpened, which is used only as a toolbar
		// toggle.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		LinearLayout ToolbarLayout = (LinearLayout)findViewById(R.id.ToolbarFileLayout);
		ToolbarLayout.setVisibility(ToolbarLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		// Returning false keeps the system menu from opening.
		return false;
	}
	
	private void showFileList(){
		// A call while a listing is still running is dropped, with no queuing.
		if(_refreshFileThread == null || !_refreshFileThread.isAlive()){
			showProgressBar();
			_refreshFileTask = new RefreshFileTask();
			_refreshFileThread = new Thread(_refreshFileTask);
			_refreshFileThread.start();
		}
	}
	
	private String getListPositionKey(){
		// Null or empty folder paths share the "/" key in the position map.
		return _currentFolder != null && !_currentFolder.isEmpty() ? _currentFolder : "/";
	}
	
	/**
	 * Runs on the worker thread; it also sets _currentFolder, which the handler then shows as the
	 * header path.
	 */
	private ArrayList<FileItem> getFileList(String folderName){
		_currentFolder = folderName;
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		File folderFile = new File(folderName);
		File[] files = folderFile.listFiles();
		// listFiles returns null for a non-directory or unreadable path, and that gives an empty
		// list, as an empty folder does.
		if(files == null || files.length == 0){
			return fileItems;
		}
		else
			FileItem.sort(files);

		for(int i=0; i<files.length; i++){
			if(files[i].isHidden()){
				// hidden files are skipped
			}else if(_method == METHOD_CONFIGDIR && !files[i].isDirectory()){
				// only folders are listed when choosing a directory
			}else{
				FileItem fileItem = new FileItem();
				fileItem.FilePath = files[i].getAbsolutePath();
				fileItem.IsDirectory = files[i].isDirectory();
				fileItem.ModifiedDate = files[i].lastModified();
				// Size is read only for files; if a SecurityException occurs, FileSize keeps its
				// default value.
				if(!fileItem.IsDirectory){
					try{
						fileItem.FileSize = files[i].length();
					}catch(SecurityException e)
					{
						e.printStackTrace();
					}
				}
				// Entries named like the external SD card folder go to the front, ahead of the
				// sorted order.
				if(fileItem.getFileName() != null && fileItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd)))
					fileItems.add(0, fileItem);
				else
					fileItems.add(fileItem);
			}
		}
		return fileItems;
	}
	
	/**
	 * Runnable for the worker thread; its result stays in FileItems until the handler binds it.
	 */
	public class RefreshFileTask implements Runnable {
		public ArrayList<FileItem> FileItems;

		@Override
		public void run() {
			FileItems = getFileList(_currentFolder);
			// Hands off to the main thread, since views may only be touched there.
			messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE); 
		}
	}

	/**
	 * Converts FileItems into the key/value maps FolderAdapter reads; the two SD card folder names
	 * are swapped for readable labels.
	 */
	private void bindData(ArrayList<FileItem> videoItems, int listviewId, int layoutId){
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		int fileSize = 0;		
		if(videoItems != null) fileSize = videoItems.size();
		for(int i=0; i<fileSize; i++)
		{
			FileItem fileItem = videoItems.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("FilePath", fileItem.FilePath);
			if(fileItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard)))
				map.put("FileName", getString(R.string.prompt_folder_sdcard));
			else if(fileItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd)))
				map.put("FileName", getString(R.string.prompt_folder_sdcard_external_sd));
			else
				map.put("FileName", fileItem.getFileName());
			map.put("Date", fileItem.getDate());
			map.put("FileSize", fileItem.getSize());
			map.put("IsDirectory", fileItem.IsDirectory);
			map.put("Icon", fileItem.getDefaultIcon());
			listItem.add(map);
		}
		FolderAdapter listItemAdapter = new FolderAdapter(this, listItem, null, true, false);
		ListView list = (ListView)findViewById(listviewId);
		list.setAdapter(listItemAdapter);
		String listPositionKey = getListPositionKey();
		// Restores the scroll position last saved for this folder, if any.
		if(_listPosition.containsKey(listPositionKey))
			list.setSelection(_listPosition.get(listPositionKey));
		Animation anim = AnimationUtils.loadAnimation(this, R.animator.list_fade_in);
		list.startAnimation(anim);
	}
	
	private void AttatchEventListener(){
		ListView list = (ListView)findViewById(R.id.ListViewFile);
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> currentItem = (HashMap<String, Object>)arg0.getItemAtPosition(arg2);
				boolean isDiectory = (Boolean)currentItem.get("IsDirectory");
 

				// Folders replace the current path and start a new listing in this same screen.
				if(isDiectory){
					_currentFolder = currentItem.get("FilePath").toString();
					showFileList();
				}
				else{
					final String filePath = (String)currentItem.get("FilePath");
					// A file gone since the listing shows a toast instead of playing.
					if(!Utility.isFileExists(filePath))
						showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath));
					else if(VideoData.isVideo(filePath,true)){
						Bundle bundle = new Bundle();
						bundle.putString("file", filePath);
						bundle.putInt("decode", Setting.getPlayDecodeIndex());
						bundle.putInt("from", ActivityType.FileListAct.ordinal());
						MReliPlayerActivity act = MReliPlayerActivity.getInstance(_instanceKey);
						if(act == null)
							Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
						else{
							PlayList playlist = MRUtility.getPlayList(filePath);
							ObserverManager.getInstance().notify("notify_playactivity_begin", null, playlist);
						}
						_needRefresh=true;
						if(_askedFolder == null)
							_askedFolder = new ArrayList<String>();
					}else{
						final View.OnClickListener OkListener = new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Bundle bundle = new Bundle();
								bundle.putString("file", filePath);
								bundle.putInt("decode", Setting.getPlayDecodeIndex());
								bundle.putInt("from", ActivityType.FileListAct.ordinal());
								MReliPlayerActivity act = MReliPlayerActivity.getInstance(_instanceKey);
								if(act == null)
									Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
								else{
									PlayList playlist = MRUtility.getPlayList(filePath);
		                            ObserverManager.getInstance().notify("notify_playactivity_begin", null, playlist);
								}
								_needRefresh=true;
								if(_askedFolder == null)
									_askedFolder = new ArrayList<String>();
							}
						};
						View.OnClickListener CancelListener = new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						};
						Dialog askingDialog = new MyDialog(FileListActivity.this).setIcon(R.drawable.dialog_info).setTitle(R.string.dialog_playunknown_title).setMessage(R.string.dialog_playunknown_msg)
						.setPositiveButton(R.string.ok, OkListener)
						.setNegativeButton(R.string.cancel, CancelListener).create(null);
						if(FileListActivity.getInstance() != null && !FileListActivity.getInstance().isFinishing())
							askingDialog.show();
					}
				}
			}});
		list.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Position is stored only when scrolling settles, under the folder being shown.
				if(arg1 == OnScrollListener.SCROLL_STATE_IDLE){
					_listPosition.put(getListPositionKey(), arg0.getFirstVisiblePosition());
				}
			}
		});
		View.OnClickListener ToolbarClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button and the path bar both go up one level; at the root they show a
				// toast instead.
				switch(v.getId()){
				case R.id.ToolbarFileBack:
				case R.id.FileListCurPathLinearLayout:
					if(!FileItem.isRoot(_currentFolder))
					{
						_currentFolder = FileItem.getParentFolder(_currentFolder);
						showFileList();
					}else{
						showMessage(getString(R.string.prompt_folder_root));
					}

					break;
				case R.id.ToolbarFileQuit:
					finish();
					break;
				}
			}
		};
		findViewById(R.id.FileListCurPathLinearLayout).setOnClickListener(ToolbarClickListener);
		LinearLayout ToolbarLayout = (LinearLayout)findViewById(R.id.ToolbarFileLayout);
		int count = ToolbarLayout.getChildCount();
		
		// Each toolbar child gets an equal minimum width, e.g. a 480 px display with 3 children
		// gives 160 px each; children must be LinearLayouts or the casts below fail.
		int width = this.getWindowManager().getDefaultDisplay().getWidth() / count;
		
		for(int i=0; i<count; i++){
			((LinearLayout)ToolbarLayout.getChildAt(i)).setOnClickListener(ToolbarClickListener);
			((LinearLayout)ToolbarLayout.getChildAt(i)).setMinimumWidth(width);
		}
	}

	private void showMessage(String msg){
		// One Toast is reused; cancelling the old one lets a new message replace it at once.
		if(_toast != null)
			_toast.cancel();
		else
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		_toast.setText(msg);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
	
	private Handler messageListener = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			// sendEmptyMessage leaves arg1 at 0, the value of TASK_LOOP_COMPLETE, so every
			// finished listing lands in this case.
			switch(msg.arg1) {
				case TASK_LOOP_COMPLETE:
					closeProgressBar();
					bindData(_refreshFileTask.FileItems, R.id.ListViewFile, R.layout.file_item_layout);
					TextView currenFolder = (TextView)findViewById(R.id.CurrentFolder);
					// The header text comes from _currentFolder as getFileList last set it.
					currenFolder.setText(MRUtility.finalfolderPath(_currentFolder));
					break;
			}
		}
	};
	
	public void showProgressBar() {
		// A leftover popup is dismissed first, so at most one is referenced at a time.
		if (_progressDialog != null)
			_progressDialog.dismiss();

		View parent = (View) findViewById(R.id.ListViewFile).getParent();
		// Without a parent view there is nothing to anchor to, so no popup is shown.
		if (parent == null)
			return;
		Display display = getWindowManager().getDefaultDisplay();
        
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.refresh_popup, null,false);
		// Sized to the whole display so it covers the list during loading.
		_progressDialog = new PopupWindow(parent, display.getWidth(), display.getHeight());
		
		_progressDialog.setContentView(contentView);
		try{
			// If the window has no valid token yet, the popup is not shown, but the spinner
			// animation below is still set up.
			_progressDialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}catch(WindowManager.BadTokenException e){
		}
		
		Animation ret = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
		LinearInterpolator lir = new LinearInterpolator();
		ret.setInterpolator(lir);
		// A repeat count of -1 makes the spin loop until the popup is dismissed.
		ret.setRepeatCount(-1);
		contentView.findViewById(R.id.PopupLoading).startAnimation(ret);
	}
	
	public void closeProgressBar(){
		Handler dialogHandler = new Handler();
		// Dismissal waits 300 ms and reads the field when it runs, so a popup shown in the
		// meantime is the one dismissed.
		dialogHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 300);
	}
	
	/**
	 * Returns true only when _currentFolder contains no stored video folder path and no asked
	 * folder path as a substring; "/mnt/sdcard/Movies/Kids" counts as covered by
	 * "/mnt/sdcard/Movies".
	 */
	private boolean isCurrentVideoFolderAsked(){
		boolean isDatabaseVideoFolder = false;
		boolean isAskedVideoFolder = false;
		ArrayList<FileItem> databaseVideoFolder = VideoData.getVideoFolder();
		if(databaseVideoFolder != null){
			for(int i=0; i<databaseVideoFolder.size(); i++){
				FileItem videoFileItem = databaseVideoFolder.get(i);
				if(videoFileItem != null && _currentFolder.contains(videoFileItem.FilePath)){
					isDatabaseVideoFolder = true;
					break;
				}
			}
		}
		for(int i=0; i<_askedFolder.size(); i++){
			if(_currentFolder != null && _currentFolder.contains(_askedFolder.get(i))){
				isAskedVideoFolder = true;
				break;
			}
		}
		return (!isDatabaseVideoFolder && !isAskedVideoFolder);
	}
}
