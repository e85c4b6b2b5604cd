/*
 * Runs an in-app browser that loads a web video's page, finds a playable stream for it and offers
 * play, download and episode navigation over the result. Page events from BrowserWebClient and
 * script callbacks from BrowserLocaljsObject arrive on other paths and are turned into messages on
 * MessageListener, so all state changes happen on the main thread. loadUrl(int, ...) records the
 * original URL and starts a load, onPageStarted starts a parser plugin run for each page, and the
 * 101 handler picks mVideoSrc from the original-URL result, the current-page result or the
 * script-reported source. showDownloadBtn and the click listener then read mVideoSrc, mTitle and
 * the shared WebVideoContext to decide what the buttons do.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.common.BrowserLocaljsObject;
import com.belnovio.android.common.BrowserWebClient;
import com.belnovio.android.LibraryManager;
import com.belnovio.android.OpenApiHelper;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IVideoParserCallback;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.DownloadListView;
import com.belnovio.android.view.MRActionView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.SearchBar;
import com.belnovio.android.view.WebVideoInfoEpisodeView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.UrlParseSource;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoIntro;
import com.belnovio.model.WebVideoItem;
import com.belnovio.util.DBHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as delegate for the web client, the JavaScript bridge, the search bar and the parser
 * plugin, so every outside callback lands on one of this class's methods.
 */
public class WebVideoInfoBrowerActivity extends MRBaseActivity implements BrowserWebClient.BrowserWebClientDelegate, BrowserLocaljsObject.BrowserLocaljsObjectDelegate, SearchBar.SearchBarDelegate, IVideoParserCallback {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no browser
	 * screen is alive.
	 */
	private static WebVideoInfoBrowerActivity mInstance = null;
	public static WebVideoInfoBrowerActivity getInstance() {
		return mInstance;
	}

	/**
	 * Gives outside callers the same bridge object that is registered with the WebView.
	 */
	public BrowserLocaljsObject getBrowserLocaljsObject() {
		return mJsObj;
	}

	/**
	 * The order matters here: initTopBar must run before the title is set because it creates
	 * mTitleView, and mJsObj and mWebClient must exist before the WebView is configured and before
	 * loadUrl resets them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webvideoinfobrower_activity);
		initTopBar();
		downloadplace = getResources().getStringArray(R.array.download_place);
		mInstance = this;
		mWebClient = new BrowserWebClient(this);
		mJsObj = new BrowserLocaljsObject(this);

		// webUrl is optional; without it mWebUrl stays null and setUrl ignores the empty URL, so
		// nothing loads.
		Intent intent = getIntent();
		if (intent.hasExtra("webUrl")) {
			mWebUrl = intent.getStringExtra("webUrl");
		} 
		String webTitle = "";
		// The top-bar title comes from the current web video's name; a missing video or an empty
		// name leaves the layout's default text.
		WebVideo webVideo = WebVideoContext.shareInstance.getCurrentWebVideo();
		if (webVideo != null) {
			webTitle = webVideo.name;
		}
		if (!Utility.stringIsEmpty(webTitle)) {
			mTitleView.setText(webTitle);
		}

		// The cover swallows every touch until the original-URL parse reports back (case 101 with
		// arg1 2 hides it), so the page can't be used before its stream is resolved.
		mWebCoverView = findViewById(R.id.WebViewCoverLayout);
		if (mWebCoverView != null) {
			mWebCoverView.setVisibility(View.VISIBLE);
			mWebCoverView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}});
		}

		// The search bar doubles as the address bar: showTitle writes the current URL into it.
		mWebView = (WebView) findViewById(R.id.moliwebview);
		mSearchBar = (SearchBar) findViewById(R.id.SearchBar);
		mSearchBar.setHintText(getString(R.string.search_tip_http));

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Below API 17 a page could reach any public method of the bridge through reflection.
		if (Build.VERSION.SDK_INT >= 17)
			mWebView.addJavascriptInterface(mJsObj, "local_obj");
		mWebView.setWebViewClient(mWebClient);
		String ua = getResources().getString(R.string.userAgent);
		mWebView.getSettings().setUserAgentString(ua);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.getSettings().setSupportZoom(true); 
		mWebView.getSettings().setBuiltInZoomControls(true); 	
		mWebView.requestFocus(View.FOCUS_DOWN); 
		// Returning false lets the WebView still handle the touch; the listener only makes sure it
		// has focus so text fields in the page can take keyboard input.
		this.mWebView.setOnTouchListener(new View.OnTouchListener() {  
			public boolean onTouch(View v, MotionEvent event) {  
				switch (event.getAction()) {  
				case MotionEvent.ACTION_DOWN:  
				case MotionEvent.ACTION_UP:  
					if (!v.hasFocus()) {  
						v.requestFocus();  
					}  
					break;  
				}  
				return false;  
			}  
		});  
		// Called before any video is found, so both buttons start disabled unless a download
		// record already matches.
		showDownloadBtn();
		attachEventLisntener();
		// The first load uses the episode and item id already in WebVideoContext; passing false
		// leaves the previous and next buttons as attachEventLisntener set them.
		loadUrl(WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode(), mWebUrl, WebVideoContext.shareInstance.getCurrentWebVideoItemId(), false);
		MRUtility.showNetworkInfo(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Hides the soft keyboard before the window goes away, whichever way finish is reached.
	 */
	@Override
	public void finish() {
		if (mSearchBar != null)
			mSearchBar.hideInputKey();
		super.finish();
	}

