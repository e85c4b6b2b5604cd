/*
 * Shows the user's downloads in three tabs: tab 0 is recent items from Downloading.getRecent, tab
 * 1 is DOWNLOADED items, and tab 2 is every item not yet DOWNLOADED. Tab buttons, the top-bar edit
 * or return button and dialog actions change _tabIndex, _selected and _selectDownloadList, then
 * call showTabDownloadVideo. That method reloads _currentDownloadList and posts MESSAGE_VIDEO_TAB,
 * and the handler rebuilds the ListView adapter, whose getView binds each row through
 * setDownloading. In edit mode the rows show checkboxes that feed _selectDownloadList, and the
 * edit menu's enabled state follows that list. Outside edit mode, tapping an item opens a popup
 * with actions for that item or starts playback.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.LibraryManager;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.MediaInfoActivity;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.Downloading.DOWNLOADSTATUS;
import com.belnovio.model.PlayItem;
import com.belnovio.share.ShareHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Relies on MainView for topBarView, _context, _currentContext, messageListener and SendMessage.
 * The codes of the messages built here match the cases of the Handler made in
 * createMessageListener.
 */
public class MainDownloadView extends MainView {
	/**
	 * Stays null until init finds it, so every method that touches it checks for null first.
	 */
	private ListView _downloadListview = null;
	/**
	 * Inflated once by showSpaceBar and reused on later calls, so the storage labels are refreshed
	 * in place and not re-created.
	 */
	private View headerview = null;
	/**
	 * Holds the last popup opened by showPopWindow. Item clicks dismiss it if it is showing
	 * instead of opening a second one.
	 */
	public PopupWindow _popWindow;

	/**
	 * Rebuilds the list from _currentDownloadList through showDownloading.
	 */
	public static final int MESSAGE_VIDEO_TAB = 102;
	/**
	 * Its msg.obj must be a HashMap with an Integer under "downloadingId"; showDownloadUpdatte
	 * reads it.
	 */
	public static final int MESSAGE_DOWNLOAD_UPDATESTATUS = 103;
	/**
	 * Its msg.obj must be a Boolean, which becomes the adapter's preselect flag.
	 */
	public static final int MESSAGE_EDIT_DOWNLOAD = 104;
	/**
	 * Re-runs downloadEditMenuEnabled, so the menu reflects the freshly loaded list.
	 */
	public static final int MESSAGE_EDITMENU_ENABLE = 105;

	/**
	 * Values of _editType; refreshTopbar shows the edit icon for DOWNLOAD_EDIT (0) and the return
	 * icon for DOWNLOAD_RETURN (1).
	 */
	public static final int DOWNLOAD_EDIT = 0;
	public static final int DOWNLOAD_RETURN = 1;

	public int _tabIndex = 0;// 第一个tab，0是最近看过，1是已下载完毕，2是正在下载
	/**
	 * -1 means no saved scroll position. It is set when scrolling stops, restored only when it is
	 * above 0 and below the list size, and reset to -1 whenever the tab really changes.
	 */
	private int _listPosIndex = -1;
	/**
	 * Edit-mode flag: when true, rows show checkboxes, a row tap toggles its box instead of
	 * opening the popup, and reloads also refresh the edit menu.
	 */
	public boolean _selected = false;
	public int _editType = DOWNLOAD_EDIT;

	/**
	 * Items ticked in edit mode. Unticking removes the first entry with a matching id, while
	 * setDownloading checks membership by object reference. It is cleared on every
	 * refreshTabTopbar.
	 */
	public ArrayList<Downloading> _selectDownloadList = new ArrayList<Downloading>();
	/**
	 * Contents of the current tab. Each reload replaces this list with a new one rather than
	 * changing it in place. It can be null when a Downloading query returns null, and the null
	 * checks below treat that like an empty list.
	 */
	public ArrayList<Downloading> _currentDownloadList = new ArrayList<Downloading>();

	public LayoutInflater _inflater;
	/**
	 * Kept apart from the inherited _context; showPopWindow uses it for the not-found string and
	 * Toast.
	 */
	private Context context = null;

	/**
	 * Only inflates the layout into this view; listeners and the first list load are set up later
	 * in init.
	 */
	public MainDownloadView(Context context) {
		super(context);
		this.context = context;
		_inflater = LayoutInflater.from(context);
		_inflater.inflate(R.layout.maindownload, this, true);

	}

	
	public ArrayList<Downloading> getSelectDownloadList() {
		return _selectDownloadList;
	}

