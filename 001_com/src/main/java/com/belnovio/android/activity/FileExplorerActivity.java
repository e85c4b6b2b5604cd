/*
 * Lets the user browse writable, non-hidden folders and pick one as the downloading folder or the
 * video capture path, chosen by the intent's type extra. _fullPath holds the current selection;
 * getDir lists the subfolders of a directory into a FileExplorerAdapter, whose rows write
 * _fullPath and tick a checkbox, with _selectedBox tracking the single ticked box. Back navigation
 * moves _fullPath up one level and relists it, stopping at root, which is derived from the
 * external storage path. Save writes _fullPath to Setting for the two setting types, notifies
 * observers, then finishes.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileExplorerActivity extends Activity{
	/**
	 * Values of the type extra; each one picks the title and the Setting value used as the
	 * starting path.
	 */
	public static final int TYPE_CONTROLPANEL = 1;
	public static final int TYPE_SETTING_VIDEOCAPTUREFOLDER = 2;
	public static final int TYPE_SETTING_DOWNLOADINGFOLDER = 3;
	private Toast _toast = null;
	/**
	 * Replaced in onCreate by the first segment of the external storage path when it has one; back
	 * navigation stops here.
	 */
	private String root = "/mnt";
	private String _fullPath;
	/**
	 * The one checkbox currently ticked across the adapter rows, or null.
	 */
	CheckBox _selectedBox;
	/**
	 * Stays 0 when the intent has no extras, so _fullPath is left null and falls back to root
	 * further down.
	 */
	int activityType;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.folderlist_activity);
		((TextView)findViewById(R.id.textView_selected)).setVisibility(View.GONE);
		((CheckBox)findViewById(R.id.checkBox_curpath)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.imageView_curpath)).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();			
		if(bundle != null)
			activityType = bundle.getInt("type");
		if(activityType == TYPE_CONTROLPANEL){
			((TextView)findViewById(R.id.textView_folderlist_title)).setText(getString(R.string.controlpanel_video_capturePath));
			_fullPath = Setting.getDownloadingFolder();
		}
		else if(activityType == TYPE_SETTING_DOWNLOADINGFOLDER) {
			((TextView)findViewById(R.id.textView_folderlist_title)).setText(getString(R.string.downloadingfolder_title));
			_fullPath = Setting.getDownloadingFolder();
		}
		else if(activityType == TYPE_SETTING_VIDEOCAPTUREFOLDER) {
			
			// No title is set for this type, so the layout's own title text remains.
			_fullPath = Setting.getVideoCapturePath();
		}
		final LinearLayout toolbarFolderBack = (LinearLayout)findViewById(R.id.ToolbarFolderBack);
		final LinearLayout toolbarFolderSave = (LinearLayout)findViewById(R.id.ToolbarFolderSave);
		final LinearLayout toolbarFolderCancel = (LinearLayout)findViewById(R.id.ToolbarFolderCancel);
		
		toolbarFolderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_selectedBox = null;
				// At root the path stays put and a prompt is shown; otherwise the last segment is
				// cut, e.g. /mnt/sdcard/Movies becomes /mnt/sdcard, and that folder is listed.
				if (_fullPath != "/" && _fullPath.contains("/")) {
					if(_fullPath.equals(root)) {
						_fullPath = root;
						showMessage(getString(R.string.prompt_folder_root));
					}
					else
						_fullPath = _fullPath.substring(0,_fullPath.lastIndexOf("/"));
					getDir(_fullPath);
				}
			}
		});
		
		toolbarFolderCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		toolbarFolderSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null path is replaced by an empty string without saving, and TYPE_CONTROLPANEL
				// saves nothing here; every case then finishes.
				if(_fullPath == null){
					_fullPath = "";
				}
				else if(activityType == TYPE_SETTING_VIDEOCAPTUREFOLDER){
					Setting.setVideoCapturePath(_fullPath);
					ObserverManager.getInstance().notify("notify_setcapturepath_end", null, _fullPath);
				}
				else if(activityType == TYPE_SETTING_DOWNLOADINGFOLDER) {
					Setting.setDownloadingFolder(_fullPath);
					ObserverManager.getInstance().notify("notify_downloadvideopath_changed", null, _fullPath);
				}
				finish();
			}
		});
		//根据挂载的SD信息获取挂载目录
		//以文件夹 " / " 分割目录
		//第二个分割的目录即挂载目录。
		String[] rootPath = Environment.getExternalStorageDirectory().getAbsolutePath().split("/");
		// For /storage/emulated/0 the split yields an empty first element, so rootPath[1] is
		// storage and root becomes /storage.
		if(rootPath != null && rootPath.length > 1) {
			root = "/" + rootPath[1];
		}
		// Without a saved path the browser starts at root.
		if(Utility.stringIsEmpty(_fullPath))
			_fullPath = root;
			File curPath = new File(_fullPath);
		// The parent folder is listed first so the saved folder appears as a row and the adapter
		// ticks it; if the parent does not exist, the folder itself is listed.
		if(curPath.getParentFile().exists())
			getDir(curPath.getParentFile().getAbsolutePath());
		else
			getDir(_fullPath);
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
	}
	
	/**
	 * Lists the writable, visible subdirectories of dirPath sorted by name, but shows _fullPath,
	 * not dirPath, as the current path. It does nothing when the path is blank or Setting reports
	 * the card as not writable, and it shows a toast while keeping the old list when the folder
	 * has no entries or no qualifying subfolders.
	 */
	public void getDir(String dirPath) {
		if (dirPath == null || dirPath.trim().length() == 0)
			return;
		if (!Setting.isSDCardCanWrite()) {
			return;
		} else {
			File f = new File(dirPath);
			File[] files = f.listFiles();
			if (files == null || files.length == 0){
				showMessage(getString(R.string.fileexplore_nochild_folder));
				return;
			}
			FileItem fileItem;
			ArrayList<FileItem> filesForld = new ArrayList<FileItem>();
			for (File file : files) {
				if (file != null && file.isDirectory() && file.canWrite() && !file.isHidden()) {
					fileItem = new FileItem();
					fileItem.IsDirectory = file.isDirectory();
					fileItem.FilePath = file.getAbsolutePath();
					fileItem.subtitle = file.getName();
					fileItem.ModifiedDate = file.lastModified();
					filesForld.add(fileItem);
				}
			}
			Collections.sort(filesForld, FileItem.compareByName);
			
			//把外置sdcard移到最上面
			for(int i=0;i<filesForld.size();i++){
				FileItem fi = filesForld.get(i);
				// Only the first row whose name matches the external-sd folder name is given its
				// display label and moved to index 0; the break stops the loop before it revisits
				// the shifted indices.
				if(fi!=null&&fi.subtitle!=null&&fi.subtitle.equalsIgnoreCase(this.getString(R.string.prompt_foldername_sdcard_external_sd))){
					fi.subtitle= this.getString(R.string.prompt_folder_sdcard_external_sd);
					filesForld.remove(i);
					filesForld.add(0, fi);
					break;
				}
			}
			
			ListView list = (ListView) findViewById(R.id.listView_folder);
			if (filesForld==null ||filesForld.size() <=0) {
				showMessage(getString(R.string.fileexplore_nochild_folder));
			}else{
				FileExplorerAdapter adapter = new FileExplorerAdapter(filesForld);
				list.setAdapter(adapter);
			}
			
			TextView textView_curpath = (TextView)findViewById(R.id.textView_curpath);
			String fullPath = MRUtility.getCovertPath(_fullPath,this);
			textView_curpath.setText(fullPath);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	
	/**
	 * Adapter over one folder's subdirectories; its rows read and write the activity's _fullPath
	 * and _selectedBox directly.
	 */
	class FileExplorerAdapter extends BaseAdapter {
		ArrayList<FileItem> _filesForld;
		public FileExplorerAdapter(ArrayList<FileItem> filesForld) {
			_filesForld = filesForld;
		}

		@Override
		public int getCount() {
			return _filesForld.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the FileItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = layoutInflater.inflate(R.layout.folder_item_layout, null);
			}
			final FileItem fileItem = _filesForld.get(position);

			TextView folderItemName = (TextView)convertView.findViewById(R.id.FolderItemName);
			TextView folderItemPath = (TextView)convertView.findViewById(R.id.FolderItemPath);
			
			folderItemName.setText(fileItem.subtitle);
			folderItemPath.setText(fileItem.getDate());
			
			ImageView filebItemIcon = (ImageView)convertView.findViewById(R.id.FolderItemIcon);
			filebItemIcon.setVisibility(View.GONE);

			final CheckBox folderItemCheckBox = (CheckBox)convertView.findViewById(R.id.FolderItemCheckBox);
			// The old listener is removed before setChecked, so a recycled view does not fire the
			// listener of the row it showed before.
			folderItemCheckBox.setOnCheckedChangeListener(null);
			// The row whose path equals _fullPath is ticked and becomes _selectedBox.
			if (fileItem.FilePath.equals(_fullPath)){
				folderItemCheckBox.setChecked(true);
				_selectedBox = folderItemCheckBox;
			}
			else
				folderItemCheckBox.setChecked(false);
			
			folderItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Ticking selects this folder and unticks the previous box. _selectedBox is
					// moved before priv.setChecked(false), so that box's own listener sees itself
					// unticked with a path not equal to _fullPath and leaves _fullPath alone.
					if (folderItemCheckBox.isChecked()){
						_fullPath = fileItem.FilePath;
						if (_selectedBox != null) {
							CheckBox priv = _selectedBox;
							_selectedBox = folderItemCheckBox;
							priv.setChecked(false);
						} else {
							_selectedBox = folderItemCheckBox;
						}
					}
					else if (fileItem.FilePath.equals(_fullPath)) {
						_selectedBox = null;
						if (_fullPath != "/" && _fullPath.contains("/"))
							_fullPath = _fullPath.substring(0,_fullPath.lastIndexOf("/"));
					}
					TextView textView_curpath = (TextView)findViewById(R.id.textView_curpath);
					textView_curpath.setText(MRUtility.getCovertPath(_fullPath,FileExplorerActivity.this));
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_fullPath = fileItem.FilePath;
					// Tapping the row or its enter icon goes through checkBoxSelect, which also
					// relists _fullPath.
					checkBoxSelect(folderItemCheckBox);
				}
			});
			
			ImageView folderItemEnter = (ImageView)convertView.findViewById(R.id.FolderItemEnter);
			folderItemEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_fullPath = fileItem.FilePath;
					checkBoxSelect(folderItemCheckBox);
				}
			});

			return convertView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One item is added so the options menu can open and reach onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		LinearLayout toolbarFolderLayout = (LinearLayout)findViewById(R.id.ToolbarFolderLayout);
		if(toolbarFolderLayout != null)
			toolbarFolderLayout.setVisibility(toolbarFolderLayout.getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
		// Returning false keeps the menu itself from showing, so opening it only toggles the
		// folder toolbar.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		_selectedBox = null;
		// Unlike the toolbar back button, system back finishes at root or at a path without a
		// slash instead of showing a prompt.
		if (_fullPath != "/" && _fullPath.contains("/")) {
			if(_fullPath.equals(root)) {
				finish();
			}
			else {
				_fullPath = _fullPath.substring(0,_fullPath.lastIndexOf("/"));
			}
			getDir(_fullPath);
		}
		else
			finish();
	}
	
	/**
	 * Toggles the box: unticking clears _selectedBox, and its listener moves _fullPath to the
	 * parent, while ticking unticks the previous box. getDir then lists _fullPath, so tapping a
	 * row opens that folder, or shows its parent if it was already selected.
	 */
	private void checkBoxSelect(CheckBox folderItemCheckBox){
		if (folderItemCheckBox.isChecked()){
			folderItemCheckBox.setChecked(false);
			_selectedBox = null;
		}
		else {
			if (_selectedBox != null) {
				_selectedBox.setChecked(false);
			}
			folderItemCheckBox.setChecked(true);
			_selectedBox = folderItemCheckBox;
		}
		getDir(_fullPath);
	}
	


	private void showMessage(String msg)
	{
		// The previous toast is cancelled so rapid messages replace each other instead of queuing.
		if(_toast != null){
			_toast.cancel();
		}
		_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		_toast.setText(msg);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
}
