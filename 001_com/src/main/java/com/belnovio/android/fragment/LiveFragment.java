/*
 * Fetches lists of live rooms as JSON from one of two remote sources, picked with two tabs, and
 * shows them in a refreshable grid; opening a room starts the matching external app or offers to
 * download and install it. Each request carries a MESSAGE_ code as its context. RequestComplete
 * and RequestError turn the response into a Message for handleMessage, where the code picks the
 * parser and whether the adapter is replaced or appended. Refresh, load-more, tab clicks and error
 * handling all read and change _page and mCurrentTag. The static download helpers share
 * _isDownloading and one progress dialog, so only one download runs at a time.
 */
package com.belnovio.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.adapter.LiveVideoGridAdapter;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.HttpRequest.OnDownloadProgress;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MREmptyView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.android.widget.MRRefreshList.OnLoadMoreListener;
import com.belnovio.android.widget.MRRefreshList.OnRefreshListener;
import com.belnovio.android.widget.MRRefreshList.OnScrollOrientationChangedListener;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.LiveRoom;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveFragment extends MRBaseFragment implements
		OnLoadMoreListener, AsyncRequest,
		OnScrollOrientationChangedListener, OnRefreshListener,
		OnClickListener {

	/**
	 * Codes 1 to 3 are internal triggers posted to MainHandler. Codes 4 to 7 are passed as the
	 * request context, so each response says which source it came from and whether it replaces or
	 * extends the list.
	 */
	public static final int MESSAGE_TASK_READY = 1;
	public static final int MESSAGE_REFRESH = 2;
	public static final int MESSAGE_LOAD_MORE = 3;
	public static final int MESSAGE_LIVEROOM_KK = 4;
	public static final int MESSAGE_LIVEROOM_APPEND_KK = 5;
	public static final int MESSAGE_LIVEROOM_MM = 6;
	public static final int MESSAGE_LIVEROOM_APPEND_MM = 7;

	/**
	 * Formatted with a start offset and then a count, so the third batch of 40 is start 80, offset
	 * 40.
	 */
	private static final String kkJsonUrl = "http://www.kktv1.com/CDN/output/M/3/I/10002002/P/start-%d_offset-%d_platform-2/json.js";
	public static final String kkApkUrl = "http://www.kktv1.com/Share/download/70057/kktv.apk";
	public static final String KK_PACKAGE_NAME = "com.melot.meshow";
	private static final String KK_CLASS_NAME = "com.melot.meshow.room.ChatRoom";
	private static final String KK_EXTRA_ROOM_ID = "roomId";
	private static final String KK_EXTRA_IS_THIRD_PARTY = "com.melot.meshow.room.isThirdParty";

	/**
	 * Formatted with a one-based page number and then a page size, unlike the offset-based source
	 * above.
	 */
	private static final String memeJsonUrl = "http://api.memeyule.com/union/star_json?from=moli&page=%d&size=%d&sort=1";
	public static final String memeApkUrl = "http://dl.sumeme.com/app/memezhibo_android_moli.apk";
	public static final String MEME_PACKAGE_NAME = "com.memezhibo.android";
	private static final String MEME_CLASS_NAME = "com.memezhibo.android.activity.LiveActivity";
	private static final String MEME_EXTRA_ROOM_ID = "room_id";
	private static final String MEME_EXTRA_PARENT_NAME = "parent_app";
	private static final String MEME_INTENT_ACTION = "com.memezhibo.android.exportedAction";

	private MRRefreshList contentView = null;
	private LiveVideoGridAdapter mAdapter = null;
	/**
	 * Counts the pages already requested for the current source. A first-page request sets it to
	 * 1, each load-more adds 1 when it is sent, and a failed append takes 1 back off.
	 */
	private int _page = 0;
	private int mCurrentTag = 0; // 0 表示KK直播 1表示么么直播
	private int _pageSize = 40;// 一次请求刷新40个 每次加载40个
	private MREmptyView mEmptyView = null;
	TextView mItem1 = null, mItem2 = null;
	ImageView mItem1SubImg = null, mItem2SubImg = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Tab 1 starts selected: black text with its indicator visible, while tab 2 gets the
		// select colour and a hidden indicator. onClick keeps the same scheme.
		View view = inflater.inflate(R.layout.live_fragment, container, false);
		contentView = (MRRefreshList) view.findViewById(R.id.webvideolist);

		mItem1 = (TextView) view.findViewById(R.id.liveTab1);
		mItem2 = (TextView) view.findViewById(R.id.LiveTab2);
		mItem1SubImg = (ImageView) view.findViewById(R.id.LiveTab1Img);
		mItem2SubImg = (ImageView) view.findViewById(R.id.LiveTab2Img);
		mItem1.setTextColor(Color.BLACK);
		mItem2.setTextColor(getResources().getColor(
				R.color.webvideoinfo_tabselectcolor));
		mItem1SubImg.setVisibility(View.VISIBLE);
		mItem2SubImg.setVisibility(View.GONE);
		mItem1.setOnClickListener(this);
		mItem2.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setCustomActionBar(R.layout.mrtitleview_layout).setTitle(
				getString(R.string.menu_live));
		AnalyticsHelper.onEvent(getActivity(), "LiveShow_View_V");

		// contentView is set in onCreateView, so this relies on that having run first. The adapter
		// starts empty until the first response arrives.
		mAdapter = new LiveVideoGridAdapter(getActivity(), new ArrayList<LiveRoom>());
		// The empty view is looked up in the activity and may be null, so every later use checks
		// it first.
		mEmptyView = (MREmptyView) getActivity().findViewById(R.id.EmptyView);
		contentView.setAdapter(mAdapter);

		if (mEmptyView != null) {
			mEmptyView.setMessage(getString(R.string.emptymsg_webvideo));

			contentView.setEmptyView(mEmptyView);
			// Kept hidden at first. RequestError shows it only when a request fails and the list
			// is still empty.
			mEmptyView.setVisibility(View.GONE);
		}

		contentView.setOnScrollOrientationChangedListener(this);
		contentView.setOnRefreshListener(this);
		contentView.setOnLoadMoreListener(this);
		// The first load is posted to MainHandler with a 100 ms delay and is not run here.
		Message msg = new Message();
		msg.what = MESSAGE_TASK_READY;
		MainHandler.sendMessageDelayed(msg, 100);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void handleMessage(Message msg) {
		// Drops messages that arrive before the view exists.
		if (contentView == null)
			return ;
		switch (msg.what) {
		// The first load always uses the source for tag 0 at start offset 0, and _page goes from 0
		// to 1, so the next load-more asks for offset 40.
		case MESSAGE_TASK_READY: {
			showProgressBar();
			MRUtility.showNetworkInfo(false);
			_page++;
			String requestUrl = String.format(kkJsonUrl, 0, _pageSize);
			WebApi.getString(requestUrl, this, MESSAGE_LIVEROOM_KK);
			break;
		}
		case MESSAGE_REFRESH:
			refresh();
			break;
		case MESSAGE_LOAD_MORE:
			loadMore();
			break;
		case MESSAGE_LIVEROOM_KK: {
			Object kkResult = msg.obj;
			// The mCurrentTag check drops a response that arrives after the user has switched
			// tabs. For example, a tag-0 reply landing while tag 1 is shown is ignored, but the
			// progress bar is still closed.
			if (mCurrentTag == 0 && kkResult != null && kkResult instanceof String) {
				final String jsonString = (String) kkResult;
				final ArrayList<LiveRoom> kkLives = parseKKJson(jsonString);
				mAdapter.setVideos(kkLives);
			}
			closeProgressBar();
			 break;
		}
		case MESSAGE_LIVEROOM_APPEND_KK: {
			Object kkAppendResult = msg.obj;
			if (mCurrentTag == 0 && kkAppendResult != null && kkAppendResult instanceof String) {
				final String jsonString = (String) kkAppendResult;
				final ArrayList<LiveRoom> kkLives = parseKKJson(jsonString);
				mAdapter.appendData(kkLives);
			}
			closeProgressBar();
			break;
		}
		case MESSAGE_LIVEROOM_MM: {
			Object memeResult = msg.obj;
			if (mCurrentTag == 1 && memeResult != null && memeResult instanceof String) {
				final String jsonString = (String) memeResult;
				final ArrayList<LiveRoom> memeLives = parseMemeJson(jsonString);
				mAdapter.setVideos(memeLives);
			}
			closeProgressBar();
			break;
		}
		case MESSAGE_LIVEROOM_APPEND_MM: {
			Object memeAppendResult = msg.obj;
			if (mCurrentTag == 1 && memeAppendResult != null && memeAppendResult instanceof String) {
				final String jsonString = (String) memeAppendResult;
				final ArrayList<LiveRoom> kkLives = parseMemeJson(jsonString);
				mAdapter.appendData(kkLives);
			}
			closeProgressBar();
			break;
		}
		}
		return;
	}

	@Override
	public void onLoadMore() {
		// Load-more and refresh callbacks are only posted here. The work runs later in
		// handleMessage.
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_LOAD_MORE;
			MainHandler.sendMessage(msg);
		}
	}

	@Override
	public void RequestComplete(Object context, Object data) {
		if (data != null) {
			final Message msg = Message.obtain();
			msg.what = (Integer) context;
			msg.obj = data;
			if (MainHandler != null)
				MainHandler.sendMessage(msg);
			else {
				Utility.runInUIThread(new Runnable() {
					public void run() {
						handleMessage(msg);
					}
				});
			}
		} else
			RequestError(context, 0, "");
	}

	@Override
	public void RequestError(Object context, int errorCode, String errorMessage) {
		// Only failed appends roll back _page, undoing the increment loadMore made when it sent
		// the request. With _page at 1, loadMore asks for offset 40 and sets 2; a failure puts it
		// back to 1, so the next scroll asks for offset 40 again.
		if (Integer.valueOf(MESSAGE_LIVEROOM_APPEND_KK).equals(context) || Integer.valueOf(MESSAGE_LIVEROOM_APPEND_MM).equals(context)) {
			_page--;
		}
		closeProgressBar();
		// The empty view appears only when nothing at all is listed. A failed append on a list
		// that has rows leaves it hidden.
		if (mEmptyView != null && mAdapter != null && mAdapter.getCount() == 0) {
			Utility.runInUIThread(new Runnable() {
				public void run() {
					if (mEmptyView != null)
						mEmptyView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * For tag 0 the start offset is _page * _pageSize; for tag 1 the page number is _page + 1.
	 * With _page at 2 that means offset 80 or page 3. _page is increased as soon as the request is
	 * sent, not when it completes.
	 */
	private void loadMore() {
		showProgressBar();
		MRUtility.showNetworkInfo(false);
		if (mCurrentTag == 0) {
			String requestUrl = String.format(kkJsonUrl, (_page) * _pageSize,
					_pageSize);

			WebApi.getString(requestUrl, this,
					MESSAGE_LIVEROOM_APPEND_KK);
		} else if (mCurrentTag == 1) {
			String requestUrl = String.format(memeJsonUrl, _page + 1,
					_pageSize);
			WebApi.getString(requestUrl, this,
					MESSAGE_LIVEROOM_APPEND_MM);
		}
		_page++;

	}

	private void refresh() {
		// Without a real network only the network notice is shown. onRefreshComplete runs in both
		// cases, right after the request is sent and before any reply.
		if (Utility.checkRealNetwork()) {
			showProgressBar();
			if (mEmptyView != null)
				mEmptyView.setVisibility(View.GONE);
			// Set to 1 because page one is being requested, so the next load-more continues from
			// page two.
			_page = 1;
			if (mCurrentTag == 0) {
				String requestUrl = String.format(kkJsonUrl, 0, _pageSize);

				WebApi.getString(requestUrl, this, MESSAGE_LIVEROOM_KK);
			} else if (mCurrentTag == 1) {
				String requestUrl = String.format(memeJsonUrl, 1, _pageSize);
				WebApi.getString(requestUrl, this, MESSAGE_LIVEROOM_MM);
			}
		} else {
			MRUtility.showNetworkInfo(false);
		}
		contentView.onRefreshComplete();
	}

	@Override
	public void onRefresh() {
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_REFRESH;
			MainHandler.sendMessage(msg);
		}
	}

	@Override
	public void OnScrollOrientaionChanged(int newOrientaion) {
		// Orientation value 0 shows the action bar. Any other value hides it.
		if (newOrientaion == 0)
			this.showActionBar();
		else
			this.hideActionBar();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// A click on the tab that is already selected, or on any other view, returns here without
		// reloading.
		if (mCurrentTag != 0 && id == R.id.liveTab1)
  		  mCurrentTag = 0;
		else if (mCurrentTag != 1 && id == R.id.LiveTab2)
			mCurrentTag = 1;
		else
			return;
		// The clicked tab gets black text and a visible indicator. The other tab gets the select
		// colour and a hidden indicator.
		if (mItem1 != null)
			mItem1.setTextColor((id == R.id.liveTab1) ? Color.BLACK
					: getResources().getColor(
					R.color.webvideoinfo_tabselectcolor));
		if (mItem2 != null)
			mItem2.setTextColor((id == R.id.liveTab1) ? getResources().getColor(
					R.color.webvideoinfo_tabselectcolor) : Color.BLACK);
		if (mItem1SubImg != null)
			mItem1SubImg.setVisibility((id == R.id.liveTab1) ? View.VISIBLE
					: View.GONE);
		if (mItem2SubImg != null)
			mItem2SubImg.setVisibility((id == R.id.liveTab1) ? View.GONE
					: View.VISIBLE);
		// Scrolls to the top and requests the first page of the new source. The old rows stay
		// until that response replaces them through setVideos.
		contentView.setSelection(0);
		_page = 1;
		showProgressBar();
		if (id == R.id.liveTab1) {
			String requestUrl = String.format(kkJsonUrl, 0, _pageSize);
			WebApi.getString(requestUrl, this, MESSAGE_LIVEROOM_KK);
		} else if (id == R.id.LiveTab2) {
			String requestUrl = String.format(memeJsonUrl, _page, _pageSize);
			WebApi.getString(requestUrl, this, MESSAGE_LIVEROOM_MM);
		}

	}

	/**
	 * Returns null for an empty string or for any exception, such as a missing key or a value of
	 * the wrong type, so one bad entry discards the whole batch. Entries from "data" become
	 * LiveRoom objects with type 1.
	 */
	private ArrayList<LiveRoom> parseMemeJson(String jsonString) {
		if (Utility.stringIsEmpty(jsonString))
			return null;
		try {
			ArrayList<LiveRoom> result = new ArrayList<LiveRoom>();
			JSONObject object = JsonUtil.getJsonObject(jsonString);
			JSONArray roomList = JsonUtil.getJsonArray(object, "data");
			for (int i = 0; i < roomList.length(); i++) {
				JSONObject memeLiveObject = roomList.getJSONObject(i);
				LiveRoom memeLiveRoom = new LiveRoom();
				memeLiveRoom.type = 1;
				memeLiveRoom.starName = memeLiveObject.getString("star_name");
				memeLiveRoom.roomId = memeLiveObject.getInt("star_id");
				memeLiveRoom.audienceNum = memeLiveObject
						.getInt("audience_num");
				memeLiveRoom.posterImage = memeLiveObject
						.getString("image_url");
				result.add(memeLiveRoom);
			}
			return result;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Same contract as parseMemeJson, but reads the "roomList" array, marks rooms with type 0 and
	 * skips null entries.
	 */
	private ArrayList<LiveRoom> parseKKJson(String jsonString) {
		if (Utility.stringIsEmpty(jsonString))
			return null;
		try {

			ArrayList<LiveRoom> result = new ArrayList<LiveRoom>();
			JSONObject object = JsonUtil.getJsonObject(jsonString);
			JSONArray roomList = JsonUtil.getJsonArray(object, "roomList");
			for (int i = 0; i < roomList.length(); i++) {
				JSONObject kkLiveRoomObject = roomList.getJSONObject(i);
				if (kkLiveRoomObject != null) {
					LiveRoom kkLiveRoom = new LiveRoom();
					kkLiveRoom.type = 0;
					kkLiveRoom.roomId = kkLiveRoomObject.getInt("roomId");
					kkLiveRoom.starName = kkLiveRoomObject
							.getString("nickname");
					kkLiveRoom.audienceNum = kkLiveRoomObject
							.getInt("onlineCount");
					kkLiveRoom.posterImage = kkLiveRoomObject
							.getString("poster_path_272");
					result.add(kkLiveRoom);
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	// liveType: 0 表示KK直播 1表示么么直播
	public static void showDownloadDialog(final Context context,
			final int liveType) {
		// While a download is running, the user gets only a toast saying it continues in the
		// background, and no new dialog opens.
		if (context == null)
			return;
		if (_isDownloading) {
			Toast.makeText(context,
					context.getString(R.string.downloading_liveapk_background_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A liveType other than 0 or 1 leaves the message empty.
		String message = "";
		if (liveType == 0)
			message = context.getResources().getString(R.string.install_kk_text);
		else if (liveType == 1)
			message = context.getResources().getString(
					R.string.install_meme_text);
		// The button set with setNegativeButton carries the OK label and starts the download. The
		// one set with setPositiveButton carries the cancel label and does nothing.
		Utility.showDialog(new MyDialog(context)
				.setMessage(message)
				.setNegativeButton(R.string.setting_ok, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String path = "";
						String apkName = "";
						String liveName = "";
						if (liveType == 0) {
							apkName = "kktv";
							path = kkApkUrl;
							liveName = context.getString(R.string.downloading_kk_text);
						} else if (liveType == 1) {
							apkName = "memezhibo";
							path = memeApkUrl;
							liveName = context.getString(R.string.downloading_meme_text);
						}
						downloadLiveApk(context, liveType, liveName, apkName,
								path);
					}
				})
				.setPositiveButton(R.string.setting_cancel,
						new OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						}).create(null));

	}
	
	public static void goToLiveRoom(final Context context, int liveType,
			long liveRoomId) {
		
		// Any liveType other than 0 gets the second package name as its analytics label.
		String liveEnent = ""; 
		if(liveType == 0){
			liveEnent = KK_PACKAGE_NAME;
		}else{
			liveEnent = MEME_PACKAGE_NAME;
		}
		
		// The click event is recorded before the context and room-id guard, so rejected clicks are
		// counted too.
		AnalyticsHelper.onEvent(context , "LiveShow_Click_V", liveEnent);
		
		if (context == null || liveRoomId < 0)
			return;
		// If the target app is missing, the install dialog is shown. Otherwise an explicit intent
		// with the room id opens the room in that app.
		if (liveType == 0) {
			if (!Utility.isAppInstalled(KK_PACKAGE_NAME)) {
				AnalyticsHelper.onEvent(context , "LiveShow_Download_V", liveEnent);
				showDownloadDialog(context, 0);
			} else {
				
				AnalyticsHelper.onEvent(context , "LiveShow_Open_V", liveEnent);
				// The first app is opened with a launcher-style MAIN intent aimed at a named
				// activity, plus the room id and a third-party flag.
				Intent openKKLiveRoomIntent = new Intent(Intent.ACTION_MAIN);
				openKKLiveRoomIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(KK_PACKAGE_NAME,
						KK_CLASS_NAME);
				openKKLiveRoomIntent.setComponent(cn);
				openKKLiveRoomIntent.putExtra(KK_EXTRA_ROOM_ID, liveRoomId);
				openKKLiveRoomIntent.putExtra(KK_EXTRA_IS_THIRD_PARTY, true);
				try {
					context.startActivity(openKKLiveRoomIntent);
				} catch (ActivityNotFoundException exception) {
					exception.printStackTrace();
				}
			}

		} else if (liveType == 1) {
			if (!Utility.isAppInstalled(MEME_PACKAGE_NAME)) {
				AnalyticsHelper.onEvent(context , "LiveShow_Download_V", liveEnent);
				showDownloadDialog(context, 1);
			} else {
				
				AnalyticsHelper.onEvent(context , "LiveShow_Open_V", liveEnent);
				// The second app needs its own action on top of the explicit component, and also
				// receives a parent-app name.
				Intent openMemeLiveRoomIntent = new Intent();
				openMemeLiveRoomIntent.setComponent(new ComponentName(
						MEME_PACKAGE_NAME, MEME_CLASS_NAME));
				openMemeLiveRoomIntent.setAction(MEME_INTENT_ACTION);
				openMemeLiveRoomIntent.putExtra(MEME_EXTRA_ROOM_ID, liveRoomId);
				openMemeLiveRoomIntent.putExtra(MEME_EXTRA_PARENT_NAME,
						"molivideo");
				try {
					context.startActivity(openMemeLiveRoomIntent);
				} catch (ActivityNotFoundException exception) {
					exception.printStackTrace();
				}
			}
		}

	}

	/**
	 * A static flag shared by every caller, so only one download runs at a time. It is set before
	 * the download starts and cleared in both onCompleted and onError.
	 */
	private static boolean _isDownloading = false;
	/**
	 * Null means no progress dialog is open, either because none was shown or because the user
	 * sent the download to the background. showProgress and onCompleted check for that.
	 */
	private static MyDialog _downloadDialog = null;

	/**
	 * Posts to the UI thread and checks the dialog again inside the runnable, because it may be
	 * dismissed and cleared between posting and running.
	 */
	private static void showProgress(final int percent, final float speed) {
		if (_downloadDialog == null)
			return;
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				if (_downloadDialog != null) {
					TextView speedText = (TextView) _downloadDialog
							.findViewById(R.id.downloadItem_speed);
					ProgressBar progressPercent = (ProgressBar) _downloadDialog
							.findViewById(R.id.downloadItem_progress);
					if (speedText != null)
						speedText.setText(String.format("%.1f KB/s", speed));
					if (progressPercent != null)
						progressPercent.setProgress(percent);
				}
			}
		});
	}

	/**
	 * Any dialog still showing is dismissed and replaced. The new one is built on
	 * Utility.getCurrentContext(), not the caller's context. Its background button clears
	 * _downloadDialog but leaves the download running; from then on showProgress returns early.
	 */
	private static void showDownloadDialog(final String name) {
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				if (Utility.getCurrentContext() != null) {
					if (_downloadDialog != null && _downloadDialog.isShowing())
						_downloadDialog.dismiss();
					_downloadDialog = new MyDialog(Utility.getCurrentContext())
							.setTitle(name).addView(R.layout.download_lib_item);
					_downloadDialog.setPositiveButton(
							R.string.downloadinbackground,
							new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (_downloadDialog != null) {
										_downloadDialog.dismiss();
										_downloadDialog = null;
									}
								}
							});
					Utility.showDialog(_downloadDialog
							.create(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Toast.makeText(
											Utility.getContext(),
											Utility.getContext().getString(
													R.string.downloading_liveapk_background_text),
											Toast.LENGTH_SHORT).show();
								}
							}));
					// Starts the bar at 0 percent and 0 KB/s before any progress callback arrives.
					showProgress(0, 0);
				}
			}
		});

	}

	private static void dismissDownloadDialog() {
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				if (_downloadDialog != null) {
					_downloadDialog.dismiss();
					_downloadDialog = null;
				}
			}
		});
	}

	/**
	 * Ignored while another download is running. The file is downloaded under a timestamped
	 * temporary name, for example "name_<millis>", then copied to a fixed "name.apk". If that
	 * final file already exists, it is installed straight away with no download.
	 */
	public static void downloadLiveApk(final Context context,
			final int liveType, final String name, final String apkName,
			final String url) {
		if (_isDownloading)
			return;
		String tempFile = Utility.combinePath(Setting.getDownLoadApkFolder(),
				apkName + "_" + String.valueOf(System.currentTimeMillis()));
		String apkFile = Utility.combinePath(Setting.getDownLoadApkFolder(),
				apkName + ".apk");
		// Because the temporary name includes the current time, this check only matters when two
		// calls fall in the same millisecond.
		if (Utility.isFileExists(tempFile))
			Utility.deleteFile(new File(tempFile));
		if (Utility.isFileExists(apkFile)) {
			MRUtility.installApp(context, apkFile);
			Toast.makeText(context,
					context.getString(R.string.download_liveapk_success_text),
					Toast.LENGTH_SHORT).show();
			return;
		}

		showDownloadDialog(name);
		// The flag is set after the dialog is requested and before the request starts, so a second
		// tap during the download hits the early return.
		_isDownloading = true;
		HttpRequest.downloadFile(url, tempFile, false,
				new OnDownloadProgress() {
					@Override
					public void onProgressChanged(int totalPercent,
							float currentSpeed) {
						showProgress(totalPercent, currentSpeed);
					}

					@Override
					public void onCompleted(long fileSize) {
						_isDownloading = false;
						// Only a non-zero file size with a context counts as success: the
						// temporary file is copied over the final apk and then deleted. Anything
						// else just closes the dialog, with no toast.
						if (fileSize > 0 && context != null) {
							Utility.copyFile(tempFile, apkFile, true);
							Utility.deleteFile(new File(tempFile));
							// The success toast appears only if the dialog is still open.
							// Downloads sent to the background go straight to installation without
							// it.
							if (_downloadDialog != null) {
								Utility.runInUIThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												Utility.getContext(),
												Utility.getContext()
														.getString(
																R.string.download_liveapk_success_text),
												Toast.LENGTH_SHORT).show();
										if (_downloadDialog != null) {
											_downloadDialog.dismiss();
											_downloadDialog = null;
										}
									}
								});
							}
							
							String liveEnent = ""; 
							if(liveType == 0){
								liveEnent = KK_PACKAGE_NAME;
							}else{
								liveEnent = MEME_PACKAGE_NAME;
							}
							 
							// The install event is recorded and installation starts whether or not
							// the dialog is still open.
							AnalyticsHelper.onEvent(context, "LiveShow_Install_V", liveEnent);
							MRUtility.installApp(context, apkFile);
						} else {
							dismissDownloadDialog();
						}
					}

					@Override
					public void onError(Exception error) {
						// Clearing the flag lets a later tap start a new attempt. The failure
						// toast uses the caller's context, not the current one.
						_isDownloading = false;
						dismissDownloadDialog();
						if (context != null) {
							Utility.runInUIThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											Utility.getContext()
													.getString(
															R.string.download_liveapk_fail_text),
											Toast.LENGTH_LONG).show();
								}
							});

						}
					}
				});
	}
}