	/**
	 * Layout-inflation counterpart of the plain constructor; it does the same inflation.
	 */
	public MainDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		_inflater = LayoutInflater.from(context);
		_inflater.inflate(R.layout.maindownload, this, true);
	}
	
	@Override
	protected void init() {
		super.init();
	if (null != topBarView) {
			if (_context != null) {
				_context.showProgressBar();
			}
			// The label order must match _tabIndex 0, 1 and 2 and the btn_tab1..3 cases in
			// onClickLisntener.
			int[] texts = new int[] { R.string.tab_recent_see,
					R.string.tab_video_finish, R.string.tab_video_downloading };
			topBarView.setTabs(texts, onClickLisntener);
			topBarView.setSelectedIndex(0);
			// Must be found before attatchListEventListener and the first load, because both skip
			// their work while the field is null.
			_downloadListview = (ListView) findViewById(R.id.download_listview);

			attatchListEventListener();
			showFirstEnterDownloadings();
			refreshTabTopbar();
		}	
	}
	
	/**
	 * Picks the starting tab by content: finished items first, then unfinished ones, then recent.
	 * Example: 0 finished and 2 pending items give tab 2 showing those 2.
	 */
	public void showFirstEnterDownloadings(){
		
		ArrayList<Downloading> finishDownloadings = Downloading
				.getDownloading(DOWNLOADSTATUS.DOWNLOADED);
		if (finishDownloadings != null && finishDownloadings.size() > 0) {
			this._currentDownloadList = finishDownloadings;
			this._tabIndex = 1;
			topBarView.setSelectedIndex(this._tabIndex);

			Message msg1 = new Message();
			msg1.what = MESSAGE_VIDEO_TAB;
			SendMessage(msg1);
		} else {
			// Same filter as tab 2 in showTabDownloadVideo: anything whose status is not
			// DOWNLOADED, including PENDING, STOPPED and FAILED.
			ArrayList<Downloading> downloadings = Downloading.getDownloading();
			ArrayList<Downloading> filtered = new ArrayList<Downloading>();
			if(downloadings != null) {
                for(Downloading d: downloadings){
                    if(d.status!=DOWNLOADSTATUS.DOWNLOADED){
                        filtered.add(d);
                    }
                }
            }
			if (filtered != null && filtered.size() > 0) {
				this._currentDownloadList = filtered;
				this._tabIndex = 2;
				topBarView.setSelectedIndex(this._tabIndex);

				Message msg1 = new Message();
				msg1.what = MESSAGE_VIDEO_TAB;
				SendMessage(msg1);
			} else {
				// Used even when empty or null; showDownloading then shows the no-video layout
				// with the recent-tab text.
				ArrayList<Downloading> recentDownloadings = Downloading
						.getRecent();
				this._currentDownloadList = recentDownloadings;

				this._tabIndex = 0;
				topBarView.setSelectedIndex(this._tabIndex);
				Message msg1 = new Message();
				msg1.what = MESSAGE_VIDEO_TAB;
				SendMessage(msg1);
			}
		}	
		
	}
	
	/**
	 * Enables edit1 and the select-all box only when the current tab has items and
	 * Setting.isSDCardOK holds. Enables edit2 only when something is selected. Select-all is
	 * unticked first, so each reload starts from an unticked box.
	 */
	public void downloadEditMenuEnabled() {
		MenuView menuview = _context.getMenuView();
		LinearLayout edit1 = (LinearLayout) menuview
				.findViewById(R.id.download_edit1);
		LinearLayout edit2 = (LinearLayout) menuview
				.findViewById(R.id.download_edit2);
		final CheckBox selectall_check = (CheckBox) menuview
				.findViewById(R.id.fullselect_check);
		selectall_check.setChecked(false);

		if (_currentDownloadList != null && _currentDownloadList.size() > 0 && Setting.isSDCardOK()) {
			edit1.setEnabled(true);
			selectall_check.setEnabled(true);
		}else{
			edit1.setEnabled(false);
			selectall_check.setEnabled(false);
		}
		
		if(_selectDownloadList != null && _selectDownloadList.size() > 0 && Setting.isSDCardOK()) {
			edit2.setEnabled(true);
		}else {
			edit2.setEnabled(false);
		}
	}

	/**
	 * Installs the top-bar right button for the current _editType. Each handler flips _editType
	 * and calls this method again, so the icon alternates between edit and return.
	 */
	public void refreshTopbar() {
		if (_editType == DOWNLOAD_EDIT) {

			topBarView.setRightButton(0, R.drawable.navi_edit,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							_selected = true;
							_editType = 1;
							refreshTopbar();
							// Reloading rebinds the rows so their checkboxes appear. Because
							// _selected is already true, the reload also posts
							// MESSAGE_EDITMENU_ENABLE.
							showTabDownloadVideo();
							_context.getMenuView().showDownloadEditMenu();
							downloadEditMenuEnabled();
						}
					});
		} else if (_editType == DOWNLOAD_RETURN) {
			topBarView.setRightButton(0, R.drawable.navi_return,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Leaving edit mode drops the selection before the reload, so no row
							// comes back ticked.
							_selected = false;
							_editType = 0;
							refreshTopbar();
							if (_selectDownloadList.size() > 0) {
								_selectDownloadList.clear();
							}
							showTabDownloadVideo();
							_context.getMenuView().showDownloadEditMenu();
						}
					});
		}

	}

	/**
	 * Runs on every tab switch and clears the selection, so selections never carry across tabs.
	 * Tab 0 gets a clear-history button; other tabs get edit or return depending on _selected.
	 */
	public void refreshTabTopbar() {
		if (_selectDownloadList != null && _selectDownloadList.size() > 0) {
			_selectDownloadList.clear();
		}
		if(_tabIndex == 0) {
			 topBarView.setRightButton(0, R.drawable.download_clear, new
			 OnClickListener() {
			
				 @Override
				 public void onClick(View arg0) {
					 ArrayList<Downloading> downloadings = Downloading
								.getRecent();
						// Queries the recent list again at click time, so the clear dialog appears
						// only when there is something to clear.
						if (downloadings != null && downloadings.size() > 0) {
							showDialog();
						} else {
							_context.showMessage(_context.getString(R.string.norecent_msg), Gravity.BOTTOM, null);
						}
					}
			 });
		} else {
				if (_selected) {
					topBarView.setRightButton(0, R.drawable.navi_return,
							new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									_selected = false;
									_editType = 0;
									refreshTopbar();
									if (_selectDownloadList.size() > 0) {
										_selectDownloadList.clear();
									}
									showTabDownloadVideo();
									_context.getMenuView()
											.showDownloadEditMenu();
								}
							});
				} else {
					topBarView.setRightButton(0, R.drawable.navi_edit,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									_selected = true;
									// Same value as the literal 1 used in refreshTopbar's edit
									// handler.
									_editType = DOWNLOAD_RETURN;
									refreshTopbar();
									showTabDownloadVideo();
									_context.getMenuView()
									.showDownloadEditMenu();
									downloadEditMenuEnabled();
								}
							});
				}
			}
	}

	/**
	 * Confirmation for clearing history. The positive button acts only if the view is still on tab
	 * 0 when pressed.
	 */
	public void showDialog() {
		Dialog dialog = new MyDialog(_context)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.setting_clear_title)
				.setMessage(R.string.setting_clear_msg)
				.setPositiveButton(R.string.setting_clear,
						new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (_tabIndex == 0) {
									Downloading.clearRecent(0);
									showTabDownloadVideo();
								}
							}
						})
				.setNegativeButton(R.string.setting_cancel,
						new OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						}).create(null);
		dialog.show();
	}

	/**
	 * Deletes one item from the popup. For dlType 0 it stops an active download before deleting
	 * the record. For dlType 1 it deletes only while upnpHelper reports the remote box connected,
	 * otherwise it does nothing. Other dlType values do nothing.
	 */
	public void showDeleteOneDialog(final Downloading downloading) {
		Dialog dialog = new MyDialog(_context)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.delete_selected_videotitle)
				.setMessage(R.string.delete_selected_videomsg)
				.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (downloading.dlType == 0) {
							if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {
								DownloadHelper.getInstance()
										.stopCatcherDownloading(downloading.id);
							}
							Downloading.deleteById(downloading.id);
							_selectDownloadList.remove(downloading);
							showTabDownloadVideo();
						} else if (downloading.dlType == 1) {
							upnpHelper helper = upnpHelper.getInstance();
							if(helper.isRemoteBoxConnected()){
								Downloading.deleteById(downloading.id);								
								_selectDownloadList.remove(downloading);
								showTabDownloadVideo();
								// The local record and list are updated before
								// RemoteDownLoadRemove is called with the item's url.
								helper.RemoteDownLoadRemove(downloading.url);
							}
							
						}
					}
				})
				.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View arg0) {

					}
				}).create(null);
		dialog.show();
	}

	/**
	 * Shows nothing when the selection is empty. On confirm, each selected item has any active
	 * download stopped and its record deleted, and then the selection is cleared before the list
	 * reloads.
	 */
	public void showEditDialog() {
		if (_selectDownloadList.size() > 0) {
			Dialog dialog = new MyDialog(_context)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.delete_selected_videotitle)
					.setMessage(R.string.delete_selected_videomsg)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							for (int i = 0; i < _selectDownloadList.size(); i++) {
								Downloading d = _selectDownloadList.get(i);
								if (d.status == DOWNLOADSTATUS.DOWNLOADING) {
									DownloadHelper.getInstance()
											.stopCatcherDownloading(d.id);
								}
								Downloading.deleteById(d.id);
							}
							if (_selectDownloadList.size() > 0) {
								_selectDownloadList.clear();
							}
							showTabDownloadVideo();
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

	/**
	 * Fills the selection with the same object references as the current list. Their sizes then
	 * match, so setDownloading ticks every row.
	 */
	public void selectFullList() {
		if (_selectDownloadList != null && _selectDownloadList.size() > 0) {
			_selectDownloadList.clear();
		}
		for (int i = 0; i < _currentDownloadList.size(); i++) {
			_selectDownloadList.add(_currentDownloadList.get(i));
		}
	}

	/**
	 * Fills the header with the total and free space of the download folder's filesystem, in MB or
	 * GB, plus a used-space percentage bar. When storage is not mounted it shows 0MB and an empty
	 * bar.
	 */
	public void showSpaceBar() {
		long freeSize = 0L;// 剩余空间大小
		long TotalSize = 0L;// 总空间大小
		int d1mb = 0;
		int d2mb = 0;
		int d3mb = 0;
		if (headerview == null) {
			headerview = _inflater.inflate(R.layout.download_top_space, null);
		}
		headerview.setBackgroundResource(R.color.bg_cell2);

		TextView totalText = (TextView) headerview
				.findViewById(R.id.space_text1);
		TextView totalSpace = (TextView) headerview
				.findViewById(R.id.space_text1_value);
		TextView extraText = (TextView) headerview
				.findViewById(R.id.space_text2);
		TextView extraSpace = (TextView) headerview
				.findViewById(R.id.space_text2_value);
		ProgressBar progressSpace = (ProgressBar) headerview
				.findViewById(R.id.space_progress);

		totalText.setText(R.string.space_totaltext);
		extraText.setText(R.string.extraText);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String downLoadFolder = Setting.getDownloadingFolder();

			File file = new File(downLoadFolder);
			// When the folder is missing it returns before attaching the header, so the value
			// labels keep whatever they held before.
			if (!file.isDirectory())
				return;
			StatFs statfs = new StatFs(downLoadFolder);
			long blockSize = statfs.getBlockSize();// 获取block的SIZE
			long availCount = statfs.getAvailableBlocks(); // 可使用的Block的数量
			long totalCount = statfs.getBlockCount();

			// 以MB为单位
			freeSize = availCount * blockSize / 1024 / 1024;
			TotalSize = totalCount * blockSize / 1024 / 1024;

			// Only above 1024 MB is GB used, with one decimal; exactly 1024 shows "1024MB".
			// Example: 15000 MB gives 14.648, shown as "14.6GB".
			if (TotalSize > 1024) {
				float total = (float) ((float) TotalSize * 1.0 / 1024);
				totalSpace.setText(String.format("%3.1fGB", total));
			} else {
				totalSpace.setText(String.format("%dMB", TotalSize));
			}

			if (freeSize > 1024) {
				float extra = (float) ((float) freeSize * 1.0 / 1024);
				extraSpace.setText(String.format("%3.1fGB", extra));
			} else {
				extraSpace.setText(String.format("%dMB", freeSize));

			}

			d2mb = (int) freeSize;
			d1mb = (int) TotalSize;
			d3mb = d1mb - d2mb;
			int d4mb = d1mb / 100;
			// Used percentage. d4mb is 1% of the total, so total 15000 and free 5000 give used
			// 10000 / 150 = 66. Totals under 100 MB use used*100/total instead, and a total of 0
			// gives 0.
			int one = d4mb > 0 ? d3mb / d4mb : (d1mb > 0 ? d3mb * 100 / d1mb : 0);

			progressSpace.setProgress(one);
		} else {

			totalSpace.setText(String.format("%dMB", 0));
			extraSpace.setText(String.format("%dMB", 0));
			progressSpace.setProgress(0);
		}

		// getHeaderViewsCount guards against adding the header twice, since this runs on every
		// list rebuild.
		if (_downloadListview != null
				&& _downloadListview.getHeaderViewsCount() == 0) {
			_downloadListview.addHeaderView(headerview);
		}
	}

	public static MainDownloadView getInstance() {
		MReliPlayerActivity.getCurrentInstance();
		return null;
	}

	public void destory() {
		super.destory();
	}

	@Override
	public void createMessageListener() {
		// Every message, including codes with no case, ends by closing the progress bar opened by
		// init or a tab click.
		messageListener = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_DOWNLOAD_UPDATESTATUS:
					showDownloadUpdatte(msg);
					break;
				// Reselects the stored tab in the top bar, then reloads its list.
				case 2:
					topBarView.setSelectedIndex(_tabIndex);
					MainDownloadView.this.showTabDownloadVideo();
					break;
				case MESSAGE_VIDEO_TAB:
					showDownloading();
					break;
				case MESSAGE_EDIT_DOWNLOAD:
					if (_downloadListview != null) {
						// Unboxes the Boolean that showSelectDownload boxes into msg.obj; any
						// other type would fail the cast.
						boolean check = (Boolean) msg.obj;
						if (_currentDownloadList != null
								&& _currentDownloadList.size() > 0) {
							LinearLayout noVideoLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
							noVideoLayout.setVisibility(View.GONE);
						} else {
							showNoVideo();
						}
						_downloadListview.setAdapter(new DownloadListAdapter(
								_currentDownloadList, check));
						if (_currentDownloadList != null
								&& _currentDownloadList.size() > 0
								&& _listPosIndex > 0 && _listPosIndex < _currentDownloadList.size()) {
							// Restores the scroll position saved by the scroll listener when it
							// still fits the list.
							_downloadListview.setSelection(_listPosIndex);
						}
					}
					break;
				case MESSAGE_EDITMENU_ENABLE:
					downloadEditMenuEnabled();
					break;
				case 18:
					// arg1 carries the progress percentage for showShareProgress.
					MainDownloadView.this.showShareProgress(msg.arg1);
					break;
				}
				if (_context != null)
					_context.closeProgressBar();
			}
		};
	}

	/**
	 * Reloads _currentDownloadList for _tabIndex and posts the rebuild. Any other index keeps the
	 * previous list. The edit menu refresh is posted after the rebuild message.
	 */
	public void showTabDownloadVideo() {
		if (this._tabIndex == 0) {
			ArrayList<Downloading> recentDownloadings = Downloading.getRecent();
			this._currentDownloadList = recentDownloadings;
		} else if (this._tabIndex == 1) {
			ArrayList<Downloading> finishDownloadings = Downloading
					.getDownloading(DOWNLOADSTATUS.DOWNLOADED);
			this._currentDownloadList = finishDownloadings;
		} else if (this._tabIndex == 2) {
			ArrayList<Downloading> downloadings = Downloading.getDownloading();
			ArrayList<Downloading> filtered = new ArrayList<Downloading>();
			if(downloadings != null) {
                for(Downloading d: downloadings){
                    if(d.status!=DOWNLOADSTATUS.DOWNLOADED){
                        filtered.add(d);
                    }
                }
            }
			this._currentDownloadList = filtered;
		}

		Message msg = new Message();
		msg.what = MESSAGE_VIDEO_TAB;
		SendMessage(msg);

		if (_selected) {
			Utility.LogD("", "MESSAGE_EDITMENU_ENABLE.....");
			Message msg1 = new Message();
			msg1.what = MESSAGE_EDITMENU_ENABLE;
			SendMessage(msg1);
		}
	}

	/**
	 * Rebuilds with a new adapter each time with its preselect flag false. Row ticks then come
	 * only from _selectDownloadList, as decided in setDownloading.
	 */
	public void showDownloading() {
		if (_downloadListview != null) {
			showSpaceBar();

			if (_currentDownloadList != null && _currentDownloadList.size() > 0) {
				LinearLayout noVideoLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
				noVideoLayout.setVisibility(View.GONE);
			} else {
				showNoVideo();
			}

			_downloadListview.setAdapter(new DownloadListAdapter(
					_currentDownloadList, false));
			if (_currentDownloadList != null && _currentDownloadList.size() > 0 && _listPosIndex > 0 && _listPosIndex < _currentDownloadList.size()) {
				_downloadListview.setSelection(_listPosIndex);
			}
		}
	}

	/**
	 * Shows the empty-state layout with text chosen by _tabIndex; its button calls initMainView
	 * with 2 and null.
	 */
	public void showNoVideo() {
		LinearLayout noVideoLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
		noVideoLayout.setVisibility(View.VISIBLE);
		TextView novideoText = (TextView) findViewById(R.id.download_novideotext);
		TextView novideoButton = (TextView) findViewById(R.id.download_novideobutton);
		novideoButton.setText(R.string.download_lookforvideo);
		novideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_context.initMainView(2,
						null);
			}
		});
		if (_tabIndex == 0) {
			novideoText.setText(R.string.download_norecentvideo);
		} else if (_tabIndex == 1) {
			novideoText.setText(R.string.download_nofinishvideo);
		} else if (_tabIndex == 2) {
			novideoText.setText(R.string.download_nodownloadingvideo);
		}
	}
	

	/**
	 * Finds the row tagged with the given id and the entry with the same id in
	 * _currentDownloadList.
	 */
	public void showDownloadUpdatte(Message msg) {
		if (_downloadListview != null) {
			@SuppressWarnings("unchecked")
			int downloadingId = (Integer) ((HashMap<String, Object>) msg.obj)
					.get("downloadingId");
			// Matches because getView tags each row with the boxed downloading.id, and
			// findViewWithTag compares with equals.
			View view = _downloadListview.findViewWithTag(downloadingId);
			if (view != null) {
				Downloading downloading = null;
				if (_currentDownloadList != null) {
					Iterator<Downloading> iterator = _currentDownloadList
							.iterator();
					Downloading referenceOfCurrentDownload = null;
					while (iterator.hasNext()) {
						referenceOfCurrentDownload = iterator.next();
						if (referenceOfCurrentDownload.id == downloadingId) {
							downloading = referenceOfCurrentDownload;
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public Dialog createDialog(int id) {
		return null;
	}

	@Override
	public void prepareDialog(int id, Dialog dialog) {
	}

	public void attatchListEventListener() {
		if (_downloadListview != null) {
			_downloadListview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					// Saves the first visible position only when scrolling stops. It is bumped by
					// one unless it is 0 or equals the list size; for example, 5 is stored as 6.
					if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						int first = _downloadListview.getFirstVisiblePosition();
						_listPosIndex = first;
						if(_listPosIndex != 0 && _listPosIndex != _currentDownloadList.size()) {
						_listPosIndex += 1;
						}
					}
				}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {

				}
			});

			_downloadListview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
					
							// With a header attached, getItemAtPosition returns null for the
							// header row, so tapping the storage bar is ignored by the null check.
							Downloading downloading = (Downloading) arg0
									.getItemAtPosition(arg2);
							if (downloading != null) {
								if (Setting.isSDCardOK()) {
									// In edit mode a row tap goes through the checkbox's
									// performClick, so it toggles the box and runs the selection
									// listener set in setDownloading.
									if (_selected) {
										CheckBox cb = (CheckBox) arg1
												.findViewById(R.id.downloadcheck_imageview);
										cb.performClick();
									} else {
										// Unfinished items toggle the action popup. Finished items
										// start playback straight away through the observer
										// notification.
										if (downloading.status != DOWNLOADSTATUS.DOWNLOADED) {
												if (_popWindow != null
														&& _popWindow
																.isShowing()) {
													_popWindow.dismiss();
												} else {
													showPopWindow(downloading.id);
												}									
										}else{
											Bundle bundle = new Bundle();
											PlayItem item = new PlayItem(downloading);
											ObserverManager.getInstance().notify(
													"notify_playactivity_begin",
													null, item);
										}
									}
								} else {
									// Without a usable SD card, the only response is a message
									// when the item's m3u8 file is missing.
									String filePath = Downloading.getM3u8FilePath(downloading.id);
									File file = new File(filePath);
									if(!file.exists()){
										_context.showMessage(Utility.getStringFromFormat(
											_context.getString(R.string.prompt_file_not_exists),filePath),
										 Gravity.BOTTOM, arg1);
									}							
								}
							}
						}
					});

			_downloadListview
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							Downloading downloading = (Downloading) arg0
									.getItemAtPosition(arg2);
					// The long-press counterpart of a tap: the popup opens only outside edit mode,
					// and returning true consumes the event so no tap follows.
					if (downloading != null) {
						if (Setting.isSDCardOK()) {
							if (!_selected) {
								if (_popWindow != null
										&& _popWindow.isShowing()) {
									_popWindow.dismiss();
								} else {
									showPopWindow(downloading.id);
								}
							}
						} else {
							String filePath = Downloading.getM3u8FilePath(downloading.id);
							File file = new File(filePath);
							if(!file.exists()){						
								_context.showMessage(Utility.getStringFromFormat(
										_context.getString(R.string.prompt_file_not_exists),filePath),
										Gravity.BOTTOM, arg1);
							}
						}
					}
							return true;
						}
					});
		}
	}

	/**
	 * Reads the item again from Downloading by id, so the pause button reflects the stored status.
	 * Play and info visibility come from the matching entry in _currentDownloadList, and the popup
	 * opens only if that entry exists.
	 */
	public void showPopWindow(int downloadingId) {
		Downloading downloading = Downloading.getDownloadingById(downloadingId);
		if (downloading == null) {
			String message = context.getString(R.string.record_not_found);
			if (message == null) {
				message = "record not found!";
			}
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			View contentView = _inflater.inflate(R.layout.download_extrahelp,
					null);

			_popWindow = new PopupWindow(contentView,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			// A non-null background plus setFocusable lets the popup close on an outside touch or
			// the back key.
			_popWindow.setBackgroundDrawable(new BitmapDrawable());
			_popWindow.setFocusable(true);

			TextView download_title = (TextView) contentView
					.findViewById(R.id.download_title_textview);
			Button open_newPage = (Button) contentView
					.findViewById(R.id.open_newPage_btn);
			Button open_videoinfo = (Button) contentView
					.findViewById(R.id.open_videoInfo_btn);
			Button pause_download = (Button) contentView
					.findViewById(R.id.pauseDownload_btn);
			Button play_video = (Button) contentView.findViewById(R.id.play_btn);
			Button delete_video = (Button) contentView
					.findViewById(R.id.delete_btn);
			Button back_btn = (Button) contentView.findViewById(R.id.back_btn);

			download_title.setText(downloading.name);

			pause_download.setVisibility(View.VISIBLE);
			// Active or pending items offer pause; stopped or failed ones offer start; any other
			// status hides the button.
			if (downloading.status == DOWNLOADSTATUS.DOWNLOADING
					|| downloading.status == DOWNLOADSTATUS.PENDING) {
				pause_download.setText(R.string.pause_download);
			} else if (downloading.status == DOWNLOADSTATUS.STOPPED
					|| downloading.status == DOWNLOADSTATUS.FAILED) {
				pause_download.setText(R.string.begin_download);
			} else {
				pause_download.setVisibility(View.GONE);// 隐藏掉
			}

			Downloading newDownload = null;
			if (_currentDownloadList != null) {
				Iterator<Downloading> iterator = _currentDownloadList
						.iterator();
				Downloading referenceOfCurrentDownload = null;
				while (iterator.hasNext()) {
					referenceOfCurrentDownload = iterator.next();
					if (referenceOfCurrentDownload.id == downloadingId) {
						newDownload = referenceOfCurrentDownload;
						break;
					}
				}
			}
			if(newDownload!=null){
				// Play and info need some downloaded progress; at 0% both are hidden.
				if (newDownload.progress > 0) {
					play_video.setVisibility(View.VISIBLE);
					open_videoinfo.setVisibility(View.VISIBLE);
				} else {
					play_video.setVisibility(View.GONE);// 隐藏掉
					open_videoinfo.setVisibility(View.GONE);
				}
				_popWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

				_popWindow.showAsDropDown(contentView);

				OnClickListener popClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each button, back included, first checks LibraryManager. With the wrong
						// library it only shows the warning and leaves the popup open. The back
						// button has no case, so it only dismisses.
						if (LibraryManager.isUsingWrongLib())
							LibraryManager.showDecoderWarning();
						else {
							if (_popWindow != null && _popWindow.isShowing()) {
								_popWindow.dismiss();
							}
							switch (v.getId()) {
							case R.id.open_newPage_btn:
								if (_context != null) {
									Intent intent = new Intent(_currentContext,
											BrowserActivity.class);
									intent.putExtra("url", downloading.referrer);
									_currentContext.startActivity(intent);
								}

								break;
							case R.id.open_videoInfo_btn:

								showVideoInfo(downloading);
								break;
							case R.id.pauseDownload_btn:
								// dlType 0 toggles through toggleStatus by id; dlType 1 uses
								// toggleStatusMi with the url. Both reload afterwards so the row
								// shows the new state.
								if (downloading.dlType == 0) {
									if (downloading.status != DOWNLOADSTATUS.DOWNLOADED) {
										DownloadHelper.getInstance()
												.toggleStatus(downloading.id);
									}
									showTabDownloadVideo();
								} else if (downloading.dlType == 1) {// 小盒子
									if (downloading.status != DOWNLOADSTATUS.DOWNLOADED) {
										// 调用小盒子的接口
										DownloadHelper.getInstance()
												.toggleStatusMi(downloading.id,
														downloading.url);
									}
									showTabDownloadVideo();
								}
								break;
							case R.id.play_btn:
								if (downloading.dlType == 0) {
									PlayItem item = new PlayItem(downloading);
									ObserverManager.getInstance().notify(
											"notify_playactivity_begin",
											null, item);
								} else if (downloading.dlType == 1) { // 小盒子
									// For dlType 1, playback goes through the remote render call
									// and then DownloadHelper.renderIntent rather than the local
									// player notification.
									upnpHelper helper = upnpHelper.getInstance();
									helper.RemoteDownLoadRender(downloading);

									DownloadHelper dlhlper = DownloadHelper
											.getInstance();
									dlhlper.renderIntent(downloading);
								}
								break;
							case R.id.delete_btn:
								showDeleteOneDialog(downloading);
								break;
							}
						}
					}
				};

				open_newPage.setOnClickListener(popClickListener);
				open_videoinfo.setOnClickListener(popClickListener);
				pause_download.setOnClickListener(popClickListener);
				play_video.setOnClickListener(popClickListener);
				delete_video.setOnClickListener(popClickListener);
				back_btn.setOnClickListener(popClickListener);
			}						
		}
	}

	/**
	 * Opens MediaInfoActivity for the item. Millisecond duration is turned into seconds for the
	 * time string. A negative playPosition, such as the -1 treated as completed in setDownloading,
	 * is sent as 0.
	 */
	public void showVideoInfo(Downloading downloading) {
		if (downloading != null) {
			Intent intent = new Intent(_context, MediaInfoActivity.class);
			intent.putExtra("FilePath",
					Downloading.getM3u8FilePath(downloading.id));
			intent.putExtra("Duration",
					Utility.getTimeString(downloading.duration / 1000));
			intent.putExtra("FileSize",
					Utility.getFileSizeString(downloading.size));
			intent.putExtra("Position",
					(downloading.playPosition < 0 ? 0 : downloading.playPosition));
			intent.putExtra("DownloadId", downloading.id);
			intent.putExtra("VideoTitle", downloading.name);
			intent.putExtra("MediaInfo", downloading.mediaInfo);
			intent.putExtra("InstanceKey", _context.getInstanceKey());
			_context.startActivity(intent);
		}
	}

	/**
	 * Binds one row. A non-null map overwrites size, progress and duration on the Downloading
	 * object itself, with a missing key written as 0. getView passes null, so rows built by the
	 * adapter show the stored values and speed stays 0.
	 */
	public void setDownloading(final Downloading downloading,
			HashMap<String, Object> map, View view, boolean ischecked) {
		TextView name = (TextView) view.findViewById(R.id.downloadItem_Name);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.downloadItem_progress);
		TextView videoSize = (TextView) view
				.findViewById(R.id.downloadItem_videoSize);
		TextView playPosition = (TextView) view
				.findViewById(R.id.downloadItem_videoPlayPosition);
		TextView videoDuration = (TextView) view
				.findViewById(R.id.downloadItem_videoDuration);
		TextView videoType = (TextView) view
				.findViewById(R.id.downloadItem_videoType);
		TextView videoState = (TextView) view
				.findViewById(R.id.downloadItem_videoState);
		final CheckBox edit_check = (CheckBox) view
				.findViewById(R.id.downloadcheck_imageview);
		TextView videoSpeed = (TextView) view.findViewById(R.id.downloadItem_speed);

		if (downloading != null) {
			int speed = 0;
			if (map != null) {

				if ((Integer) map.get("speed") != null) {
					speed = (Integer) map.get("speed");
				} else {
					speed = 0;
				}
				int progress = 0;
				if ((Integer) map.get("progress") != null) {
					progress = (Integer) map.get("progress");
				} else {
					progress = 0;
				}

				long fileSize = 0L;
				if ((Long) map.get("fileSize") != null) {
					fileSize = (Long) map.get("fileSize");
				} else {
					fileSize = 0L;
				}
				int duration = 0;
				if ((Integer) map.get("duration") != null) {
					duration = (Integer) map.get("duration");
				} else {
					duration = 0;
				}

				downloading.size = fileSize;
				downloading.progress = progress;
				downloading.duration = duration;

			}

			name.setText(downloading.name);
			progressBar.setProgress(downloading.progress);

			if (_selected) {
				edit_check.setVisibility(View.VISIBLE);
			} else {
				edit_check.setVisibility(View.GONE);
			}
			if (_selected) {
				edit_check.setChecked(false);
				// With nothing selected, the adapter's flag decides the box; with the selection at
				// least as large as the list (select all), the box is ticked. Otherwise the box is ticked
				// only if this exact object, compared by reference, is in the selection.
				if (_selectDownloadList == null 
						|| _selectDownloadList.size() == 0	
						|| _selectDownloadList.size() >= _currentDownloadList.size()) {
					edit_check.setChecked(ischecked || (_selectDownloadList != null && _selectDownloadList.size() > 0));
				} else {
					for (int i = 0; i < _selectDownloadList.size(); i++) {
						Downloading d = _selectDownloadList.get(i);
						if (d == downloading) {
							edit_check.setChecked(true);
							break;
						}
					}
				}

				final MenuView menuview = _context.getMenuView();
				final CheckBox selectall_check = (CheckBox) menuview
						.findViewById(R.id.fullselect_check);
				final LinearLayout edit2_layout = (LinearLayout) menuview
						.findViewById(R.id.download_edit2);
				
				// Syncs the menu's edit2 state with the selection each time a row binds in edit
				// mode.
				if(_selectDownloadList.size() > 0){
					edit2_layout.setEnabled(true);
				}else{
					edit2_layout.setEnabled(false);
				}		
				
				// Unticking removes the first selected entry with the same id; ticking appends
				// this object. Select-all follows the size match: with 3 rows and 2 ticked,
				// ticking the third makes 3 == 3 and ticks it.
				edit_check.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						if (!cb.isChecked()) {
							for (int i = 0; i < _selectDownloadList.size(); i++) {
								Downloading d = _selectDownloadList.get(i);
								if (d.id == downloading.id) {
									_selectDownloadList.remove(i);
									break;
								}
							}
						} else {
							_selectDownloadList.add(downloading);
						}
						if (_selectDownloadList.size() == _currentDownloadList
								.size())
							selectall_check.setChecked(true);
						else
							selectall_check.setChecked(false);
						
						if(_selectDownloadList.size() > 0){
							edit2_layout.setEnabled(true);
						}else{
							edit2_layout.setEnabled(false);
						}
						
					}
				});
			}

			// The progress bar shows only for DOWNLOADING items.
			if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			// 判断是否显示播放位置和片长
			if (downloading.playPosition >= 0 && downloading.playPosition < 1000) {
				// Less than one second watched (0 to 999 ms) shows no position.
				playPosition.setText("");
			} else if (downloading.playPosition == -1
					|| (downloading.duration > 60000 && downloading.duration
							- downloading.playPosition < 5000)) {
				// Reached for -1, or when under 5 s remain of a video longer than a minute.
				// Example: duration 120000 and position 117000 leave 3000, so it shows completed.
				// A 50000 ms video never qualifies by the time gap.
				playPosition.setText(R.string.play_completed);
			} else {
				// Position in milliseconds, shown as a time string of whole seconds.
				playPosition.setText(Utility
						.getTimeString(downloading.playPosition / 1000));
			}

			// 片长
			if (!(downloading.playPosition == 0)) {
				// Any nonzero position, including -1 and values under 1000 whose position text is
				// empty, adds the "/ " prefix before the duration.
				videoDuration.setText("/ "
						+ Utility.getTimeString(downloading.duration / 1000));
			} else {
				videoDuration.setText(Utility.getTimeString(downloading.duration / 1000));
			}

			videoSize.setText(Utility.getFileSizeString(downloading.size));

			// The type marker is visible only for dlType 1 items.
			if (downloading.dlType == 1) {
				videoType.setVisibility(View.VISIBLE);
			} else {
				videoType.setVisibility(View.GONE);
			}

			videoState.setText("");
			if (downloading.status == DOWNLOADSTATUS.DOWNLOADED) {
				videoState.setText(R.string.download_finish);
			} else if (downloading.status == DOWNLOADSTATUS.FAILED) {
				videoState.setText(R.string.download_fail);
			} else if (downloading.status == DOWNLOADSTATUS.PENDING) {
				videoState.setText(R.string.download_pending);
			} else if (downloading.status == DOWNLOADSTATUS.STOPPED) {
				videoState.setText(R.string.download_stopped);
			} else {
				// Statuses not matched above, such as DOWNLOADING, show the percentage. Speed text
				// is written only for dlType 0.
				videoState.setText(String.format("%d%%", downloading.progress));
				if(downloading.dlType == 0) {
				videoSpeed.setText(Utility.getSpeedString(speed));
				}
			}
		}
	}

	/**
	 * Maps btn_tab1..3 to tabs 0 to 2. Only tab 0 leaves edit mode, calling showDownloadEditMenu
	 * and clearing _selected; tabs 1 and 2 keep edit mode, and refreshTabTopbar picks the matching
	 * button.
	 */
	OnClickListener onClickLisntener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			int tabIndexTemp = _tabIndex;
			switch (arg0.getId()) {
			case R.id.btn_tab1:
				_tabIndex = 0;
				if (_selected) {
					_context.getMenuView().showDownloadEditMenu();
					_selected = false;
				}
				refreshTabTopbar();
				break;
			case R.id.btn_tab2:
				_tabIndex = 1;
				refreshTabTopbar();
				break;
			case R.id.btn_tab3:
				_tabIndex = 2;
				refreshTabTopbar();
				break;
			}
			// The saved scroll position is dropped only on a real tab change, so tapping the
			// current tab keeps it.
			if(tabIndexTemp != _tabIndex) {
				_listPosIndex = -1;
			}
			// Without a usable SD card nothing reloads and no progress bar is shown, only a
			// message.
			if (Setting.isSDCardOK()) {
				_context.showProgressBar();
				showTabDownloadVideo();
			}else{
				_context.showMessage(_context.getString(R.string.nosd_msg), Gravity.BOTTOM, null);
			}
		}
	};

	public int getTabIndex() {
		return this._tabIndex;
	}

	/**
	 * Rebuilds the list through MESSAGE_EDIT_DOWNLOAD, passing selected as the adapter's preselect
	 * flag.
	 */
	public void showSelectDownload(boolean selected) {
		// 编辑显示
		Message msg = new Message();
		msg.what = MESSAGE_EDIT_DOWNLOAD;
		msg.obj = selected;
		SendMessage(msg);
	}
	
	/**
	 * Keeps the list reference it is given. Its selected flag is passed to setDownloading as
	 * ischecked, which applies only while the selection is empty or covers the whole list.
	 */
	public class DownloadListAdapter extends BaseAdapter {
		public ArrayList<Downloading> downloadArrayList;

		public boolean selected = false;

		public DownloadListAdapter(ArrayList<Downloading> downloadList,
				boolean ischecked) {
			this.downloadArrayList = downloadList;
			selected = ischecked;
		}

		/**
		 * A null or empty list counts as 0 rows.
		 */
		public int getCount() {
			return downloadArrayList == null || downloadArrayList.size() == 0 ? 0
					: downloadArrayList.size();
		}

		/**
		 * Returns null for a null or empty list; otherwise position must be a valid index.
		 */
		public Downloading getItem(int position) {
			return downloadArrayList == null || downloadArrayList.size() == 0 ? null
					: downloadArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. It tags the row with the item id for
		 * showDownloadUpdatte's lookup and alternates backgrounds by position: 0, 2 and 4 get
		 * bg_cell1, and odd positions get bg_cell2.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			final Downloading downloading = downloadArrayList.get(position);
			if (downloading != null) {
				view = convertView;
				if (view == null) {
					view = _inflater
							.inflate(R.layout.download_video_item, null);
				}

				view.setTag(downloading.id);
				setDownloading(downloading, null, view, selected);

				if (position % 2 == 0) {
					view.setBackgroundResource(R.color.bg_cell1);
				} else {
					view.setBackgroundResource(R.color.bg_cell2);
				}
			}
			return view;
		}
	}

	/**
	 * Works only while ShareHelper.getInstance returns non-null. It hides the text at 0 and 100.
	 * Otherwise it pushes the text down in proportion to progress using integer math: parent 400
	 * and text 40 at 25% give (400 - 20) * 25 / 100 = 95 px of top padding.
	 */
	public void showShareProgress(int progress) {
		ShareHelper helper = ShareHelper.getInstance();
		if (helper != null) {
			LinearLayout progressLayout = (LinearLayout) findViewById(R.id.ProgressChangedTextLayout);
			TextView progressText = (TextView) findViewById(R.id.ProgressText);

			if (progress == 0 || progress == 100) {
				progressText.setVisibility(View.GONE);
			} else {
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(String.format("%d%%", progress));

				RelativeLayout parent = (RelativeLayout) progressLayout
						.getParent();
				int padding = (int) ((parent.getHeight() - progressText
						.getHeight() / 2) * progress / 100);

				progressLayout.setPadding(0, padding, 0, 0);
			}
		}
	}
}
