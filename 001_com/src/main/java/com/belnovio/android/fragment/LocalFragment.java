/*
 * Shows the local-video home screen: counts of recent and all videos, plus a list of indexed video
 * folders with an edit mode for removing folders from the index. Startup runs through the
 * fragment's message handler. onActivityCreated either posts MSG_SDCARDOK at once or starts a poll
 * that posts it once storage is ready. initView then starts a worker that reads the folders from
 * the database and posts MSG_SHOWDATA, and handleMessage builds the rows from that list. The
 * _editing flag, changed only through setEditing, is read when rows are built and is kept in step
 * with the bottom edit bar.
 */
package com.belnovio.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.VideoListActivity;
import com.belnovio.android.view.MRBottomEditBar;
import com.belnovio.android.view.MRRowView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.FileItem;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Collections;

//本地选项
public class LocalFragment extends MRBaseFragment implements MRBottomEditBar.MRBottomEditBarDelegate {
	/**
	 * Message codes are handled in handleMessage and travel through MainHandler, which the base
	 * class creates in onActivityCreated, so nothing can be posted before super.onActivityCreated
	 * has run.
	 */
	private static final int MSG_SHOWDATA = 80001;
	private static final int MSG_SDCARDOK = 80002;
	private static final int MSG_SEARCHVIDEO = 80003;

	/**
	 * True while folder rows show check boxes; createFolderRowView reads it, so rows rebuilt
	 * during editing keep their boxes and the edit bar's selection.
	 */
	private boolean _editing;
	private MRRowView _rowRecent, _rowAll, _rowAdd;
	/**
	 * Kept so that startGetData skips a second load while one is running, and so that
	 * onDestroyView can interrupt the storage poll.
	 */
	private Thread _refreshFileThread;
	private Thread _checkSDCardThread;
	private LinearLayout _folderContainer = null;
	private MRBottomEditBar _editBar = null;

