/*
 * A LinearLayout that inflates a pinned-header list and a bottom edit bar, shows a list of
 * Downloading records through a DownloadListAdapter, and routes row taps either to check toggling
 * (editing mode) or to an MRActionView action sheet. The sheet calls back into
 * clickButtonWithTitle, which plays, pauses, resumes or deletes the chosen record: dlType 0 goes
 * through DownloadHelper, and dlType 1 also makes upnpHelper remote calls. The attached instance
 * is kept in a static field, so downloadStatusChanged and downloadPlayPositionChanged can post
 * cell refreshes to the main thread and find cells by tag. The edit bar calls back onDelete,
 * onSelectAll and onDone. showDownloading must install an adapter before editing changes reach the
 * rows.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belnovio.android.LibraryManager;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.adapter.DownloadListAdapter;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayList;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListView extends LinearLayout implements MRActionView.MRActionViewDelegate,
		MRBottomEditBar.MRBottomEditBarDelegate
{
	/**
	 * Set on attach and cleared on detach, so getInstance returns null whenever this view is not
	 * in a window; the main-thread updaters check for that.
	 */
	private static DownloadListView _instance;
	private Context _context;
	/**
	 * Read by the item click listener and passed to cells on every refresh; change it through
	 * setEditing so the edit bar and adapter follow.
	 */
	public boolean _editing = false;
	private ArrayList<Downloading> _downloadeds;//已经下载完成的
	private ArrayList<Downloading> _downloadings;//下载中的
	private PopupWindow _popWindow;
	public MRBottomEditBar _editBar;
	private LayoutInflater _inflater;
	/**
	 * Told when editing ends, after setEditing(false) has already run.
	 */
	public interface DownloadListViewDelegate {
		public void onDone();
	}

	public DownloadListViewDelegate delegate;

	public DownloadListView(Context context) {
		super(context);
		_context = context;
		_inflater = LayoutInflater.from(context);
		_inflater.inflate(R.layout.downloadlistview, this, true);
		_listView = (PinnedHeaderListView) findViewById(R.id.ListView);
		View emptyView = findViewById(R.id.EmptyView);
		_listView.setEmptyView(emptyView);
		// Hidden right after being set, so the empty view does not show while no adapter is
		// installed yet.
		emptyView.setVisibility(View.GONE);
		_editBar = (MRBottomEditBar) findViewById(R.id.BottomEditBar);
		_editBar.delegate = this;
		// Must run after _listView is found, because attatchListEventListener does nothing while
		// _listView is null.
		attatchListEventListener();
	}
	
	public DownloadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_inflater = LayoutInflater.from(context);
		_inflater.inflate(R.layout.downloadlistview, this, true);
		_listView = (PinnedHeaderListView) findViewById(R.id.ListView);
		View emptyView = findViewById(R.id.EmptyView);
		_listView.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);
		_editBar = (MRBottomEditBar) findViewById(R.id.BottomEditBar);
		_editBar.delegate = this;
		attatchListEventListener();
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Utility.LogD("Debug", "DownloadListView onAttachedToWindow");
		_instance = this;
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Utility.LogD("Debug", "DownloadListView onDetachedFromWindow");
		_instance = null;
	}

	public static DownloadListView getInstance() {
		return _instance;
	}
	
	/**
	 * getAdapter returns a HeaderViewListAdapter wrapper when the list has headers or footers, so
	 * it is unwrapped before the cast. If no adapter is installed yet, only the flag and the edit
	 * bar change.
	 */
	public void setEditing(boolean editing){
		this._editing = editing;
		_editBar.setEditing(editing);
		ListAdapter adapter = _listView.getAdapter();
		if(adapter!=null && adapter instanceof HeaderViewListAdapter){
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}
		if(adapter!=null && adapter instanceof DownloadListAdapter){
			((DownloadListAdapter)adapter).setEditing(editing);
		}
	}
	
	public boolean isSelectedAll(){
		
		return false;
	}

	/*******************************************************
	 * 显示已经下载的数据，成员变量downloadeds
	 * 
	 *******************************************************/
	public void showDownloading(ArrayList<Downloading> downloadeds, boolean showHeaderFooter) {
		// The same list is later used as the playlist by playDownloadVideo, and the edit bar gets
		// it for select-all. Each call builds a fresh adapter that starts with the current editing
		// flag.
		this._downloadeds = downloadeds;
		_editBar.setAllItems(downloadeds);
		DownloadListAdapter downadapter = new DownloadListAdapter(_context, downloadeds,
				showHeaderFooter, _editing, _editBar);
		_listView.setAdapter(downadapter);
		_listView.removeMoreView();
	}

	// 成员变量:显示下载的内容的ListView
	private PinnedHeaderListView _listView;
	private int _listPosIndex;
	
	// 方法:给ListView的Item添加监听器
	public void attatchListEventListener() {
		if (_listView != null) {
			// The header count is taken once, when the listener is created in the constructor.
			_listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener(_listView.getHeaderViewsCount()) {
				public void onItemClick(AdapterView<?> arg0, View view,
						int section, int position, long arg3) {
					Downloading d = null;
					// Only DownloadCellView rows carry a record; taps on any other view do
					// nothing.
					if (view instanceof DownloadCellView) {
						d = ((DownloadCellView) view).getDownloading();
					}
					if (d != null) 
					{
						// The card-ready branch and the isXIAOMI branch behave the same: toggle
						// the check while editing, otherwise open the action sheet.
						if (Setting.isSDCardOK()) 
						{
							if (_editing) {
								((DownloadCellView) view).setChecked(!((DownloadCellView) view)
										.isChecked());
							} else {
								// A popup that is already visible is dismissed instead of opening
								// a second one.
								if (_popWindow != null && _popWindow.isShowing()) {
									_popWindow.dismiss();
								} else {
									showPopWindow(d.id);
								}
							}
						} else if (MRUtility.isXIAOMI()) 
						{
							if (_editing) {
								((DownloadCellView) view).setChecked(!((DownloadCellView) view)
										.isChecked());
							} else {
								if (_popWindow != null && _popWindow.isShowing()) {
									_popWindow.dismiss();
								} else {
									showPopWindow(d.id);
								}
							}
						} else {
							// With neither condition met, a tap only reports a missing playlist
							// file by its path and never opens the action sheet.
							String filePath = Downloading.getM3u8FilePath(d.id);
							File f = new File(filePath);
							if (!f.exists()) {
								showMessage(Utility.getStringFromFormat(_context.getString(R.string.prompt_file_not_exists), filePath), Gravity.BOTTOM,
										view);
							}
						}
					}
				}

				public void onSectionClick(AdapterView<?> adapterView,
						View view, int section, long id) {
				}
			});
		}
	}
	
	public void showPopWindow(int downloadingId) {
		// The record is reloaded by id rather than taken from the cell, so the buttons follow its
		// stored status.
		Downloading download = Downloading.getDownloadingById(downloadingId);
		if (download == null) {
			String msg = _context.getString(R.string.record_not_found);
			// Falls back to a fixed English text if the resource lookup yields null.
			if (msg == null) {
				msg = "record not found!";
			}
			Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		// Buttons are added in order: play (if playable), then pause or begin depending on status,
		// then delete and cancel, which are always last. Example: a playable DOWNLOADING record
		// gives [play, pause, delete, cancel].
		ArrayList<Integer> arBT = new ArrayList<Integer>();
		if (download.canPlay())
			arBT.add(R.string.play_video);
		// A DOWNLOADED record gets neither pause nor begin.
		if (download.status == Downloading.DOWNLOADSTATUS.DOWNLOADING)
			arBT.add(R.string.pause_download);
		else if (download.status == Downloading.DOWNLOADSTATUS.STOPPED
				|| download.status == Downloading.DOWNLOADSTATUS.FAILED
				|| download.status == Downloading.DOWNLOADSTATUS.PENDING)
			arBT.add(R.string.begin_download);
		arBT.add(R.string.popup_delete);
		arBT.add(R.string.cancel);
		MRActionView popup = new MRActionView(_context, this, download.name,
				arBT);
		// Delete is always second to last, so size - 2 marks it red; in the example above that is
		// index 2. MRActionView styles the last button as cancel.
		popup.setDestructiveButtonIndex(arBT.size() - 2);
		// Handed back as the associatedObject argument of clickButtonWithTitle.
		popup.setAssociatedObject(download);
		popup.show();
	}
	
	private void playDownloadVideo(Downloading download)
	{
		if(!Utility.isFileExists(download.getM3u8FilePath())){
			Toast.makeText(getContext(), Utility.getStringFromFormat(getContext().getString(R.string.prompt_file_not_exists), download.getM3u8FilePath()),
					  Toast.LENGTH_SHORT).show();
			return;
		}
		// The playlist spans the whole list given to showDownloading, starting at the chosen
		// record, and is published under the "notify_playactivity_begin" key.
		PlayList tmpPlayList = new PlayList(_downloadeds, download);
		ObserverManager.getInstance().notify("notify_playactivity_begin", null, tmpPlayList);
	}

	/**
	 * The view argument is not used. Nothing is shown unless the context is an MRBaseActivity.
	 */
	public void showMessage(String msg, int gravity, View view) {
		if (_context != null && _context instanceof MRBaseActivity)
			((MRBaseActivity) _context).showMessage(msg, gravity);
	}
	
	/**
	 * May be called from any thread; work is posted to the main looper. The map must hold an
	 * Integer under "downloadingId", or unboxing throws. Cells are found by a tag equal to that
	 * id, so records whose cells are not currently in the view tree are skipped. After detach,
	 * getInstance is null and the update is dropped.
	 */
	public void downloadStatusChanged(final HashMap<String, Object> map) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				DownloadListView listView = DownloadListView.getInstance();
				if (listView != null) {
					int downloadingId = (Integer) map.get("downloadingId");
					DownloadCellView downloadCell = (DownloadCellView) listView.findViewWithTag(downloadingId);
					if (downloadCell != null) {
						downloadCell.setDownloading(downloadCell.getDownloading(), map, _editing);
					}
				}
			}
		});
	}
	
	public void downloadPlayPositionChanged(final int downloadingId, final int pos) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				DownloadListView listView = DownloadListView.getInstance();
				if (listView != null) {
					DownloadCellView downloadCell = (DownloadCellView) listView.findViewWithTag(downloadingId);
					if (downloadCell != null) {
						Downloading download = downloadCell.getDownloading();
						// Writes the position into the cell's in-memory record and redraws it with
						// a null map.
						download.playPosition = pos;
						downloadCell.setDownloading(download, null, _editing);
					}
				}
			}
		});
	}

	@Override
	public void clickButtonWithTitle(int title, Object associatedObject) {
		if(LibraryManager.isUsingWrongLib()){
			LibraryManager.showDecoderWarning();
			return;
		}
		final Downloading download = (Downloading) associatedObject;
		
		switch (title) {
		case R.string.play_video:
			// dlType 0 plays locally; dlType 1 asks the remote renderer and DownloadHelper to
			// render; any other value does nothing.
			if(download.dlType==0){
				playDownloadVideo(download);
			}else if(download.dlType==1){
				final upnpHelper upnphelper = upnpHelper.getInstance();
				upnphelper.RemoteDownLoadRender(download);
				DownloadHelper dlhlper =  DownloadHelper.getInstance();
				dlhlper.renderIntent(download);
			}
			return;
		case R.string.cancel:
			return;
		case R.string.popup_delete:{
			showDeleteOneDialog(download);
		}
			return;
		// dlType 0 toggles local status. For dlType 1, after toggleStatusMi the remote call is
		// chosen by the status held in this record object: DOWNLOADING sends pause and writes
		// STOPPED plus current progress back, while STOPPED or FAILED sends resume.
		case R.string.pause_download:{
			if(download.status != Downloading.DOWNLOADSTATUS.DOWNLOADED){
				if(download.dlType ==0){
					if(download.status != Downloading.DOWNLOADSTATUS.DOWNLOADED)
					  {
					  	DownloadHelper.getInstance().toggleStatus(download.id);
					  }
				}else if(download.dlType ==1)
				{
					DownloadHelper.getInstance().toggleStatusMi(download.id,download.url);
					
					upnpHelper help = upnpHelper.getInstance();
					if(download.status == Downloading.DOWNLOADSTATUS.DOWNLOADING){
						Utility.LogD("6666","help.RemoteDownLoadPause calling");
						help.RemoteDownLoadPause(download.url);
						Downloading.updateStatus(download.id, Downloading.DOWNLOADSTATUS.STOPPED);
						Downloading.updateProgress(download.id, download.progress, download.size, download.duration);
						String ss = String.format("help.RemoteDownLoadPause called with url: %s",download.url);
						Utility.LogD("6666",ss);
					}else if(download.status == Downloading.DOWNLOADSTATUS.STOPPED || download.status == Downloading.DOWNLOADSTATUS.FAILED){
						Utility.LogD("6666","RemoteDownLoadRusume calling");
						help.RemoteDownLoadRusume(download.url);
						String ss = String.format("help.RemoteDownLoadRusume called with url: %s",download.url);
						Utility.LogD("6666",ss);
					}
					
				}
			}
		}
		return;
		// Same steps as pause: the choice between remote pause and resume follows the record's
		// status, not which button was tapped.
		case R.string.begin_download:{
			if(download.status != Downloading.DOWNLOADSTATUS.DOWNLOADED){
				if(download.dlType ==0){
					if(download.status != Downloading.DOWNLOADSTATUS.DOWNLOADED)
					{
						DownloadHelper.getInstance().toggleStatus(download.id);
					}
				}if(download.dlType ==1)
				{
					DownloadHelper.getInstance().toggleStatusMi(download.id,download.url);
					upnpHelper help = upnpHelper.getInstance();
					
					if(download.status == Downloading.DOWNLOADSTATUS.DOWNLOADING){
						Utility.LogD("6666","help.RemoteDownLoadPause calling");
						help.RemoteDownLoadPause(download.url);
						Downloading.updateStatus(download.id, Downloading.DOWNLOADSTATUS.STOPPED);
						Downloading.updateProgress(download.id, download.progress, download.size, download.duration);
						String ss = String.format("help.RemoteDownLoadPause called with url: %s",download.url);
						Utility.LogD("6666",ss);
					}else if(download.status == Downloading.DOWNLOADSTATUS.STOPPED || download.status == Downloading.DOWNLOADSTATUS.FAILED){
						Utility.LogD("6666","RemoteDownLoadRusume calling");
						help.RemoteDownLoadRusume(download.url);
						String ss = String.format("help.RemoteDownLoadRusume called with url: %s",download.url);
						Utility.LogD("6666",ss);
					}
					
				}
			}
		}
		return;
		}
	}
	
	/**
	 * On OK, dlType 0 is cancelled locally. dlType 1 is cancelled locally and removed remotely
	 * only while the remote box is connected; otherwise OK does nothing.
	 */
	public void showDeleteOneDialog(final Downloading downloading)
	{
		Dialog dialog = new MyDialog(_context)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.delete_selected_videotitle)
		.setMessage(R.string.delete_selected_videomsg)
		.setPositiveButton(
		R.string.ok, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(downloading.dlType==0)
				{
					DownloadHelper.getInstance().cancel(downloading.id);
				}else if(downloading.dlType==1){
					upnpHelper upnphelper = upnpHelper.getInstance();
					if(upnphelper.isRemoteBoxConnected()){
						DownloadHelper.getInstance().cancel(downloading.id);
						upnphelper.RemoteDownLoadRemove(downloading.url);
					}
				}
			}
			}).setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
			}).create(null);
			dialog.show();
	}

	@Override
	public void onDelete(final ArrayList<Object> selectedItems) {
		// Unlike clickButtonWithTitle, this returns without showing the decoder warning.
		if(LibraryManager.isUsingWrongLib()){
			return;
		}

		Dialog dialog = new MyDialog(_context)
				.setTitle(
						_context.getString(R.string.download_dialog_delete_title))
				.setMessage(
						_context.getString(R.string.download_dialog_delete_msg))
				.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Items that are not Downloading are skipped. Each dlType 1 item is
						// removed from the box when connected and left out of the batch when not.
						ArrayList<Downloading> tmpDownloadings = new ArrayList<Downloading>();
						for(Object obj : selectedItems){
							if(obj instanceof Downloading){
								Downloading download = null;
								if(obj instanceof Downloading){
									download = (Downloading)obj;
								}
								
								
								upnpHelper upnphelper = upnpHelper.getInstance();
								if(download.dlType==1 && upnphelper.isRemoteBoxConnected()){
									upnphelper.RemoteDownLoadRemove(download.url);
								}
								
								//如果是远程删除的话，没有一株连上，就保留数据下次删除
								if(download.dlType==1 && upnphelper.isRemoteBoxConnected()==false){
									continue;
								}
								
								tmpDownloadings.add((Downloading)obj);								
							}
						}
						
						// The batch may be empty if every item was skipped.
						DownloadHelper.getInstance().batchCancel(tmpDownloadings);

						// The delete control is disabled once a batch delete has been confirmed.
						View btnDelete = _editBar.findViewById(R.id.DeleteContainer);
						btnDelete.setEnabled(false);
					}
				}).setNegativeButton(R.string.cancel, null)
				.create(null);
		dialog.show();
	}

	@Override
	public void onSelectAll(boolean isSelectAll) {
		ListAdapter adapter = _listView.getAdapter();
		if(adapter!=null && adapter instanceof HeaderViewListAdapter){
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}
		if(adapter != null && adapter instanceof DownloadListAdapter){
			((DownloadListAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public void onDone() {
		setEditing(false);
		if(delegate!=null){
			delegate.onDone();
		}
	}
}
