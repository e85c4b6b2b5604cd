/*
 * Shows a paged grid of web videos for one category. Each page is requested through WebApi and the
 * reply is handled on the fragment's MainHandler. onActivityCreated reads "categoryId" and then,
 * in a posted runnable, wires the list, empty view, listeners and condition view, and sends
 * MESSAGE_TASK_READY to fetch the first page. RequestComplete turns each reply into a Message
 * whose what is the MESSAGE_* tag given to the request: MESSAGE_WEBVIDEO replaces the data and
 * MESSAGE_WEBVIDEO_APPEND appends to it. _page holds the last requested page and mRemainItems the
 * results still not loaded; refresh, load-more, condition changes and errors all share them.
 */
package com.belnovio.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.SearchActivity;
import com.belnovio.android.adapter.MRWebVideoGridAdapter;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MREmptyView;
import com.belnovio.android.view.MRWebVideoConditionView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoCondition;
import com.belnovio.model.WebVideoList;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.List;

public class WebVideoFragment extends MRBaseFragment implements AsyncRequest, MRWebVideoConditionView.OnConditionChangeListener, MRRefreshList.OnScrollOrientationChangedListener , MRRefreshList.OnRefreshListener, MRRefreshList.OnLoadMoreListener  {
	
	public static final int MESSAGE_WEBVIDEO = 1;
	public static final int MESSAGE_WEBVIDEO_APPEND = 2;
	public static final int MESSAGE_TASK_READY = 3;
	public static final int MESSAGE_REFRESH = 4;
	public static final int MESSAGE_LOAD_MORE = 5;
	private int _categoryId;
	
	private MRRefreshList contentView = null;
	/**
	 * Created empty at construction, so it exists before any reply arrives and before it is
	 * attached to the list.
	 */
	private MRWebVideoGridAdapter mAdapter = new MRWebVideoGridAdapter(new ArrayList<>());
	/**
	 * Set to the condition view in the posted setup. Until then requests are built with null
	 * conditions.
	 */
	private WebVideoCondition.WebVideoConditionProvider conditionProvider = null;
	/**
	 * 0 means nothing requested yet; MESSAGE_TASK_READY raises it to 1 for the first page.
	 */
	private int _page = 0;
	private int mRemainItems = 0;
	private MREmptyView mEmptyView = null;
	
