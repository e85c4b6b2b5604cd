/*
 * Shows the favorite web videos: bookmarks under the favorite parent id are turned into WebVideo
 * records and shown in an editable list with an empty view. Within this class, display runs
 * through MSG_SHOWDATA on MainHandler, which is sent on setup, after a server sync completes and
 * after a delete. Pull-to-refresh sends the bookmarked ids to WebApi.syncWebVideos with this
 * fragment as the callback. The top bar's right button toggles edit mode for the list and the edit
 * bar.
 */
package com.belnovio.android.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRBottomEditBar;
import com.belnovio.android.view.MREmptyView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.MRWebVideoListView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.WebVideo;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;
import com.belnovio.util.Const;
import com.molivideo.android.R;

import java.util.ArrayList;

public class FavoriteFragment extends MRBaseFragment implements AsyncRequest,MRBottomEditBar.MRBottomEditBarDelegate {
	public MRWebVideoListView _listView;
	private MRBottomEditBar _editBar;
	
	/**
	 * Message code that makes handleMessage run showData.
	 */
	private final static int MSG_SHOWDATA = 50001;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorite_activity, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		initTopBar();
		_listView = (MRWebVideoListView)getView().findViewById(R.id.WebVideoListView);
		
		MREmptyView emtpyView = (MREmptyView)getView().findViewById(R.id.EmptyView);
		emtpyView.setMessage(getString(R.string.emptymsg_favorite));
		_listView.setEmptyView(emtpyView);
		emtpyView.setVisibility(View.GONE);
		
		_editBar = (MRBottomEditBar)getView().findViewById(R.id.BottomEditBar);
		_editBar.delegate = this;
		_listView.setEditBar(_editBar);
		_listView.setOnRefreshListener(new MRRefreshList.OnRefreshListener(){

			@Override
			public void onRefresh() {
				doRefresh();
			}
			
		});
		// The first load goes through a handler message rather than a direct showData call, the
		// same path used after a sync and after a delete.
		MainHandler.sendEmptyMessage(MSG_SHOWDATA);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {return false;}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what==MSG_SHOWDATA)
			showData(true);
	}
	
	@Override
	public void setTitle(String title) {
		MRTopBar mrTopBar = (MRTopBar)getSupportActionBar().getCustomView();
		mrTopBar.setTitle(title);
	}

	public void initTopBar() {
		setCustomActionBar(R.layout.topbarview_edit_home);
		setTitle(getString(R.string.menu_favorite));
		
		View.OnClickListener topBarListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(!v.isSelected());
			}
		};
		
		getCustomActionBar().changeRightBtnBehavior(0, topBarListener);
	}
	
	
	private void setEditing(boolean isEdit) {
		ImageButton rightBtn = (ImageButton)getCustomActionBar().getRightView();
		rightBtn.setSelected(isEdit);
		_editBar.setEditing(isEdit);
		_listView.setEditing(isEdit);
	}
	
	public void showData(boolean showBar) {
		if (showBar) 
			showProgressBar();

		ArrayList<Bookmark> bookmarks = Bookmark.getBookmarkByParentId(Const.MYFAVORITE_PARENTID);
		ArrayList<WebVideo> webVideos = new ArrayList<WebVideo>();
		if(bookmarks != null && bookmarks.size() > 0) {
			for(Bookmark bookmark : bookmarks) {
				// A bookmark's url holds the web video id as text, and bookmarks whose id has no
				// stored web video are skipped.
				WebVideo webVideo = WebVideo.getWebVideoById(Utility.parseInt(bookmark.url));
				if(webVideo != null) {
					webVideos.add(webVideo);
				}
			}
		}
		
		_editBar.setAllItems(webVideos);
		_listView.setData(webVideos);
		
		ImageButton rightBtn = (ImageButton)getCustomActionBar().getRightView();
		// With no favorites, edit mode is left first and the button is disabled.
		if (webVideos == null || webVideos.size() == 0) {
			if(rightBtn.isSelected()) setEditing(false);
			rightBtn.setEnabled(false);
		} else {
			rightBtn.setEnabled(true);
		}

		closeProgressBar();
	}
	
	public void doRefresh() {

		ArrayList<Bookmark> bookmarks = Bookmark.getBookmarkByParentId(Const.MYFAVORITE_PARENTID);
		// With nothing bookmarked there is nothing to sync, so the refresh indicator is closed at
		// once.
		if(bookmarks == null || bookmarks.size() == 0) {
			_listView.onRefreshComplete();
			return;
		}
		showProgressBar();
		String ids = null;
		// The urls are joined with commas, so 12 and 34 give 12,34.
		for(Bookmark bookmark : bookmarks) {
			if(ids == null) {
				ids = bookmark.url;
			} else {
				ids = ids + "," + bookmark.url;
			}
		}

		if(!Utility.stringIsEmpty(ids)) WebApi.syncWebVideos(Setting.getWebVideoUrlByIds(ids),this, 0);
		// The refresh indicator closes right after the request is issued. The progress bar stays
		// until RequestComplete reloads the data through showData or RequestError closes it.
		_listView.onRefreshComplete();
	}

	

	@Override
	public void RequestComplete(Object data, Object object) {
		MainHandler.sendEmptyMessage(MSG_SHOWDATA);
	}

	@Override
	public void RequestError(Object data, int code, String message) {
		closeProgressBar();
	}
	
	@Override
	public void onDelete(final ArrayList<Object> selectedItems) {
		new MyDialog(getActivity())
		.setTitle(getString(R.string.favorite_dialog_delete_title))
		.setMessage(getString(R.string.favorite_dialog_delete_msg))
		.setPositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each selected web video's bookmark is found by its id as text and the type
				// WEBVIDEO. The bookmark is deleted, then the id is passed to
				// WebVideo.checkWebVideo.
				for(Object obj : selectedItems) {
					if(obj instanceof WebVideo) {
						WebVideo item = (WebVideo)obj;
						Bookmark bookmark = Bookmark.getBookmarkByUrl(String.valueOf(item.id), Bookmark.BOOKMARKTYPE.WEBVIDEO);
						if(bookmark != null){
							Bookmark.deleteById(bookmark.id);
							WebVideo.checkWebVideo(Utility.parseInt(bookmark.url));
						}
							
					}
				}
				// The list reloads through the handler so it drops the removed items, then delete
				// is disabled because the selection is gone.
				MainHandler.sendEmptyMessage(MSG_SHOWDATA);
				_editBar.findViewById(R.id.DeleteContainer).setEnabled(false);
			}
			
		}).setNegativeButton(R.string.cancel, null)
		.create(null).show();
		
	}

	@Override
	public void onSelectAll(boolean isSelected) {
		_listView.notifyDataSetChanged();
	}

	@Override
	public void onDone() {
	}
}
