/*
 * Shows the download summary: a header with three count rows (remaining, total, and downloads not
 * tied to a web video) above a list of web videos, each labeled with its download progress.
 * onActivityCreated sets up the top bar, list and edit bar, builds the header, then calls
 * showData. showData posts a task to MainHandler that reads Downloading.getAggregateList and fills
 * the title, rows and list. The top bar's right button toggles edit mode, in which the header rows
 * hide and the edit bar's delete cancels every download of the selected videos.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.DownloadListActivity;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRBottomEditBar;
import com.belnovio.android.view.MRRowView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.MRWebVideoListView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoInfoContentType;
import com.belnovio.util.DownloadHelper;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadFragment extends MRBaseFragment implements MRBottomEditBar.MRBottomEditBarDelegate {
	/**
	 * Set in onActivityCreated and cleared in onDestroyView, so getInstance returns null whenever
	 * this fragment has no view.
	 */
	private static DownloadFragment _instance = null;
	private boolean _editing;
	private MRWebVideoListView _listView;
	private MRBottomEditBar _editBar;
	private View _headerView;
	
	/**
	 * Header rows, assigned in createHeaderView. showData writes their counts, so the header must
	 * exist before its posted task runs.
	 */
	MRRowView _rowDownloading;
	MRRowView _rowDownload;
	MRRowView _rowWeb;
	
	public static DownloadFragment getInstance() {
		return _instance;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_activity, container, false);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_instance = this;

		initTopBar();
		_listView = (MRWebVideoListView)getView().findViewById(R.id.WebVideoListView);
		_editBar = (MRBottomEditBar)getView().findViewById(R.id.BottomEditBar);
		_editBar.delegate = this;
		// The content type's ordinal marks this list as the cache list.
		_listView.setTag(WebVideoInfoContentType.CacheList.ordinal());
		_listView.setEditBar(_editBar);
		addEventListener();
		// The header is built before showData because the posted task writes into the row views it
		// assigns.
		createHeaderView();
		showData(true);
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroyView() {
		_instance = null;
		super.onDestroyView();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onDetach() {
		super.onDetach();
	}

	public void addEventListener() {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu) {}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return false; }
	@Override
	public void handleMessage(Message msg) {}
	@Override
	public void setTitle(String title) {
		// Works only after setCustomActionBar has installed a view that is an MRTopBar, which
		// initTopBar does before its first setTitle call.
		MRTopBar mrTopBar = (MRTopBar)getSupportActionBar().getCustomView();
		mrTopBar.setTitle(title);
	}

	
	private void initTopBar() {
		setCustomActionBar(R.layout.topbarview_edit_home);
		setTitle(getString(R.string.download_title));
		
		View.OnClickListener topBarListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right button's selected state mirrors edit mode, so toggling uses its
				// negation.
				setEditing(!v.isSelected());
			}
		};
		
		getCustomActionBar().changeRightBtnBehavior(0, topBarListener);
	}
	

	/**
	 * When MainHandler is null, nothing is posted and the views are not updated.
	 */
	public void showData(boolean showBar) {
		if (showBar) showProgressBar();

		if (MainHandler != null) {
			MainHandler.post(new Runnable() {
				public void run() {
					// The task may run after the fragment has gone, and these checks stop it from
					// touching views or resources then.
					if (DownloadFragment.this.isDetached() || DownloadFragment.this.isRemoving())
						return;
					if(DownloadFragment.this.getActivity() == null) return;
					
					// Each entry carries Id, TotalCount, DownloadedCount and Name for one web
					// video's downloads.
					ArrayList<HashMap<String, Object>> arraylist = Downloading.getAggregateList();
					
					ArrayList<WebVideo> videos = new ArrayList<WebVideo>();
					
					int webVideoDownloadCount = 0;
					int count = 0;
					int finish = 0;
					if (arraylist != null) {	
						for(HashMap<String, Object> hash : arraylist) 
						{	
							int id = Utility.parseInt(hash.get("Id"));
							int c = Utility.parseInt(hash.get("TotalCount"));
							int f =	 Utility.parseInt(hash.get("DownloadedCount"));
							// -999 marks downloads that belong to no web video
							if(id != -999) {
								WebVideo webVideo = new WebVideo();
								webVideo.id = id;
								webVideo.name = (String) hash.get("Name");
								// Despite its name, this is the number still to finish. With
								// TotalCount 10 and DownloadedCount 4 it is 6, so the second label
								// gets 6 and 10. At 0 or less, the first label shows only the
								// total.
								int downloaded = c - f;
								String label;
								if(downloaded <= 0) {
									label = String.format(getString(R.string.download_video_label1),c);
								} else {
									label = String.format(getString(R.string.download_video_label2),(c - f),c);
								}
								webVideo.label = label;
								videos.add(webVideo);								
							} else {
								// If several entries carry -999, the last one's total is shown.
								webVideoDownloadCount = c;
							}	
							// The totals include the -999 entry, so the remaining and total rows
							// count every download.
							count += Utility.parseInt(hash.get("TotalCount"));
							finish += Utility.parseInt(hash.get("DownloadedCount"));
						}
					}
					int tcount = count - finish;
					
					String titleTemplate = getString(R.string.download_title);
					if (count > 0) 
						titleTemplate = String.format(getString(R.string.download_title_format), tcount, count);
					setTitle(titleTemplate);
					_rowDownloading.setRowText(String.valueOf(tcount));
					_rowDownload.setRowText(String.valueOf(count));
					_rowWeb.setRowText(String.valueOf(webVideoDownloadCount));
					_editBar.setAllItems(videos);
					_listView.setData(videos);
					ImageButton rightBtn = (ImageButton)getCustomActionBar().getRightView();
					// An empty list leaves edit mode first, then disables the button so edit mode
					// cannot be entered.
					if (videos == null || videos.size() == 0) {
						if(rightBtn.isSelected()) setEditing(false);
						rightBtn.setEnabled(false);
					} else {
						rightBtn.setEnabled(true);
					}
					
					closeProgressBar();
				}
			});
		}
	}
	
	/**
	 * The header view is inflated once and reused. Each row opens DownloadListActivity: Type 1 for
	 * the remaining row, no extra for the total row, and WebVideoId -999 for the row of downloads
	 * with no web video.
	 */
	private void createHeaderView() {
		if(_headerView == null) {
			_headerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.downloadheaderview,null);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.RowViewDownloading) {
						Intent intent = new Intent(getActivity(),DownloadListActivity.class);
						intent.putExtra("Type", 1);
						getActivity().startActivity(intent);
					}else if(v.getId() == R.id.RowViewDownload) {
						Intent intent = new Intent(getActivity(),DownloadListActivity.class);
						getActivity().startActivity(intent);
					}else if(v.getId() == R.id.RowViewWebDownload) {
						Intent intent = new Intent(getActivity(),DownloadListActivity.class);
						intent.putExtra("WebVideoId", -999);
						getActivity().startActivity(intent);
					}
				}
			};
			
			_rowDownloading = (MRRowView)_headerView.findViewById(R.id.RowViewDownloading);
			_rowDownload = (MRRowView)_headerView.findViewById(R.id.RowViewDownload);
			_rowWeb = (MRRowView)_headerView.findViewById(R.id.RowViewWebDownload);
			_rowDownloading.setOnClickListener(clickListener);
			_rowDownload.setOnClickListener(clickListener);
			_rowWeb.setOnClickListener(clickListener);
		}
		// Adds the header on each call, and onActivityCreated is its only caller here.
		_listView.addHeaderView(_headerView, null, false);
		_listView.setHeaderDividersEnabled(false);
	}
	
	private void setEditing(boolean isEdit) {
		ImageButton rightBtn = (ImageButton)getCustomActionBar().getRightView();
		rightBtn.setSelected(isEdit);
		_editing = isEdit;
		_editBar.setEditing(_editing);
		if (_editing) {
			// Edit mode hides the header rows so only the video list is selectable.
			_rowDownloading.setVisibility(View.GONE);
			_rowDownload.setVisibility(View.GONE);
			_rowWeb.setVisibility(View.GONE);
		} else {
			_rowDownloading.setVisibility(View.VISIBLE);
			_rowDownload.setVisibility(View.VISIBLE);
			_rowWeb.setVisibility(View.VISIBLE);
		}
		_listView.setEditing(_editing);
	}

	@Override
	public void onDelete(final ArrayList<Object> selectedItems) {
		new MyDialog(getActivity())
		.setTitle(getString(R.string.download_dialog_delete_title))
		.setMessage(getString(R.string.download_dialog_delete_msg))
		.setPositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selected web videos are expanded into all of their Downloading entries, and
				// other item types are ignored.
				ArrayList<Downloading> items = new ArrayList<Downloading>();
				for(Object obj : selectedItems) {
					if(obj instanceof WebVideo) {
						WebVideo item = (WebVideo)obj;
						ArrayList<Downloading> childItems = Downloading.getDownloadingByWebVideoId(item.id);
						if(childItems != null) items.addAll(childItems);
					}
				}
				// All collected downloads are cancelled in one batch, then the delete control is
				// disabled because the selection has been acted on.
				DownloadHelper.getInstance().batchCancel(items);
				_editBar.findViewById(R.id.DeleteContainer).setEnabled(false);
			}
			
		}).setNegativeButton(R.string.cancel, null)
		.create(null).show();
		
	}

	@Override
	public void onSelectAll(boolean isSelected) {
		// Select-all only redraws the rows so they show the new selection.
		_listView.notifyDataSetChanged();
	}


	
	@Override
	public void onDone() {
	}
}