	/**
	 * Builds the custom action bar: the left button closes the screen and the right button stops
	 * and reloads the current page.
	 */
	public void initTopBar()
	{
		MRTopBar topBar = (MRTopBar)MRTopBar.createMRTopBar(this, R.layout.topbarview_webvideoinfobrower);
		this.getSupportActionBar().setCustomView(topBar);
		mTitleView = (TextView) topBar.findViewById(R.id.TitleView);
		mSubTitleView = (TextView) topBar.findViewById(R.id.SubTitle);
		topBar.setLeftButtonOnClick(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		topBar.setRightButtonOnClick(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mWebView.stopLoading();
				mWebView.reload();
			}
		});
	}

	/**
	 * A back press first closes an open download popup; only when none is showing does it leave
	 * the screen, and an IllegalStateException from the framework is swallowed.
	 */
	@Override
	public void onBackPressed() {
		if (mPopView != null && mPopView.isShowing()) {
			mPopView.dismiss();
			mPopView = null;
		} else {
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * The WebView is stopped, detached from its client and destroyed before the references are
	 * dropped, and the handler's pending messages are removed and the field nulled, so delayed
	 * parse results, timer posts and refresh runnables find MessageListener null and do nothing.
	 */
	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setVisibility(View.GONE);
			mWebView.removeAllViews();
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView = null;
		}
		mWebClient = null;
		mJsObj = null;
		mWebUrl = null;
		mVideoSrc = null;
		mTitle = null;
		mSearchBar = null;
		dismissPopView();
		if (MessageListener != null) {
			MessageListener.removeCallbacksAndMessages(null);
			MessageListener = null;
		}
		mDownloadListView = null;
		if (mPopView != null && mPopView.isShowing()) {
			mPopView.dismiss();
			mPopView = null;
		}
		// Cleared last so getInstance keeps returning this activity until teardown is done.
		mInstance = null;
		super.onDestroy();
	}

	/**
	 * While the user is typing in the search bar (mIsSearching) the bar is not overwritten with
	 * the page URL.
	 */
	private void showTitle()
	{
		if (!mIsSearching) {
			if (!Utility.stringIsEmpty(mWebUrl)) 
				mSearchBar.setText(mWebUrl);
			// The subtitle shows the page title only for channel type 1 or after a user-clicked
			// navigation; otherwise loadUrl's collection and episode text stays.
			if ((WebVideoContext.shareInstance.getCurrentInfoChannelType() == 1 || isClickedFromUser()) && mSubTitleView != null) {
				if (!Utility.stringIsEmpty(mTitle)) 
					mSubTitleView.setText(mTitle);
			}
		}
	}

	/**
	 * Only a title equal to the site-name string resource is replaced; any other title stays as
	 * the page reported it.
	 */
	private void checkTitle(String title) {
		if (title.equalsIgnoreCase(getString(R.string.tencentVideo))) {
			String webTitle = "";
			WebVideo webVideo = WebVideoContext.shareInstance.getCurrentWebVideo();
			WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
			int episode = WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode();
			String webVideoItemText = "";
			if (webVideo != null) {
				webTitle = webVideo.name;
			}
			if (intro != null && intro.getCurrentCollection() != null) {
				String episodeString = "";
				if (WebVideoCategory.isTvShow(intro.channelType)) {
					episodeString = String.format(getString(R.string.webvideoinfo_brower_tvshowtitle), episode);
				} else if (!WebVideoCategory.isMovie(intro.channelType)) {
					episodeString = String.format(getString(R.string.webvideoinfo_brower_tvpalytitle), episode);
				}
				webVideoItemText = episodeString;
			} else {
				// Without collection data the raw episode number is appended with no separator, so
				// name "Show" and episode 5 give "Show5".
				webVideoItemText += episode;
			}
			mTitle = webTitle + webVideoItemText;
		}
	}

	/**
	 * Nulled in onDestroy; the top-bar reload button and onPageStarted use it without a null
	 * check.
	 */
	private WebView mWebView = null;

	/**
	 * Both flags are cleared on every page start; download and play are enabled only when both are
	 * true and mVideoSrc is non-empty.
	 */
	protected boolean mIsFindTitle = false;
	protected boolean mIsFindVideo = false;
	/**
	 * True between onSearch and offSearch.
	 */
	protected boolean mIsSearching = false;
	/**
	 * Holds the title reported by the page script, possibly rewritten by checkTitle; used as the
	 * fallback download and play title.
	 */
	private String mTitle = null;
	/**
	 * The chosen stream URL for the current page; set only by the 101 handler and rewritten in
	 * place by OpenApiHelper.parserVideoUrl before play or download.
	 */
	private String mVideoSrc = null;
	private BrowserWebClient mWebClient = null;
	private BrowserLocaljsObject mJsObj = null;
	private String mWebUrl = null;
	private MRActionView mMRActionView = null;
	private SearchBar mSearchBar = null;
	private TextView mTitleView;
	private TextView mSubTitleView;
	/**
	 * What codes for MessageListener; 80, 81, 100, 101, 104 and 105 are used as literals elsewhere
	 * in the handler.
	 */
	public final int MESSAGE_SHOWDOWNLOADINGS = 102;
	public final int MESSAGE_UPDATEDOWNLOADSTATE = 103;
	public DownloadListView mDownloadListView = null;
	public MRActionView mPopView = null;
	/**
	 * The touch-blocking overlay shown by loadUrl and hidden once the original-URL parse returns.
	 */
	private View mWebCoverView;
	/**
	 * Labels for the download-place choice dialog, loaded from resources on each onCreate.
	 */
	private static String[] downloadplace;
	/**
	 * Selected index in the download-place dialog; it persists between dialogs except that
	 * choosing a non-zero option resets it to 0.
	 */
	private int intDownload = 0;
	/**
	 * Filled from the first row of the MacAdresse table when download is pressed and passed to the
	 * remote-target queue call.
	 */
	private String macAdresseString = null;

	@Override
	public void showNetworkInfo() {
		MRUtility.showNetworkInfo();
	}

	// A moli://download link on the page: play or download it as a deep link would.
	@Override
	public void handleMoliVideoUrl(String title, String videoUrl, String pageUrl) {
		MRUtility.handleMediaUrl(0, pageUrl, videoUrl, title, null, this);
	}

	/**
	 * A new page start cancels the 5-second analytics timer left by the previous onPageFinished.
	 */
	@Override
	public void onPageStarted(String url) {
		if (_finishedTimer != null) {
			_finishedTimer.cancel();
			_finishedTimer.purge();
			_finishedTimer = null;
		}
		// The timer restarts only when the WebView's current URL differs from the starting one; a
		// reload of the same URL keeps the old start time, and -1 marks that no duration has been
		// measured yet.
		if(!TextUtils.equals(mWebView.getUrl(), url)){
			Utility.LogD("WebView", "WebView page changed");
			_startTime = System.currentTimeMillis();
			_parserDuration = -1;
		}
		// Message 80 shows the progress bar after 10 ms; onPageFinished and showDownloadBtn post
		// 81 to close it.
		if (MessageListener != null) {
			MessageListener.sendEmptyMessageDelayed(80, 10);
		}
		mIsFindTitle = false;
		mIsFindVideo = false;
		mWebUrl = url;
		mTitle = null;
		mVideoSrc = null;
		showTitle();
		showDownloadBtn();	
		Utility.LogD("onPageStarted", "onPageStarted" + url);
		startParse();
	}

	/**
	 * The progress bar closes 100 ms after the page finishes, while stream resolution keeps going
	 * in the background.
	 */
	@Override
	public void onPageFinished(String url) {
		if (MessageListener != null) {
			MessageListener.sendEmptyMessageDelayed(81, 100);
		}
		if (_finishedTimer != null) {
			_finishedTimer.cancel();
			_finishedTimer.purge();
			_finishedTimer = null;
		}
		// A daemon timer means a pending analytics task can't keep the process alive.
		final Timer timer = new Timer(true);
		_finishedTimer = timer;
		_finishedTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Each timer is used for one task, so it cancels itself once it fires.
				timer.cancel();
				timer.purge();
				// Only clears the field if no newer page has already replaced it with its own
				// timer.
				if (_finishedTimer == timer)
					_finishedTimer = null;
				// Read into a local because onDestroy may null the field from the main thread at
				// any time.
				Handler handler = MessageListener;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A _startTime above 0 means the 101 handler never found a stream for
							// this page; the duration is still reported after 5 s, with mVideoSrc
							// possibly null.
							if (_startTime > 0) {
								_parserDuration = System.currentTimeMillis() - _startTime;
								_startTime = 0;
								AnalyticsHelper.onParserCompleted(mVideoSrc, mWebUrl, WebVideoContext.shareInstance.getCurrentWebVideoId(), String.valueOf(_parserDuration));
							}
						}});
				}
			}}, 5000);

	}

	/**
	 * Milliseconds at the last page change; 0 once the parse duration has been reported, so each
	 * page reports at most once.
	 */
	private long _startTime = 0;
	/**
	 * Stays 0 until the first page change sets it to -1; copied into PlayItem.parserDuration when
	 * the stream is played.
	 */
	private long _parserDuration = 0;
	/**
	 * The single pending finish timer, or null.
	 */
	private Timer _finishedTimer = null;
	/**
	 * Serializes the cancelAll calls made from loadUrl and startParse.
	 */
	private final Object mlockobj = new Object();
	/**
	 * True once the parser reported for the current page URL (arg1 1), or on pre-Froyo devices.
	 */
	private boolean _isParserCompleted = false;
	/**
	 * Stream URL from the current-page parse; used only after the original-URL parse has also
	 * completed.
	 */
	private String _videoSrcFromParser = null;
	/**
	 * The URL given to loadUrl(int, ...); a parse result whose source equals it is tagged arg1 2
	 * and takes priority.
	 */
	private String _originalUrl = null;
	private boolean _isOriginalUrlParseCompleted = false;
	/**
	 * Stream found for the original URL; a non-empty value wins over every other source.
	 */
	private String _videoSrcFromOriginalParser = null; 
	/**
	 * Stream reported by the page script through getVideoSrc; the last resort in the 101 handler.
	 */
	private String _videoSrcFromOld =  null;
	/**
	 * Built by loadUrl from the intro title, collection name and episode string; preferred over
	 * mTitle for local downloads and for playing items that weren't reached by a user click.
	 */
	private String _defaultTitle = null;

	/**
	 * Called from each onPageStarted with mWebUrl already set to the new page.
	 */
	private void startParse()
	{
		// Below Froyo no plugin parse runs; both flags are set so the 101 handler accepts a
		// script-reported source on its own.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			_isParserCompleted = true;
			_isOriginalUrlParseCompleted = true;
		} else {
			// Pending parses are cancelled only once the original-URL parse has finished, so
			// redirects during the first load can't cancel it.
			if (_isOriginalUrlParseCompleted) {
				synchronized(mlockobj) {
					try {
						PluginFactory.single().getParserPlugin().cancelAll();
					} catch (Exception e) {
					}
				}
			}
			// Marks the current-page result as outstanding; the 101 handler with arg1 1 sets it
			// back.
			_isParserCompleted = false;
			PluginFactory.single().getParserPlugin().asyncParse2(new UrlParseSource(mWebUrl), this, true, null);
		}
	}

	/**
	 * Script bridge callback for the page title; delivered to the main thread as message 100 after
	 * 100 ms.
	 */
	@Override
	public void getTitle(String title) {
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.what = 100;
			msg.obj = title;
			MessageListener.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Script bridge callback for a video source; arg1 stays 0, which the 101 handler treats as a
	 * script-reported source.
	 */
	@Override
	public void getVideoSrc(String videoSrc) {
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.what = 101;
			msg.obj = videoSrc;
			MessageListener.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Handles messages in arrival order on the main thread, so title, stream and download updates
	 * never run at the same time.
	 */
	public Handler MessageListener = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 80 and 81 toggle the progress bar.
			case 80:
				showProgressBar();
				break;
			case 81:
				closeProgressBar();
				break;
			// A reported title marks the title as found even when it is empty, but the download
			// and play buttons still need a non-empty mVideoSrc.
			case 100:
				mIsFindTitle = true;
				mTitle = (String)msg.obj;
				showTitle();
				// Bit 2 of the privacy mask turns on history recording; checkTitle runs first so
				// the history entry stores the rewritten title.
				if ((Setting.getPrivacyMask() & 2) == 2 && !Utility.stringIsEmpty(mTitle)) {
					checkTitle(mTitle);	
					Bookmark.insertHistoryUrl(mWebUrl, mTitle);
				}
				// Records browser attributes for the current web video item only while the page
				// belongs to the intro's item list (see isSelfVideoItem).
				if (isSelfVideoItem())
					WebVideo.setWebvideoBrowerAttributes(WebVideoContext.shareInstance.getCurrentWebVideoId(), WebVideoContext.shareInstance.getCurrentWebVideoItemId(),
							WebVideoContext.shareInstance.getCurrentCollectionId(), WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode(), 
							WebVideoContext.shareInstance.getCurrentSiteId(), 0, 0);
				showDownloadBtn();
				break;
			case 101:
				// arg1: 2 = result for the original url, 1 = result for the current page, otherwise from the page script
				boolean isOriginalParseCallback = msg.arg1 == 2;
				if (isOriginalParseCallback) {
					_isOriginalUrlParseCompleted = true;
					_videoSrcFromOriginalParser = (String)msg.obj;
					mWebCoverView.setVisibility(View.GONE);
				} else if (msg.arg1 == 1) {
					_isParserCompleted = true;
					_videoSrcFromParser = (String)msg.obj;
				} else {
					_videoSrcFromOld = (String)msg.obj;
				}

				// Priority: a non-empty original-URL stream wins at once; the current-page and
				// script sources count only after both parses are complete. For example, an
				// original parse that finished empty plus a page parse that returned "u" gives
				// mVideoSrc = "u"; while the original parse is pending, nothing is picked.
				if (_isOriginalUrlParseCompleted && !Utility.stringIsEmpty(_videoSrcFromOriginalParser)) {
					mVideoSrc = _videoSrcFromOriginalParser;
				} else if (_isOriginalUrlParseCompleted && _isParserCompleted && !Utility.stringIsEmpty(_videoSrcFromParser)) {
					mVideoSrc = _videoSrcFromParser;
				} else if (_isOriginalUrlParseCompleted && _isParserCompleted && !Utility.stringIsEmpty(_videoSrcFromOld)) {
					mVideoSrc = _videoSrcFromOld;
				}

				// An empty or unchanged selection leaves mVideoSrc as it was, and onPageStarted
				// has already cleared it for the new page.
				if(!Utility.stringIsEmpty(mVideoSrc)) {
					mIsFindVideo = true;
					showDownloadBtn();
					// The first stream found on a page reports its parse time and zeroes
					// _startTime, so the 5-second timer won't report again.
					if(_startTime > 0){
						_parserDuration = System.currentTimeMillis() - _startTime;
						_startTime = 0;
						AnalyticsHelper.onParserCompleted(mVideoSrc, mWebUrl, WebVideoContext.shareInstance.getCurrentWebVideoId(), String.valueOf(_parserDuration));
					}
				}
				break;
			// msg.obj is the list built by refreshDownloadList; it is shown only while the popup's
			// list view exists.
			case MESSAGE_SHOWDOWNLOADINGS:
				if (mDownloadListView != null) {
					ArrayList<Downloading> downloadings = (ArrayList<Downloading>)msg.obj;
					mDownloadListView.showDownloading(downloadings, true);
					if (mPopView != null && mPopView.findViewById(R.id.download_current) != null) {
						Button editButton = (Button)mPopView.findViewById(R.id.dialog_edit);
						// An empty list turns editing off, shows the bottom bar again and disables
						// the edit button, since there is nothing to edit.
						if (downloadings == null || downloadings.size() == 0) {
							if (editButton.isSelected()) {
								editButton.setSelected(false);
								editButton.setText(getString(R.string.bk_edit));
								mDownloadListView.setEditing(false);
								((ViewGroup)mDownloadListView.getParent()).findViewById(R.id.DownloadPopBottomBar).setVisibility(View.VISIBLE);
							}
							editButton.setEnabled(false);
						} else
							editButton.setEnabled(true);
					}
				}
				break;
			// msg.obj must be a map with Integer "downloadingId" and "progress"; rows are found by
			// the tag set to the download id.
			case MESSAGE_UPDATEDOWNLOADSTATE:
				if (mDownloadListView != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
					int downloadingId = (Integer)map.get("downloadingId");
					int progress = (Integer)map.get("progress");
					View view = mDownloadListView.findViewWithTag(downloadingId);
					Downloading d = Downloading.getDownloadingById(downloadingId);
					if (view != null && d != null) {
						setDownloading(d, msg, view);
					}
					// At 100 % the whole list is rebuilt so the finished item's status row is
					// redrawn.
					if (progress == 100) {
						refreshDownloadList();
					}
				}
				break;
			// 104 and 105 arrive through SendMessage and show storage warnings.
			case 104:
				showSDcardInfo(104);
				break;
			case 105:
				showSDcardInfo(105);
				break;
			}
		}
	};

	/**
	 * Loads one episode page: cancels every pending parse, resets the original-URL state, shows
	 * the touch cover, rebuilds titles and optionally the previous and next buttons, then loads
	 * the URL.
	 */
	public void loadUrl(int episode, String url, int webVideoItemId, boolean showButtonStatue) {
		synchronized(mlockobj) {
			try {
				PluginFactory.single().getParserPlugin().cancelAll();
			} catch (Exception e) {
			}
		}
		// The parse started by the coming onPageStarted has this URL as its source, so its result
		// is routed as the original-URL result.
		_originalUrl = url;
		_isOriginalUrlParseCompleted = false;
		_videoSrcFromOriginalParser = null;
		// Used without a null check, so the layout must contain WebViewCoverLayout.
		mWebCoverView.setVisibility(View.VISIBLE);
		WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		if (intro != null) {
			// A null intro title becomes "" so the concatenations below never produce "null".
			_defaultTitle = intro.title == null ? "" : intro.title;
		}
		String webVideoItemText = "";
		// Example: title "A", collection "S1" and a TV-play episode string "E3" give _defaultTitle
		// "A-S1-E3"; for a movie the episode part is left out, giving "A-S1".
		if (intro != null && intro.getCurrentCollection() != null) {
			String collectionName = intro.getCurrentCollection().getCollectionTitle();
			String episodeString = "";
			if (WebVideoCategory.isTvShow(intro.channelType)) {
				episodeString = String.format(getString(R.string.webvideoinfo_brower_tvshowtitle), episode);
			} else {
				episodeString = String.format(getString(R.string.webvideoinfo_brower_tvpalytitle), episode);
			}
			// The subtitle joins collection and episode with a tab; without a collection it is
			// just the episode number.
			webVideoItemText = collectionName + "\t" + episodeString;
			if (!Utility.stringIsEmpty(collectionName)) {
				_defaultTitle = _defaultTitle + "-" + collectionName;
			}
			if(!WebVideoCategory.isMovie(intro.channelType) && !Utility.stringIsEmpty(episodeString)){
				_defaultTitle = _defaultTitle + "-" + episodeString;
			}
		} else {
			webVideoItemText += episode;
		}
		mTitleView.setVisibility(View.VISIBLE);
		// Channel type 1 keeps its subtitle from the page title instead (see showTitle).
		if (intro != null && intro.channelType != 1) {
			mSubTitleView.setText(webVideoItemText);
		}

		// When true, the previous and next buttons are disabled at the first and last item and
		// enabled otherwise.
		if (showButtonStatue && intro != null) {
			if (intro.isFist(webVideoItemId)) {
				changeBottomToolbarButtonStatue(R.id.WebViewPre, R.id.preText, R.id.preImg, true);
			} else {
				changeBottomToolbarButtonStatue(R.id.WebViewPre, R.id.preText, R.id.preImg, false);
			}
			if (intro.isLast(webVideoItemId)) {
				changeBottomToolbarButtonStatue(R.id.WebViewNext, R.id.nextText, R.id.nextImg, true);
			} else {
				changeBottomToolbarButtonStatue(R.id.WebViewNext, R.id.nextText, R.id.nextImg, false);
			}
		}
		// Records which episode is being viewed before the load starts.
		if (isSelfVideoItem())
			WebVideo.setWebvideoBrowerAttributes(WebVideoContext.shareInstance.getCurrentWebVideoId(), webVideoItemId,
					WebVideoContext.shareInstance.getCurrentCollectionId(), episode, WebVideoContext.shareInstance.getCurrentSiteId(), 0, 0);
		// Goes through setUrl, which clears the bridge referrer so the page doesn't count as a
		// user click.
		setUrl(url);
	}

	/**
	 * Loads an arbitrary URL; the top-bar title is hidden when the URL is not one of the intro's
	 * episode pages.
	 */
	public void loadUrl(String url) {
		WebVideoItem findVideo = null;
		WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		if (intro != null) {
			findVideo = intro.findWebVideoItemInDetailScrollViewVideo(url);
		}
		if (findVideo == null) {
			mTitleView.setVisibility(View.GONE);
		}
		setUrl(url);
	}

	/**
	 * The shared loading path: an empty URL is ignored, and otherwise the click-detection state is
	 * reset before loading.
	 */
	public void setUrl(String url) {
		if (!Utility.stringIsEmpty(url)) {
			// Clearing Referrer and resetting the web client makes isClickedFromUser false until
			// the page itself navigates.
			if (mJsObj != null) {
				mJsObj.Referrer = null;
				mJsObj.HtmlLength = 0;
			}
			if (mWebClient != null)
				mWebClient.reset();
			mWebUrl = url;
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.loadUrl(mWebUrl);
			}
		}
	}

	public void dismissPopView()
	{
		if(mMRActionView != null)
		{
			mMRActionView.dismiss();
			mMRActionView = null;
		}
	}

	/**
	 * Wires the bottom toolbar and sets its starting enabled state from the current intro; without
	 * an intro only play and download get listeners.
	 */
	private void attachEventLisntener() {
		LinearLayout episodeButton = (LinearLayout)findViewById(R.id.WebViewEpisode);
		ImageButton playButton = (ImageButton)findViewById(R.id.WebViewPlayBtn);
		ImageButton downloadButton = (ImageButton)findViewById(R.id.WebViewdownloadBtn);
		LinearLayout preEpisode = (LinearLayout)findViewById(R.id.WebViewPre);
		LinearLayout nextEpisode = (LinearLayout)findViewById(R.id.WebViewNext);
		LinearLayout cacheEpisode = (LinearLayout)findViewById(R.id.WebViewCache);
		WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		// A single-item intro disables the episode, previous and next controls and greys their
		// labels.
		if(intro != null){
			if(intro.isSingle()){
				episodeButton.setEnabled(false);
				preEpisode.setEnabled(false);
				nextEpisode.setEnabled(false);
				ImageView preImg = (ImageView)findViewById(R.id.preImg);
				preImg.setEnabled(false);
				TextView preText = (TextView)findViewById(R.id.preText);
				preText.setTextColor(getResources().getColor(R.color.color_brower_disable));
				ImageView epispdeImg = (ImageView)findViewById(R.id.epispdeImg);
				epispdeImg.setEnabled(false);
				TextView epispdeText = (TextView)findViewById(R.id.epispdeText);
				epispdeText.setTextColor(getResources().getColor(R.color.color_brower_disable));
				ImageView nextImg = (ImageView)findViewById(R.id.nextImg);
				nextImg.setEnabled(false);
				TextView nextText = (TextView)findViewById(R.id.nextText);
				nextText.setTextColor(getResources().getColor(R.color.color_brower_disable));
			}
			else{
				// Otherwise only one end is greyed: previous at the first item, else next at the
				// last item.
				int ItemId = WebVideoContext.shareInstance.getCurrentWebVideoItemId();
				if(intro.isFist(ItemId)){
					preEpisode.setEnabled(false);
					ImageView preImg = (ImageView)findViewById(R.id.preImg);
					preImg.setEnabled(false);
					TextView preText = (TextView)findViewById(R.id.preText);
					preText.setTextColor(getResources().getColor(R.color.color_brower_disable));
				}
				else if(intro.isLast(ItemId)){
					nextEpisode.setEnabled(false);
					ImageView nextImg = (ImageView)findViewById(R.id.nextImg);
					nextImg.setEnabled(false);
					TextView nextText = (TextView)findViewById(R.id.nextText);
					nextText.setTextColor(getResources().getColor(R.color.color_brower_disable));
				}
			}	
			// The cache button is disabled when this web video has no download records.
			ArrayList<Downloading> downloadings = Downloading.getDownloadingByWebVideoId(WebVideoContext.shareInstance.getCurrentWebVideoId());
			if(downloadings == null || downloadings.size() == 0)
			{
				cacheEpisode.setEnabled(false);
				ImageView cacheImg = (ImageView)findViewById(R.id.cacheImg);
				cacheImg.setEnabled(false);
				TextView cacheText = (TextView)findViewById(R.id.cacheText);
				cacheText.setTextColor(getResources().getColor(R.color.color_brower_disable));
			}
			// Each button gets its own listener instance; the shared onClick switches on the view
			// id.
			episodeButton.setOnClickListener(new WebVideoInfoBrowerClickListener());
			preEpisode.setOnClickListener(new WebVideoInfoBrowerClickListener());
			nextEpisode.setOnClickListener(new WebVideoInfoBrowerClickListener());
			cacheEpisode.setOnClickListener(new WebVideoInfoBrowerClickListener());
		}
		playButton.setOnClickListener(new WebVideoInfoBrowerClickListener());
		downloadButton.setOnClickListener(new WebVideoInfoBrowerClickListener());
	}

	/**
	 * Passing true disables the toolbar item and greys its label; false enables it and paints the
	 * label black.
	 */
	private void changeBottomToolbarButtonStatue(int barId, int TextId, int ImgId, boolean disable)
	{
		LinearLayout layout = (LinearLayout)findViewById(barId);
		layout.setEnabled(!disable);
		ImageView ivButton = (ImageView)findViewById(ImgId);
		ivButton.setEnabled(!disable);
		TextView text = (TextView)findViewById(TextId);
		text.setTextColor(disable ? getResources().getColor(R.color.color_brower_disable) : Color.BLACK);
	}

	/**
	 * Refreshes the play and download buttons from the flags, mVideoSrc and any matching download
	 * record.
	 */
	protected void showDownloadBtn() {
		ImageButton playButton = (ImageButton)findViewById(R.id.WebViewPlayBtn);
		ImageButton downloadButton = (ImageButton)findViewById(R.id.WebViewdownloadBtn);
		Downloading downloading = getDownloading();
		// A matching record hides the download button entirely, so one page is never queued twice
		// from here.
		if (downloading == null) {
			downloadButton.setVisibility(View.VISIBLE);
			if (mIsFindVideo && mIsFindTitle && !Utility.stringIsEmpty(mVideoSrc))
				downloadButton.setEnabled(true);
			else 
				downloadButton.setEnabled(false);
		} else downloadButton.setVisibility(View.GONE);
		// A usable stream also closes the progress bar after 100 ms.
		if (mIsFindVideo && mIsFindTitle && !Utility.stringIsEmpty(mVideoSrc)) {
			playButton.setEnabled(true);
			if( MessageListener != null )
				MessageListener.sendEmptyMessageDelayed(81, 100);
		} else {
			playButton.setEnabled(false);
		}
	}

	/**
	 * Finds the download record for the page: by referrer and then stream URL for user-clicked
	 * pages not in the intro, otherwise by web video id, collection, episode and site.
	 */
	private Downloading getDownloading() {
		Downloading downloading = null, downloading1 = null;
		// For a user-clicked page that matches an intro item, the episode comes from that item's
		// episodeTime instead of the context.
		if (isClickedFromUser()) {
			WebVideoItem findVideo = null;
			WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
			if (intro != null) {
				findVideo = intro.findWebVideoItemInDetailScrollViewVideo(mWebUrl);
			}
			if (findVideo == null) {
				downloading = Downloading.getDownloadingByReferrer(mWebUrl);
				if (downloading == null) {
					downloading1 = Downloading.getDownloadingByUrl(mVideoSrc);
				}
			} else {
				downloading = Downloading.getDownloadingByWebVideoId(WebVideoContext.shareInstance.getCurrentWebVideoId(), 
						WebVideoContext.shareInstance.getCurrentCollectionId(), 
						findVideo.episodeTime, WebVideoContext.shareInstance.getCurrentSiteId());
			}
		} else {
			downloading = Downloading.getDownloadingByWebVideoId(WebVideoContext.shareInstance.getCurrentWebVideoId(), 
					WebVideoContext.shareInstance.getCurrentCollectionId(), 
					WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode(), WebVideoContext.shareInstance.getCurrentSiteId());
		}
		// The stream-URL match is used only when no referrer or id match exists.
		return downloading != null ? downloading : downloading1;
	}

	/**
	 * True unless the page was reached by a user click and is not one of the intro's items; a user
	 * click with no intro also gives false.
	 */
	private boolean isSelfVideoItem() {
		boolean isSelf = true;
		if (isClickedFromUser()) {
			WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
			if (intro != null) {
				WebVideoItem video = intro.findWebVideoItemInDetailScrollViewVideo(mWebUrl);
				isSelf = video != null;
			} else isSelf = false;
		}
		return isSelf;
	}

	/**
	 * Lets other classes post a bare message code, such as 104 or 105, to the handler.
	 */
	public void SendMessage(int what)
	{
		if( MessageListener != null )
		{
			Message msg = Message.obtain();
			msg.what = what;
			MessageListener.sendMessage(msg);
		}
	}

	/**
	 * Maps code 104 to the storage-missing toast and 105 to the low-space toast; any other code
	 * does nothing.
	 */
	private void showSDcardInfo(int index) {
		switch(index){
		case 104:
			Toast.makeText(this, getString(R.string.check_sdcard_exist), Toast.LENGTH_LONG).show();	
			break;
		case 105:
			Toast.makeText(this, getString(R.string.check_usb_space), Toast.LENGTH_LONG).show();		
			break;
		}
	}

	/**
	 * Returns the download popup, or null after it is closed.
	 */
	public com.belnovio.android.view.MRActionView getDownloadPop() {
		return mPopView;
	}

	/**
	 * The search text is loaded as a URL directly; an empty keyword is ignored.
	 */
	@Override
	public void search(String keyword) {
		if (!Utility.stringIsEmpty(keyword))
			setUrl(keyword);
	}

	@Override
	public void onSearch() {
		mIsSearching = true;
	}

	/**
	 * Leaving search restores the address bar to the current page URL.
	 */
	@Override
	public void offSearch() {
		if (mSearchBar != null) {
			mIsSearching = false;
			if (!Utility.stringIsEmpty(mWebUrl)) 
				mSearchBar.setText(mWebUrl);
		}
	}

	/**
	 * Fills one download row; when msg carries a progress map the new value is stored on the
	 * record and persisted, with a missing progress taken as 0.
	 */
	public void setDownloading(Downloading downloading, Message msg, View view) {
		TextView download_title = (TextView)view.findViewById(R.id.download_dialog_ame);
		TextView download_url = (TextView)view.findViewById(R.id.download_dialog_url);
		ProgressBar download_progressbar = (ProgressBar)view.findViewById(R.id.download_dialog_progress);
		TextView download_state = (TextView)view.findViewById(R.id.download_state);

		download_title.setText(downloading.name);
		if(msg != null){
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
			downloading.progress =  (map.get("progress") != null) ? ((Integer)map.get("progress")).intValue() : 0;
			Downloading.update(downloading);
		}
		// A running download shows a progress bar in place of its URL.
		if ( downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
			download_url.setVisibility(View.GONE);
			download_progressbar.setVisibility(View.VISIBLE);
			download_progressbar.setProgress(downloading.progress);
		} else {
			download_url.setVisibility(View.VISIBLE);
			download_progressbar.setVisibility(View.GONE);
			download_url.setText(downloading.url);
		}
		// Statuses without their own text show the percentage, so progress 42 shows "42%".
		if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED)
			download_state.setText(R.string.download_finish);
		else if(downloading.status == Downloading.DOWNLOADSTATUS.FAILED)
			download_state.setText(R.string.download_fail);
		else if(downloading.status == Downloading.DOWNLOADSTATUS.PENDING)
			download_state.setText(R.string.download_pending);
		else if(downloading.status == Downloading.DOWNLOADSTATUS.STOPPED)
			download_state.setText(R.string.download_stopped);
		else download_state.setText(String.format("%d%%", downloading.progress));
	}

	/**
	 * Offers the download-place choices; OK with option 0 downloads locally, and any other option
	 * queues to the remote target and resets the choice to 0.
	 */
	public void showDeleteOneDialog()
	{
		Dialog dialog = new MyDialog(WebVideoInfoBrowerActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.download_place_title)
		.setSingleChoiceItems(downloadplace, intDownload, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only records the selection; nothing is queued until OK is pressed.
				intDownload = which;                                }
		})
		.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(intDownload == 0) { 
					moliDownloadOnClickView(v);
				} else { 
					Utility.LogD("Download", "toXiaomi");
					miHeziDownloadOnClickView(v); 
					intDownload = 0; 
				}
			}
		})
		.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).create(null);
		dialog.show();
	}

	/**
	 * Asks before a local download when a remote box is registered but not connected.
	 */
	public void showConfirmDialog()
	{
		Dialog dialog = new MyDialog(WebVideoInfoBrowerActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.download_to_local_title)
		.setMessage(R.string.confirm_download_local_msg)
		.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				moliDownloadOnClickView(v);
			}
		})
		.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).create(null);
		dialog.show();
	}

	/**
	 * Queues mVideoSrc for local download and hides the download button and the pressed view.
	 */
	public void moliDownloadOnClickView(View v)
	{
		int webVideoId = 0;
		WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		// A user-clicked page outside the intro is queued as a standalone download with web video
		// id -999 and zero collection and episode.
		if (isClickedFromUser() && intro != null) {
			WebVideoItem findVideo = intro.findWebVideoItemInDetailScrollViewVideo(mWebUrl);
			if (findVideo == null) {
				DownloadHelper.getInstance().queue(mVideoSrc, mTitle, mWebUrl, -999, 0, 0);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
				return;
			}
		}
		WebVideo currentVideo = WebVideoContext.shareInstance.getCurrentWebVideo();
		if (currentVideo != null) {
			webVideoId = currentVideo.id;
		}
		// The web video is stored in the database first if it is missing, so the download can be
		// tied to it.
		if (WebVideo.getWebVideoById(webVideoId) == null && currentVideo != null)
			WebVideo.insert(currentVideo);
		// If OpenApiHelper maps the stream to another URL, that URL replaces mVideoSrc for this
		// and later uses.
		String downloadOpenVideoUrl = OpenApiHelper.parserVideoUrl(mVideoSrc);
		if (!Utility.stringIsEmpty(downloadOpenVideoUrl))
			mVideoSrc = downloadOpenVideoUrl;
		// The default episode title is preferred; mTitle is used only when _defaultTitle is empty.
		DownloadHelper.getInstance().queue(mVideoSrc, Utility.stringIsEmpty(_defaultTitle)?mTitle:_defaultTitle, mWebUrl, webVideoId, WebVideoContext.shareInstance.getCurrentCollectionId(), WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode());
		ImageButton downloadButton = (ImageButton)findViewById(R.id.WebViewdownloadBtn);
		downloadButton.setVisibility(View.GONE);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		// A queued download means the cache popup has something to show, so its button is enabled.
		changeBottomToolbarButtonStatue(R.id.WebViewCache, R.id.cacheText, R.id.cacheImg, false);
	}

	/**
	 * Same flow as moliDownloadOnClickView but queues to the remote target with the extra
	 * arguments 1 and macAdresseString, and always uses mTitle.
	 */
	public void miHeziDownloadOnClickView(View v)         //down to xiaomiTV local server
	{
		WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
		if (isClickedFromUser() && intro != null) {
			WebVideoItem findVideo = intro.findWebVideoItemInDetailScrollViewVideo(mWebUrl);
			if (findVideo == null) {
				DownloadHelper.getInstance().queue(mVideoSrc, mTitle, mWebUrl, -999, 0, 0, 1, macAdresseString);
				v.setVisibility(View.GONE);
				return;
			}
		}
		int webVideoId = WebVideoContext.shareInstance.getCurrentWebVideoId();
		if (WebVideo.getWebVideoById(webVideoId) == null && WebVideoContext.shareInstance.getCurrentWebVideo() != null)
			WebVideo.insert(WebVideoContext.shareInstance.getCurrentWebVideo());
		String downloadOpenVideoUrl = OpenApiHelper.parserVideoUrl(mVideoSrc);
		if (!Utility.stringIsEmpty(downloadOpenVideoUrl))
			mVideoSrc = downloadOpenVideoUrl;
		DownloadHelper.getInstance().queue(mVideoSrc, mTitle, mWebUrl, webVideoId, WebVideoContext.shareInstance.getCurrentCollectionId(), WebVideoContext.shareInstance.getCurrentWebVideoItemEpisode(), 1, macAdresseString);
		ImageButton downloadButton = (ImageButton)findViewById(R.id.WebViewdownloadBtn);
		downloadButton.setVisibility(View.GONE);
		v.setVisibility(View.GONE);
		changeBottomToolbarButtonStatue(R.id.WebViewCache, R.id.cacheText, R.id.cacheImg, false);
	}

	/**
	 * Builds the download popup, fills it through refreshDownloadList and replaces any popup
	 * already showing.
	 */
	@SuppressWarnings("deprecation")
	public void showDownloadPop() {	
		LayoutInflater myInflater = LayoutInflater.from(this);
		View contentView = (View)myInflater.inflate(R.layout.download_dialog_pop, null);
		Button dialogClose = (Button)contentView.findViewById(R.id.dialog_close);
		Button downloadCurrent = (Button)contentView.findViewById(R.id.download_current);
		// The download-current button is hidden, though it keeps the shared listener.
		downloadCurrent.setVisibility(View.GONE);
		mDownloadListView = (DownloadListView)contentView.findViewById(R.id.dialog_listview);
		Button dialogEdit = (Button)contentView.findViewById(R.id.dialog_edit);

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_close:
					if (mPopView != null && mPopView.isShowing()) {
						mPopView.dismiss();
						mPopView = null;
					}
					break;
				case R.id.dialog_edit:
					// Edit toggles selection mode on the list and hides the bottom bar while
					// editing.
					boolean editing = !dialogEdit.isSelected();
					dialogEdit.setSelected(editing);
					dialogEdit.setText(editing ? getString(R.string.bk_finish) : getString(R.string.bk_edit));
					mDownloadListView.setEditing(editing);
					((ViewGroup)mDownloadListView.getParent()).findViewById(R.id.DownloadPopBottomBar).setVisibility(editing ? View.GONE : View.VISIBLE);
					break;
				}
			}
		};

		dialogClose.setOnClickListener(clickListener);
		downloadCurrent.setOnClickListener(clickListener);
		dialogEdit.setOnClickListener(clickListener);
		// Runs before mPopView is assigned, but the list arrives as a queued handler message that
		// runs after this method returns, so the handler sees the new popup.
		refreshDownloadList();
		// An older popup is dismissed before its reference is overwritten.
		if (mPopView != null && mPopView.isShowing()) {
			mPopView.dismiss();
		}
		this.mPopView = new MRActionView(this, contentView);
		this.mPopView.show();
	}

	/**
	 * Loads this web video's download records and posts them to the popup and toolbar through the
	 * handler.
	 */
	public void refreshDownloadList()
	{
		ArrayList<Downloading> downloadings = Downloading.getDownloadingByWebVideoId(WebVideoContext.shareInstance.getCurrentWebVideoId());
		ArrayList<Downloading> filtered = new ArrayList<Downloading>() ;	
		if(downloadings != null)
		{
			for(Downloading d:downloadings )
			{
				if(d.status == Downloading.DOWNLOADSTATUS.DOWNLOADED)
					filtered.add(d);
				else
					filtered.add(d);
			}
		}
		if( MessageListener != null)
		{
			// Computed from the raw query, so a null or empty result disables the cache button.
			final boolean empty = downloadings == null || downloadings.size() == 0;
			MessageListener.post(new Runnable() {
				@Override
				public void run() {
					if (empty)
						changeBottomToolbarButtonStatue(R.id.WebViewCache, R.id.cacheText, R.id.cacheImg, true);
					showDownloadBtn();
				}});
			// The list is delivered as MESSAGE_SHOWDOWNLOADINGS after the runnable posted above.
			Message msg = MessageListener.obtainMessage();
			msg.what = MESSAGE_SHOWDOWNLOADINGS;
			msg.obj = filtered;
			MessageListener.sendMessage(msg);
		}
	}

	/**
	 * Single-result callback; results are handled in parseSuccess2.
	 */
	@Override
	public void parseSuccess(IParseSource source, IParseResult result, boolean isCache) {
	}

	/**
	 * Picks one stream from the results by definition and routes it to the handler tagged by which
	 * URL it belongs to.
	 */
	@Override
	public void parseSuccess2(IParseSource source, List<IParseResult> resultList, boolean isCache) {
		String videoUrl = null;
		if (resultList != null && resultList.size() > 0) {
			IParseResult ret = null;
			// The preferred definition ordinal from settings; an exact match stops the search at
			// once.
			int definition = Setting.getPlayDefinition();
			// Each pass that finds no exact match keeps the first result, moves to a lower ordinal
			// closer to the preference, or moves down from above it. With preference 2 and
			// ordinals 4, 1, 3: 4 is taken, 1 replaces it (4 is above 2), and 3 does not replace
			// 1, so 1 is chosen.
			for (IParseResult pr : resultList) {
				if(pr.getDefine().ordinal() == definition) {
					ret = pr;
					break;
				}
				if (ret == null)
					ret = pr;
				else if ((pr.getDefine().ordinal() < definition && pr.getDefine().ordinal() > ret.getDefine().ordinal()) ||
						(ret.getDefine().ordinal() > definition && pr.getDefine().ordinal() < ret.getDefine().ordinal())) {
					ret = pr;
				}
			}
			Utility.LogD("VideoUrlParser", "url = " + ret.getVideoUrl());
			videoUrl = ret.getVideoUrl();
		}
		// The original-URL check comes first, so when the page URL equals the original URL the
		// result counts as the original one (arg1 2); a source matching neither URL is dropped.
		if (source!= null && source.equals(_originalUrl)) {
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = 101;
				msg.obj = videoUrl;
				msg.arg1 = 2;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		} else if (source!= null && source.equals(mWebUrl)) {
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = 101;
				msg.obj = videoUrl;
				msg.arg1 = 1;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		}
	}

	/**
	 * A failure is delivered as a null stream with the same arg1 tagging, so the completion flags
	 * still advance and lower-priority sources can be used.
	 */
	@Override
	public void parseFailed(IParseSource source, ParserException exception) {
		if (source!= null && source.equals(_originalUrl)) {
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = 101;
				msg.obj = null;
				msg.arg1 = 2;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		} else if (source!= null && source.equals(mWebUrl)) {
			String videoUrl = null;
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = 101;
				msg.obj = videoUrl;
				msg.arg1 = 1;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		}
	}

	/**
	 * True only after the web client has handled a URL-loading callback and the bridge recorded a
	 * non-empty referrer; setUrl resets both.
	 */
	public boolean isClickedFromUser()
	{
		boolean isClickFromUser = false;
		// All four conditions are needed; a null client or bridge after onDestroy gives false.
		if (mWebClient != null && mWebClient.getIsUrlLoadingExecuted() && mJsObj != null && !Utility.stringIsEmpty(mJsObj.Referrer)) {
				isClickFromUser = true;
		}
		return isClickFromUser;
	}

	/**
	 * One click handler for the toolbar; every click first closes the episode picker.
	 */
	class WebVideoInfoBrowerClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			dismissPopView();
			switch(v.getId())
			{
			// Play acts only when a stream exists and a player activity instance is alive and not
			// finishing; the request is sent through ObserverManager.
			case R.id.WebViewPlayBtn:
				if(!Utility.stringIsEmpty(mVideoSrc))
				{
					// OpenApiHelper's mapping, when non-empty, replaces mVideoSrc before any
					// lookup.
					String openVideoUrl = OpenApiHelper.parserVideoUrl(mVideoSrc);
					if (openVideoUrl != null && openVideoUrl.length() > 0)
						mVideoSrc = openVideoUrl;
					MReliPlayerActivity mReliPlayerinstance = MReliPlayerActivity.getCurrentInstance();
					// Without a running player instance the click does nothing.
					if (mReliPlayerinstance != null && !mReliPlayerinstance.isFinishing()) {
						Downloading downloading = getDownloading();
						if (downloading != null && downloading.canPlay()) {
							// A playable record plays from local storage only if its m3u8 file
							// exists; otherwise this click plays nothing.
							if(new File(Downloading.getM3u8FilePath(downloading.id)).exists())
							{
								PlayItem item = new PlayItem(downloading);
								ObserverManager.getInstance().notify("notify_playactivity_begin",null,item);
							}
						} else {
							// With no id or referrer match, a record for the same stream URL is
							// tried before streaming.
							if (downloading == null) {
								downloading = Downloading.getDownloadingByUrl(mVideoSrc);
							}
							if (downloading != null && downloading.canPlay()) {
								PlayItem item = new PlayItem(downloading);
								ObserverManager.getInstance().notify("notify_playactivity_begin",null,item);
							} else {
								// Below API 14 decode index 1 is used in place of the setting.
								int decode = Build.VERSION.SDK_INT >= 14?Setting.getPlayDecodeIndex():1;
								PlayItem item = null;
								// User-clicked pages, or a missing default title, use the page
								// title; episode loads use _defaultTitle.
								item = new PlayItem(mVideoSrc, isClickedFromUser() || Utility.stringIsEmpty(_defaultTitle) ? mTitle : _defaultTitle, 0, decode);
								item.pageUrl = mWebUrl;
								item.playItemType = PlayItem.PlayItemType.Http;
								item.playItemSubType = PlayItem.PlayItemSubType.Browser;
								item.parserDuration = String.valueOf(_parserDuration);
								ObserverManager.getInstance().notify("notify_playactivity_begin",null,item);
							}
						}
					}
				}
				break;
			case R.id.WebViewdownloadBtn:
				// A wrong decoder library shows a warning and blocks the download.
				if (LibraryManager.isUsingWrongLib())
				{
					LibraryManager.showDecoderWarning();
					break;
				}
				if(!Utility.stringIsEmpty(mVideoSrc))
				{
					// The first row of the MacAdresse table, if any, holds the remote box's
					// address.
					DBHelper database = DBHelper.getInstance("main.db");
					if (database != null)
					{
						String sql = String.format("select * from MacAdresse");
						ArrayList<HashMap<String, Object>> result = database.query(sql);
						database.close();
						// A found address is kept in macAdresseString for the remote queue call,
						// and it stays set if later reads return no rows.
						if(result.size() > 0)	
						{
							Map<String, Object> result1 = result.get(0);
							macAdresseString = (String)result1.get("adresse");
						}
						// Route: with the MRUtility device check true, a connected box and an
						// address, show the place chooser; with the check true and an address but
						// no box connection, ask for confirmation; in every other case download
						// locally at once.
						boolean isBoxOnline = upnpHelper.getInstance().isRemoteBoxConnected();
						if (MRUtility.isXIAOMI() && isBoxOnline)
                        {
                            if(result.size() > 0 && macAdresseString != null) //has remote box
                            {
                                showDeleteOneDialog();
                            }
                            else
                            {
                                moliDownloadOnClickView(v);
                            }
                        }
                        else
						{
                            if (MRUtility.isXIAOMI())
                            {
                                if (result.size() > 0 && macAdresseString != null) //has remote box
                                {
                                    showConfirmDialog();
                                } else {
                                    moliDownloadOnClickView(v);
                                }
                            }else {
                                moliDownloadOnClickView(v);
                            }
						}
					}
				}
				break;
			// Previous loads the item before the current one without the automatic button pass,
			// then greys previous if the new item is first and re-enables next.
			case R.id.WebViewPre:
			{
				WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
				if(intro != null){
					WebVideoItem preItem = intro.getPreWebVideoItem(WebVideoContext.shareInstance.getCurrentWebVideoItemId());
					if(preItem != null){
						// Passing false skips loadUrl's button pass; the two steps below adjust
						// the buttons here.
						loadUrl(preItem.episodeTime, preItem.pageUrl, preItem.id, false);
						if(intro.isFist(preItem.id)){
							changeBottomToolbarButtonStatue(R.id.WebViewPre, R.id.preText, R.id.preImg, true);
						}
						LinearLayout nextEpisode = (LinearLayout)findViewById(R.id.WebViewNext);
						if(!nextEpisode.isEnabled())
							changeBottomToolbarButtonStatue(R.id.WebViewNext, R.id.nextText, R.id.nextImg, false);
					}
				}
				break;
			}
			// Mirrors the previous case: loads the following item, greys next at the last item and
			// re-enables previous.
			case R.id.WebViewNext:
			{
				WebVideoIntro intro = WebVideoContext.shareInstance.getCurrentWebVideoInfo();
				if(intro != null){
					WebVideoItem nextItem = intro.getNextVideoItem(WebVideoContext.shareInstance.getCurrentWebVideoItemId());
					if(nextItem != null){
						loadUrl(nextItem.episodeTime, nextItem.pageUrl, nextItem.id, false);
						if(intro.isLast(nextItem.id)){
							changeBottomToolbarButtonStatue(R.id.WebViewNext, R.id.nextText, R.id.nextImg, true);
						}
						LinearLayout preEpisode = (LinearLayout)findViewById(R.id.WebViewPre);
						if(!preEpisode.isEnabled())
							changeBottomToolbarButtonStatue(R.id.WebViewPre, R.id.preText, R.id.preImg, false);
					}
				}
				break;
			}
			// The episode picker opens only while a WebVideoInfoActivity instance exists.
			case R.id.WebViewEpisode:
			{
				WebVideoInfoActivity webVideoInfoinstance = WebVideoInfoActivity.getInstance();
				if(webVideoInfoinstance != null){
					WebVideoInfoEpisodeView episodeView = new WebVideoInfoEpisodeView(WebVideoInfoBrowerActivity.this);
					mMRActionView = new MRActionView(WebVideoInfoBrowerActivity.this, episodeView);
					mMRActionView.show();				
				}
				break;
			}
			// Opens the download list popup for this web video.
			case R.id.WebViewCache:
			 	showDownloadPop();
				break;
			}
		}
	}
}