	@Override
	public void onCreateOptionsMenu(Menu menu) {
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Items are matched by their displayed text against string resources, so a title that
		// differs from bk_add_file or bk_edit is not handled and the method returns false.
		if (item.toString().equals(getString(R.string.bk_add_file))) {
			Intent intent = new Intent(getActivity(), FolderListActivity.class);
			getActivity().startActivity(intent);
			handled = true;
		} else if (item.toString().equals(getString(R.string.bk_edit))) {
			setEditing(true);
			getCustomActionBar().getRightView().setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
			handled = true;
		}
		return handled;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_SHOWDATA) {
			// The list is built by startGetData, sorted by name, and is null when no database
			// helper was available.
			ArrayList<FileItem> folderList = (ArrayList<FileItem>) msg.obj;
			showData(folderList);

			ImageButton btn = (ImageButton) this.getCustomActionBar().getRightView();
			// With no folders the edit button is disabled, and edit mode is left first so the
			// screen is not stuck editing an empty list.
			if (folderList == null || folderList.size() == 0) {
				if (btn.isSelected()) {
					setEditing(false);
				}
				btn.setEnabled(false);
			}
			else {
				btn.setEnabled(true);
			}
			closeProgressBar();
			MReliPlayerActivity main = MReliPlayerActivity.getCurrentInstance();
			if (main != null)
				main.saveSharePreferences();
			// The scan offer appears only when the list is empty and the first-use flag is still
			// set; the flag is cleared on every load, so only the first load can trigger it.
			if ((folderList == null || folderList.size() == 0) && Setting.getFristTimeUse()) {
				MainHandler.sendEmptyMessageDelayed(MSG_SEARCHVIDEO, 1000);
			}
			Setting.setFristTimeUse(false);
		}
		else if (msg.what == MSG_SDCARDOK) {
			// Storage is ready, so the counts are refreshed and the folder load starts with the
			// progress indicator shown.
			initView(true);
		}
		else if (msg.what == MSG_SEARCHVIDEO) {
			showSearchDialog();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.menu_video));
		initTopBar();
		
		_folderContainer = (LinearLayout)findViewById(R.id.FolderContainer);
		_rowRecent = (MRRowView)findViewById(R.id.RowRecentVideo);
		_rowAll = (MRRowView)findViewById(R.id.RowAllVideo);
		_rowAdd = (MRRowView)findViewById(R.id.RowAddFolder);
		_rowAdd.hideRightView();
		_editBar = (MRBottomEditBar)findViewById(R.id.BottomEditBar);
		// Makes this fragment receive the edit bar's delete, select-all and done callbacks.
		_editBar.delegate = this;
		addEventListener();
		
		// Without storage, the list is hidden behind the no-SD-card layout while a thread polls.
		// Otherwise the message is posted rather than called directly, so loading runs from the
		// handler after this method returns.
		if (!Setting.isSDCardOK()) {
			findViewById(R.id.NoSDCardLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.scrollView1).setVisibility(View.INVISIBLE);
			_checkSDCardThread = new Thread(new CheckSDCardTask());
			_checkSDCardThread.start();
		}
		else {
			MainHandler.sendEmptyMessage(MSG_SDCARDOK);
		}
	}

	@Override
	public void onDestroyView() {
		if (_checkSDCardThread != null) {
			_checkSDCardThread.interrupt();
			_checkSDCardThread = null;
		}
		// Drops a pending MSG_SDCARDOK so that initView does not run against a destroyed view.
		MainHandler.removeMessages(MSG_SDCARDOK);
		super.onDestroyView();
	}
	
	public void initTopBar() {
		setCustomActionBar(R.layout.topbarview_edit_home);
		setTitle(getString(R.string.menu_video));
 
		View.OnClickListener rightBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles from the button's selected state, which setEditing keeps equal to
				// _editing.
				setEditing(!v.isSelected());
			}
		};
		getCustomActionBar().changeRightBtnBehavior(0, rightBtnListener);
	
	}
	public void addEventListener() {
		View.OnClickListener clickHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.RowRecentVideo) {
					Intent intent = new Intent(getActivity(), VideoListActivity.class);
					// The Tab extra picks the list in VideoListActivity: 0 here for recent, 1 for
					// all videos, and 2 together with a Folder extra when a folder row is tapped.
					intent.putExtra("Tab", 0);
					getActivity().startActivity(intent);
				}
				else if (v.getId() == R.id.RowAllVideo) {
					Intent intent = new Intent(getActivity(), VideoListActivity.class);
					intent.putExtra("Tab", 1);
					getActivity().startActivity(intent);
				}
				else if (v.getId() == R.id.RowAddFolder) {
					Intent intent = new Intent(getActivity(), FolderListActivity.class);
					MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
					if(activity!=null){
						intent.putExtra("InstanceKey", activity.getInstanceKey());
					}
					getActivity().startActivity(intent);
				}
			}
		};
		_rowRecent.setOnClickListener(clickHandler);
		_rowAll.setOnClickListener(clickHandler);
		_rowAdd.setOnClickListener(clickHandler);
	}
	
	public void initView(boolean showProgress) {
		findViewById(R.id.NoSDCardLayout).setVisibility(View.GONE);
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		// The counts are read synchronously from VideoData, and the folder list then loads in the
		// background.
		_rowRecent.setRowText(String.valueOf(VideoData.getRecentVideoFile().size()));
		_rowAll.setRowText(String.valueOf(VideoData.getAllVideoFiles().size()));
		startGetData(showProgress);
	}
	
	public void refreshRecent() {
		_rowRecent.setRowText(String.valueOf(VideoData.getRecentVideoFile().size()));
	}
	
	// 弹出发现视频提示框
	private void showSearchDialog() {
		MyDialog searchDialog = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info).setTitle(R.string.no_video_recording).setMessage(R.string.search_video);
		Dialog searchdialog = searchDialog.create(null);
		searchDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) { // 发现视频
				showProgressBar();
				Thread tread = new Thread(new Runnable() {
					public void run() {
						ArrayList<String> paths = new ArrayList<String>();
						// Scans external storage on a worker thread and keeps the paths of the
						// non-null results only.
						ArrayList<FileItem> videoFiles = FileItem.getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath(), 0, true);
						for (int i = 0; i < videoFiles.size(); i++) {
							if (videoFiles.get(i) != null)
								paths.add(videoFiles.get(i).FilePath);
						}
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("paths", paths);
						// If the fragment lost its activity during the scan, nothing can be
						// started, so it only closes the progress bar. closeProgressBar just posts
						// to MainHandler, so calling it from this thread is allowed.
						if (getActivity() == null) {
							closeProgressBar();
							return;
						}
						Intent intent = new Intent(getActivity(), FolderListActivity.class);
						MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
						if(activity!=null){
							intent.putExtra("InstanceKey", activity.getInstanceKey());
						}
						// The paths are nested in a Bundle under the video_paths extra, not put
						// directly into the intent.
						intent.putExtra("video_paths", bundle);
						// A failed launch is ignored, and the progress bar is still closed below.
						try {
							getActivity().startActivity(intent);
						} catch (Exception ex) {

						}
						closeProgressBar();
					}
				});
				tread.start();
			}
		}).setNegativeButton(R.string.back, new View.OnClickListener() {
			public void onClick(View view) {
			}
		});
		searchdialog.show();
	}
	
	private void startGetData(final boolean showProgress) {
		// While a load is still running this returns at once, and the request's showProgress is
		// dropped; the running load's result is shown instead.
		if (_refreshFileThread != null && _refreshFileThread.isAlive()) {
			return;
		}
		if (showProgress) {
			showProgressBar();
		}
		
		_refreshFileThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<FileItem> data = null;
				DatabaseHelper db = DatabaseHelper.getInstance();
				if (db != null) {
					data = db.getVideoFolder();
					// The helper is closed right after the one query, so each load reopens it
					// through getInstance.
					db.close();
					Collections.sort(data, FileItem.compareByName);
				}
				Message msg = new Message();
				msg.what = MSG_SHOWDATA;
				msg.obj = data;
				MainHandler.sendMessage(msg);
			}
		});
		_refreshFileThread.start();
	}
	
	private void showData(ArrayList<FileItem> data) {
		// The edit bar receives the full list before the rows are rebuilt, so its select-all
		// covers every folder.
		_editBar.setAllItems(data);
		_folderContainer.removeAllViews();
		if (data != null) {
			MRRowView row;
			for (int i = 0; i < data.size(); i++) {
				row = createFolderRowView(data.get(i));
				// Picks the row background by position: one folder gets the single style, and
				// three folders get top, mid and bottom.
				if (data.size() == 1) {
					row.setBackgroundResource(R.drawable.row_single);
				}
				else if (i == 0) {
					row.setBackgroundResource(R.drawable.row_top);
				}
				else if (i == data.size() - 1) {
					row.setBackgroundResource(R.drawable.row_bottom);
				}
				else {
					row.setBackgroundResource(R.drawable.row_mid);
				}
				_folderContainer.addView(row);
			}
		}
	}
	private MRRowView createFolderRowView(final FileItem file) {
		final MRRowView row = MRRowView.createRowView(getActivity(), R.layout.folder_row);
		ImageView check = (ImageView) row.findViewById(R.id.RowCheckBox);
		check.setVisibility(_editing ? View.VISIBLE : View.GONE);
		if (_editing && _editBar != null) {
			check.setSelected(_editBar.isItemSelected(file));
		}
		row.setRowName(file.getFileName());
		row.setRowDesc(MRUtility.getCovertPath(file.getFolderPath(), getActivity()));
		row.setRowText(String.valueOf(file.FileCount));
		
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In edit mode a tap toggles the check box and reports the new state to the edit
				// bar; otherwise it opens this folder's videos as tab 2.
				if (_editing) {
					ImageView img = (ImageView) view.findViewById(R.id.RowCheckBox);
					img.setSelected(!img.isSelected());
					if (_editBar != null) {
						_editBar.setItemSelected(file, img.isSelected());
					}
				}
				else {
					Intent intent = new Intent(getActivity(), VideoListActivity.class);
					intent.putExtra("Tab", 2);
					intent.putExtra("Folder", file.getFolderPath());
					getActivity().startActivity(intent);
				}
			}
		});
		return row;
	}
	private void setEditing(boolean editing) {
		ImageButton btn = (ImageButton)this.getCustomActionBar().getRightView();
		// The button's selected state mirrors _editing, and the top-bar listener reads it to
		// decide the next toggle.
		btn.setSelected(editing);
		_editing = editing;
		if (_editBar != null) {
			_editBar.setEditing(_editing);
		}
		ImageView check;
		// Entering or leaving edit mode clears every row's check box, and the fixed rows are
		// hidden while editing so that only folder rows can be tapped.
		for (int i = 0, count = _folderContainer.getChildCount(); i < count; i++) {
			check = (ImageView) _folderContainer.getChildAt(i).findViewById(R.id.RowCheckBox);
			if (check != null) {
				check.setVisibility(_editing ? View.VISIBLE : View.GONE);
				check.setSelected(false);
			}
		}
		_rowRecent.setVisibility(_editing ? View.GONE : View.VISIBLE);
		_rowAll.setVisibility(_editing ? View.GONE : View.VISIBLE);
		_rowAdd.setVisibility(_editing ? View.GONE : View.VISIBLE);
	}
	@Override
	public void onDelete(final ArrayList<Object> items) {
		new MyDialog(getActivity()).setTitle(getString(R.string.quitcloud_ok)).setMessage(getString(R.string.delete_selected_videoindexmsg))
				.setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only FileItem entries are removed, by FilePath. The list is then
						// reloaded, and the delete control is disabled afterwards.
						for (Object object : items) {
							if (object instanceof FileItem) {
								FileItem file = (FileItem) object;
								VideoData.deleteVideoFolder(file.FilePath);
							}
						}
						initView(true);
						_editBar.findViewById(R.id.DeleteContainer).setEnabled(false);
					}
				}).setNegativeButton(R.string.cancel, null).create(null).show();
	}
	@Override
	public void onSelectAll(boolean selectAll) {
		ImageView check;
		// Changes only the look of the rows' check boxes.
		for (int i = 0, count = _folderContainer.getChildCount(); i < count; i++) {
			check = (ImageView) _folderContainer.getChildAt(i).findViewById(R.id.RowCheckBox);
			if (check != null) {
				check.setSelected(selectAll);
			}
		}
	}
	@Override
	public void onDone() {
	}

	/**
	 * Polls once a second until Setting.isSDCardOK() is true. An interrupt ends polling without
	 * posting MSG_SDCARDOK.
	 */
	public class CheckSDCardTask implements Runnable {
		@Override
		public void run() {
			while (!Setting.isSDCardOK()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			// An interrupt that arrives just as storage becomes ready ends the loop without sleep
			// throwing, so the flag is checked here before posting.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			MainHandler.sendEmptyMessage(MSG_SDCARDOK);
		}
	}
}