	@Override
	public void onCreateOptionsMenu(Menu menu) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive before onCreateView has found the list are dropped.
		if (contentView == null) {
			return;
		}
		switch (msg.what)
		{
		case MESSAGE_WEBVIDEO:
		{
			WebVideoList videolist = (WebVideoList)msg.obj;
			// A null or empty first page leaves the old data and footer untouched and only closes
			// the progress bar.
			if (videolist != null && videolist.videos != null && videolist.videos.size() > 0) {
				// If the first page already holds every result, the load-more footer is hidden.
				// Otherwise the remaining counter starts at totalCount less this first page.
				if (videolist.totalCount == videolist.videos.size()) { //disable loadmore
					contentView.SetLoadMoreViewVisiable(false);
				} else { //enable loadmore
					contentView.SetLoadMoreViewVisiable(true);
					// Example: totalCount 95 with a first page of 20 leaves 75 to load.
					mRemainItems = videolist.totalCount - videolist.videos.size();
					String title = getString(R.string.webvideo_loading);
					contentView.updateMoreView(title, "", true);
				}
				
				// Scrolls back to the top, since this data replaces whatever was shown.
				contentView.setSelectionAfterHeaderView();
				if (mAdapter != null)
					mAdapter.setData(videolist);
			}
			closeProgressBar();
		}
			break;
		case MESSAGE_WEBVIDEO_APPEND:
		{
			if (msg.obj != null) {
				WebVideoList videolist = (WebVideoList)msg.obj;
				if (videolist != null && videolist.videos != null && videolist.videos.size() > 0) {
					
					// Continuing the example: three pages of 20 bring 75 down to 15, so the footer
					// keeps loading. One more page of 20 gives -5, which is clamped to 0, and the
					// footer shows the loaded text.
					mRemainItems -= videolist.videos.size();
					
					if (mRemainItems <= 0) {
						mRemainItems = 0;
						String title = getString(R.string.webvideo_loaded);
						contentView.updateMoreView(title, null, false);
						
					} else {
						String title = getString(R.string.webvideo_loading);
						contentView.updateMoreView(title, null, true);
					}
					
					if (mAdapter != null)
						mAdapter.appendData(videolist.videos);
				} else if (videolist.videos == null || videolist.videos.size() == 0) {
					String title = getString(R.string.webvideo_loaded);
					contentView.updateMoreView(title, null, false);
				}
			}
			closeProgressBar();
		}
			break;
		case MESSAGE_TASK_READY:
			showProgressBar();
			MRUtility.showNetworkInfo(false);
			List<WebVideoCondition> defaultConditions = null;
			if (conditionProvider != null) {
				defaultConditions = conditionProvider.getConditions(_categoryId);
			}
			// Increments rather than sets the page, so from the fresh state it requests page 1.
			_page++;
			String url = Setting.getWebVideoUrl(_page, defaultConditions, _categoryId);
			// The tag MESSAGE_WEBVIDEO comes back as the context argument of RequestComplete or
			// RequestError.
			WebApi.getWebVideo(url,
					this,
					MESSAGE_WEBVIDEO,
					true);
			break;
		case MESSAGE_REFRESH:
			refresh();
			break;
		case MESSAGE_LOAD_MORE:
			loadMore();
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webvideo_fragment, container, false);
		contentView = (MRRefreshList) view.findViewById(R.id.webvideolist);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//add action bar right btn listener
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					getActivity().startActivity(intent);
				}
			}
		};
		Bundle data = getArguments();
		if (data != null && data.containsKey("categoryId")) {
			_categoryId = data.getInt("categoryId");
			String categoryName = WebVideoCategory.getWebVideoCategoryName(_categoryId);
			setCustomActionBar(R.layout.mrtitleview_layout).setTitle(categoryName);
		}
		getCustomActionBar().changeRightBtnBehavior(0, listener);
		final WebVideoFragment fragment = this;
		// The setup is deferred to a posted runnable and reads the arguments again. Without
		// "categoryId" it returns early, so no adapter is attached and no request is sent.
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					Bundle data = getArguments();
					if (data != null && data.containsKey("categoryId")) {
						_categoryId = data.getInt("categoryId");
						String categoryName = WebVideoCategory.getWebVideoCategoryName(_categoryId);
						setTitle(categoryName);
					} else {
						return;
					}
					contentView.setAdapter(mAdapter);
					mEmptyView = (MREmptyView)getActivity().findViewById(R.id.EmptyView);
					if (mEmptyView != null) {
						mEmptyView.setMessage(getString(R.string.emptymsg_webvideo));
						contentView.setEmptyView(mEmptyView);
						mEmptyView.setVisibility(View.GONE);
					}
					contentView.setOnScrollOrientationChangedListener(fragment);
					contentView.setOnRefreshListener(fragment);
					contentView.setOnLoadMoreListener(fragment);

					MRWebVideoConditionView conditionView = (MRWebVideoConditionView)(getView().findViewById(R.id.webvideo_condition));
					conditionView.setCategory(_categoryId);
					conditionView.setOnConditionChangeListener(fragment);
					conditionProvider = conditionView;
					Message msg = new Message();
					msg.what = MESSAGE_TASK_READY;
					// The first request is queued 100 ms after setup.
					MainHandler.sendMessageDelayed(msg, 100);
				}
			}
		});
	}
	
	/**
	 * Resets to page 1 and tags the request MESSAGE_WEBVIDEO so the reply replaces the data. With
	 * no network it only shows the network notice. onRefreshComplete runs at once in both cases,
	 * not when the reply arrives.
	 */
	private void refresh() {
		if (Utility.checkRealNetwork()) {
			showProgressBar();
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			_page = 1;
			
			List<WebVideoCondition> defaultConditions = null;
			if (conditionProvider != null) {
				defaultConditions = conditionProvider.getConditions(_categoryId);
			}
			String url = Setting.getWebVideoUrl(_page, defaultConditions, _categoryId);
			WebApi.getWebVideo(url,
					this,
					MESSAGE_WEBVIDEO,
					false);
		} else {
			MRUtility.showNetworkInfo(false);
		}
		contentView.onRefreshComplete();
	}
	
	/**
	 * Moves _page forward before the request. RequestError moves it back for append failures, so
	 * the same page is asked for again on the next load.
	 */
	private void loadMore() {
		
		showProgressBar();
		MRUtility.showNetworkInfo(false);
		
		_page++;
		
		List<WebVideoCondition> defaultConditions = null;
		if (conditionProvider != null) {
			defaultConditions = conditionProvider.getConditions(_categoryId);
		}
		String url = Setting.getWebVideoUrl(_page, defaultConditions, _categoryId);
		WebApi.getWebVideo(url,
				this,
				MESSAGE_WEBVIDEO_APPEND,
				true);
	}
	
	@Override
	public void RequestComplete(Object context, Object data) {
		if (data != null) {
			final Message msg = Message.obtain();
			msg.what = (Integer)context;
			msg.obj = data;
			
			if (MainHandler != null) {
				MainHandler.sendMessage(msg);
			} else {
				Utility.runInUIThread(new Runnable() {
					@Override
					public void run() {
						handleMessage(msg);
					}
				});
			}
		} else {
			RequestError(context, 0, "");
		}
	}

	@Override
	public void RequestError(Object context, int errorId, String errorMessage) {
		// Only failed appends roll _page back; a failed first page or refresh keeps it.
		if (Integer.valueOf(MESSAGE_WEBVIDEO_APPEND).equals(context)) {
			_page--;
		}
		closeProgressBar();
		// The empty view is shown only when the adapter holds no items, so a failed load-more
		// keeps the existing grid.
		if (mEmptyView != null && mAdapter != null && mAdapter.getCount() == 0) {
			Utility.runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEmptyView != null) {
						mEmptyView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void OnConditionChanged(List<WebVideoCondition> newConditions) {
		showProgressBar();
		_page = 1;
		String url = Setting.getWebVideoUrl(_page, newConditions, _categoryId);
		WebApi.getWebVideo(url,
				this,
				MESSAGE_WEBVIDEO,
				true);
	}

	@Override
	public void OnScrollOrientaionChanged(int newOrientaion) {
		// Orientation 0 shows the action bar; any other value hides it.
		if (newOrientaion == 0) {
			showActionBar();
		} else {
			hideActionBar();
		}
	}

	@Override
	public void onLoadMore() {
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_LOAD_MORE;
			MainHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_REFRESH;
			MainHandler.sendMessage(msg);
		}
	}
	
}
