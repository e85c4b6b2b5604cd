/*
 * Loads web pages in an in-app WebView and tracks, for each page, whether a title and a playable
 * video address have been found, offering play, download and bookmark actions once they have. When
 * onPageStarted runs, the activity clears its page state, shows a progress bar through
 * MessageListener and asks the parser plugin to resolve the page URL. Titles and video addresses
 * arrive through getTitle, getVideoSrc, parseSuccess2 and parseFailed, which all post delayed
 * messages to MessageListener; its handler decides when the play and download buttons appear. The
 * download and bookmark popups share the single _popView slot, and download progress comes back
 * through the same handler. Parse timing is reported to analytics either by the parser result or
 * by a five-second timer started at page finish, with mlockobj guarding the fields both paths
 * touch because the timer runs on its own thread.
 */
package com.belnovio.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.BookmarkContainer;
import com.belnovio.android.common.BrowserLocaljsObject;
import com.belnovio.android.common.BrowserWebClient;
import com.belnovio.android.CallbackObject;
import com.belnovio.android.LibraryManager;
import com.belnovio.android.OpenApiHelper;
import com.belnovio.android.fragment.MRBaseFragment;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IVideoParserCallback;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.BookmarkEditView;
import com.belnovio.android.view.BookmarkView;
import com.belnovio.android.view.DownloadListView;
import com.belnovio.android.view.MRActionView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.SearchBar;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.UrlParseSource;
import com.belnovio.util.DBHelper;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as delegate for the web client, the search bar, the JavaScript bridge object and the
 * parser plugin. Each callback either updates fields directly or posts a message to
 * MessageListener, so view changes happen on the handler's thread.
 */
public class BrowserActivity extends MRBaseActivity
		implements BrowserWebClient.BrowserWebClientDelegate,
		SearchBar.SearchBarDelegate,
		BrowserLocaljsObject.BrowserLocaljsObjectDelegate,
		IVideoParserCallback {
	
    /**
     * Message codes handled by MessageListener; an EVENT_GET_VIDEOSRC message carries arg1 set to
     * 1 when it comes from the parser plugin rather than from getVideoSrc.
     */
    public static final int EVENT_GET_TITLE = 100;
    public static final int EVENT_GET_VIDEOSRC = 101;

    /**
     * Both helpers are created in onCreate with this activity as their delegate, before the
     * WebView is configured to use them.
     */
    BrowserLocaljsObject jsObj = null;
    BrowserWebClient webClient = null;
    public WebView webView = null;
    /**
     * Address of the current page. It is set by setUrl and again in onPageStarted, and is compared
     * against parser sources, bookmarks, history entries and the home URL.
     */
    public String WebUrl;
    /**
     * isFindTitle and isFindVideo must both be true, with a non-empty _videoSrc and a non-home
     * page, before canPlay or isDownloaded treat the page as having a video; onPageStarted clears
     * both.
     */
    protected boolean isFindTitle = false;
    protected boolean isFindVideo = false;
    public static CallbackObject callbackObject = null;
    
    public SearchBar _searchBar;
    public DownloadListView _downloadListView;
    public MRActionView _popView;
    /**
     * Video address for the current page, taken from getVideoSrc or replaced by the parser result;
     * the play and download click handlers may rewrite it through OpenApiHelper.parserVideoUrl.
     */
    private String _videoSrc;
    public String _title;   
    ImageButton _downloadButton;
    ImageButton _playButton;
    
    /**
     * Read from the launching intent's "videoid" extra; it stays -1 without extras, and
     * Bundle.getInt yields 0 if extras exist but lack the key. It is only passed to analytics.
     */
    private int _video_id = -1;
    /**
     * _startTime is set when a different page starts and reset to 0 once a duration is reported,
     * so a duration is reported at most once per start; _parserDuration is -1 while that timing is
     * still open.
     */
    private long _startTime = 0;
    private long _parserDuration = 0;
    /**
     * The pending five-second timer from onPageFinished. It and the timing fields are read and
     * written under mlockobj, because the timer task runs on the Timer's own thread.
     */
    private Timer _finishedTimer = null;
    private final Object mlockobj = new Object();
    
    /**
     * Address string read from the first row of the MacAdresse table on each download click and
     * passed to DownloadHelper.queueMI.
     */
    private String macAdresseString = null;
    private static String[] downloadplace;
    /**
     * Index chosen in the download-place dialog; 0 queues an ordinary download, and it is reset to
     * 0 only after the other branch is used.
     */
    private int intDownload = 0;
    
    /**
     * Set in onCreate and cleared in onDestroy; the popup builders return early when it is null,
     * and get_instance exposes it to other classes.
     */
    private static BrowserActivity _instance = null;
     
    /**
     * Goes false when startParse begins and true when a parser result or failure arrives. While it
     * is false, addresses reported by the page are stored but never enable the play or download
     * buttons.
     */
    private boolean _isParserCompleted = false;
    private String _videoSrcFromParser = null;
    
    /**
     * Lower-cased URLs of pages whose title was received; webGoBack uses it to skip back-history
     * entries that never reported a title.
     */
    private ArrayList<String> _historyUrls = new ArrayList<String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any view exists; showBookmarkPop and showDownloadPop check it before
        // inflating.
        _instance = this;
        setContentView(R.layout.browser_activity);
        initTopBar();

        // Labels for the single-choice list in showDeleteOneDialog; their order matches
        // intDownload, where index 0 means an ordinary download.
        downloadplace = (String[]) this.getResources().getStringArray(R.array.download_place);
        webClient = new BrowserWebClient(this);
        jsObj = new BrowserLocaljsObject(this);
        
        _downloadButton = (ImageButton)findViewById(R.id.downloadBtn);
        _playButton = (ImageButton)findViewById(R.id.WebViewPlayBtn);
        
        _searchBar = (SearchBar)findViewById(R.id.SearchBar);
        _searchBar.setGoText(getString(R.string.searchbar_go));
        _searchBar.setGoTextColor(getResources().getColor(R.color.gobutton_text));
        _searchBar.setGoTextBackground(getResources().getColor(R.color.color_black_alpha));
        _searchBar.setHintText(getString(R.string.search_tip_web));
     // Open given url.
        //关联对应视频         
        String url = null;
     
        Bundle bundle = getIntent().getExtras();
        // Without extras, url stays null and _video_id stays -1, so the home URL is loaded below.
        if(bundle != null) {
        	url = bundle.getString("url");
        	_video_id = bundle.getInt("videoid");
   	
        }
        if (Utility.stringIsEmpty(url)){
        	url = Setting.getHomeUrl();
        }

     // Open new webpage.        
        webView = (WebView)findViewById(R.id.moliwebview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 a page could reach any public method of the bridge through reflection.
        if (Build.VERSION.SDK_INT >= 17)
            webView.addJavascriptInterface(jsObj, "local_obj");
        webView.setWebViewClient(webClient);
        webView.getSettings().setUserAgentString(getResources().getString(R.string.userAgent));
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Requests focus for the WebView on each press or release when it lacks focus. Returning
        // false leaves the event for the WebView's own touch handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
        // Loading the start URL before initButtons sets WebUrl, so the home and bookmark checks in
        // initButtons already see the page being opened.
        setUrl(url);        
        
        initButtons();
        attachEventLisntener();   
        
    }
    
    /**
     * Hides the search bar's soft keyboard before the activity closes, whether closing comes from
     * the top bar, the tag 7 button or elsewhere.
     */
    public void finish() {
    	if (_searchBar != null) {
    		_searchBar.hideInputKey();
    	}
    	super.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Installs the custom action bar view: the left button closes the activity, and the right
     * button stops any load in progress and reloads the page.
     */
    public void initTopBar() {
    	MRTopBar topbarView = MRTopBar.createMRTopBar(this, R.layout.topbarview_browser);
		this.getSupportActionBar().setCustomView(topbarView);
		topbarView.setLeftButtonOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		topbarView.setRightButtonOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webView.stopLoading();
				webView.reload();
			}
		});
	}
  
    /**
     * Empty input is ignored. Otherwise any load in progress is stopped, and WebUrl is updated at
     * once rather than waiting for onPageStarted to set it again.
     */
    public void setUrl(String url) 
    {
    	if (!Utility.stringIsEmpty(url)) {
	    	webView.stopLoading();
	    	WebUrl = url;
	    	webView.loadUrl(WebUrl); 
    	}
    }
    
    @Override
	public void onDestroy() {
		// Cleared first so the popup builders and get_instance callers see no live instance while
		// the WebView is being torn down.
		_instance = null;
		_historyUrls.clear();
		if(webView !=null){
			webView.setVisibility(View.GONE);
			webView.destroy();
		}

		super.onDestroy();
	}

	public static BrowserActivity get_instance(){	
		return _instance;
	}
    
    /**
     * Posts an empty message with the given code to MessageListener; for example, 104 or 105 ends
     * in showSDcardInfo.
     */
    public void SendMessage(int key)
	{
		Message msg=new Message();
		msg.what=key;
		MessageListener.sendMessage(msg);
	}
		
	/**
	 * Only codes 104 and 105 show a toast (storage card missing and USB space respectively); any
	 * other code does nothing.
	 */
	private void showSDcardInfo(int msgCode)
	{
		switch (msgCode) 
		{
			case 104:
				Toast.makeText(this, this.getString(R.string.check_sdcard_exist), Toast.LENGTH_LONG).show();
				break;
			case 105:
				Toast.makeText(this, this.getString(R.string.check_usb_space), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}
	
	public static final int MESSAGE_SHOWDOWNLOADINGS = 102;

	/**
	 * Recomputes the bottom bar from the WebView history, the home check, the download count and
	 * the bookmark table. It runs at creation and after every page finish.
	 */
	private void initButtons() {
		ImageButton webViewBack = (ImageButton)findViewById(R.id.WebViewBackBtn);
		ImageButton webViewForward = (ImageButton)findViewById(R.id.WebViewForwardBtn);
  		ImageButton downloadListButton = (ImageButton)findViewById(R.id.WebVideoDownloadListBtn);
    	if (webView.canGoBack()) {
    		webViewBack.setEnabled(true);
    	} else {
    		webViewBack.setEnabled(false);
    	}
    	if (webView.canGoForward()) {
			webViewForward.setEnabled(true);
    	} else {
    		webViewForward.setEnabled(false);
    	}
    	
    	ImageButton webViewHome = (ImageButton)findViewById(R.id.WebViewHomeBtn);
    	webViewHome.setEnabled(!isHome());
    	TextView txtDownloadCount = (TextView)findViewById(R.id.download_count);
    	// The same -999 query is used by refreshDownloadList and by the animation end, so the
    	// counter stays consistent; a null list counts as 0 and disables the list button.
    	ArrayList<Downloading> webVideo = Downloading.getDownloadingByWebVideoId(-999);
		int count = (webVideo == null ) ? 0 : webVideo.size();
    	downloadListButton.setEnabled(count > 0);
    	txtDownloadCount.setText(String.valueOf(count));
    	
    	ImageButton webViewBookmark = (ImageButton)findViewById(R.id.WebViewBookmarkBtn);
		Bookmark bookmark = null;
		if (!isHome())
			bookmark = Bookmark.getBookmarkByUrl(WebUrl,Bookmark.BOOKMARKTYPE.URL);
		// The home page is never looked up, so it never shows as bookmarked.
		if (bookmark != null) {
			webViewBookmark.setSelected(true);
		} else {
			webViewBookmark.setSelected(false);
		}
	}
    
    /**
     * The play button follows canPlay and the download button is shown only when isDownloaded is
     * false. An open download popup gets its download_current button enabled to match.
     */
    protected void showDownloadBtn() {
    	_playButton.setVisibility(canPlay() ? View.VISIBLE : View.GONE);
    	_downloadButton.setVisibility(!isDownloaded() ?  View.VISIBLE : View.GONE);
    	if (_popView != null && _popView.isShowing()) {
    		View downloadCurrentButtton = _popView.findViewById(R.id.download_current);
    		if (downloadCurrentButtton != null) {
    			downloadCurrentButtton.setEnabled(_downloadButton.getVisibility() == View.VISIBLE ? true : false);
    		}
    	}
    }
    
    /**
     * Returns true whenever the page has no usable video, which keeps the download button hidden.
     * Otherwise it looks up an entry by video address, then by page URL as referrer, and returns
     * false only when neither lookup finds one.
     */
    private boolean isDownloaded() {
    	if ( isFindVideo && isFindTitle && !Utility.stringIsEmpty(_videoSrc) && !isHome()) {
    		Downloading downloading = Downloading.getDownloadingByUrl(_videoSrc);
    		if (downloading == null) {
	    		downloading = Downloading.getDownloadingByReferrer(WebUrl);
	    		if (downloading == null) {
	    			return false;
	    		}
    		}
    	}
    	return true;
    }
    
    private boolean canPlay() {
    	if ( isFindVideo && isFindTitle && !Utility.stringIsEmpty(_videoSrc) && !isHome()) {
    		return true;
    	}
    	return false;
    }
    
    private void showDownloadAnimation() {
        View parent_s = (View)findViewById(R.id.WebVideoDownloadListBtn).getParent();
        final View view = findViewById(R.id.downloadBtnAnim);
        // An unmeasured view would give a zero divisor below, which in float division yields an
        // infinite or NaN offset, so the animation is skipped instead.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
        	return;
        }
        int offsetFromXs = view.getLeft();
        int offsetFromYs = ((View)view.getParent()).getHeight() - view.getTop();
        
        int widths = view.getWidth();
        int heights = view.getHeight();
        float xTos = 0, yTos = (float) 0;
        // RELATIVE_TO_SELF targets are multiples of the view's own size. For example, a view at
        // left 40 and top 400 in a 500-high parent, sized 20 by 20, with the list button's parent
        // at left 200 and height 60, gives xTos (200-40)/20 = 8 and yTos (100-60)/20 = 2.
        xTos = (float) (parent_s.getLeft() - offsetFromXs) / widths;
        yTos = (float) (offsetFromYs - parent_s.getHeight()) / heights;
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, xTos,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, yTos);
        translateAnimation.setDuration(1000);
        animationSet.addAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The flying icon is hidden again, and the counter and list button are refreshed
                // from the database so the newly queued download is counted.
                view.setVisibility(View.INVISIBLE);
    			ImageButton button = (ImageButton)findViewById(R.id.WebVideoDownloadListBtn);
    			TextView txtDownloadCount = (TextView)findViewById(R.id.download_count);
    			ArrayList<Downloading> webVideo = Downloading.getDownloadingByWebVideoId(-999);
    			int count = (webVideo == null ) ? 0 : webVideo.size();
    	    	button.setEnabled(count > 0);
    	    	txtDownloadCount.setText(String.valueOf(count));
            }
        });
        view.startAnimation(animationSet);
    }
    
      protected void showTitle() {
   	  if (_searchBar != null) {
   		  // The home page always shows an empty search bar instead of its title.
   		  _searchBar.setText(isHome() ? "" : _title);
   	  }
    }

    public void showNetworkInfo() {
    	MRUtility.showNetworkInfo();
    }

    // A moli://download link on the page: play or download it as a deep link would.
    public void handleMoliVideoUrl(String title, String videoUrl, String pageUrl) {
    	MRUtility.handleMediaUrl(0, pageUrl, videoUrl, title, null, this);
    }
        
    /**
     * Called at the start of each page load. It cancels the previous page's timer, restarts timing
     * for a new URL, shows the progress bar after 10 ms, clears the title and video state so
     * buttons hide, and then starts a new parse.
     */
    public void onPageStarted(String url) {
    	synchronized (mlockobj) {
    	if(_finishedTimer != null) {
    		_finishedTimer.cancel();
    		_finishedTimer.purge();
    		_finishedTimer = null;
    	}
    	
    	// Only a URL different from the one the WebView reports restarts timing. A reload of the
    	// same URL keeps the earlier _startTime, or 0 if that duration was already reported.
    	if (!url.equals(webView.getUrl())) {
    		Utility.LogD("WebView", "WebView page changed");
    		_startTime = System.currentTimeMillis();
    		_parserDuration = -1;
    	}
    	}
    		
    	MessageListener.sendEmptyMessageDelayed(80, 10);
    	isFindTitle = false;
    	isFindVideo = false;
    	WebUrl = url;
    	_title = null;
    	_videoSrc = null;
    	showTitle();
    	showDownloadBtn();
    	startParse();
    }
    
    /**
     * Refreshes the bottom bar, hides the progress bar after 100 ms and starts a daemon timer. If
     * no parser result has reported a duration within five seconds, the timer reports the elapsed
     * time itself.
     */
    public void onPageFinished(String url) {
    	initButtons();
        MessageListener.sendEmptyMessageDelayed(81, 100);
        synchronized (mlockobj) {
        if(_finishedTimer != null) {
    		_finishedTimer.cancel();
    		_finishedTimer.purge();
    		_finishedTimer = null;
    	}
    	
    	final Timer timer = new Timer(true);
    	_finishedTimer = timer;
		_finishedTimer.schedule(new TimerTask() {            				
			@Override
			public void run() {	
				synchronized (mlockobj) {
				// A later onPageStarted or onPageFinished may have replaced or cancelled this
				// timer. Comparing identity under the lock stops a stale task from reporting.
				if(_finishedTimer != timer) {
					return;
				}
				timer.cancel();
				timer.purge();
				_finishedTimer = null;
				// For example, a start at 10,000 ms with no parser result and the timer firing at
				// 17,500 reports a duration of 7,500, with _videoSrc possibly still null.
				if (_startTime > 0) {
					_parserDuration = System.currentTimeMillis() - _startTime;
					_startTime = 0;
					AnalyticsHelper.onParserCompleted(_videoSrc, WebUrl, _video_id, String.valueOf(_parserDuration));
				}
				}
			}
		}, 5 * 1000);
        }
    }
    
    /**
     * Below API 8 the parser is skipped and parsing counts as complete at once, so addresses from
     * getVideoSrc take effect directly. Otherwise pending parses are cancelled (errors ignored),
     * the flag is lowered and the page URL is parsed asynchronously, with results returning
     * through parseSuccess2 or parseFailed.
     */
    private void startParse()
	{
    	if(Build.VERSION.SDK_INT < 8) {
    		_isParserCompleted = true;
    		return;
    	}
    	synchronized (mlockobj) {
    		try {
				PluginFactory.single().getParserPlugin().cancelAll();
			} catch (Exception e) {
			}
    		
		}
    	
		_isParserCompleted = false;
		PluginFactory.single().getParserPlugin().asyncParse2(new UrlParseSource(WebUrl), this, true, null);

}
    
    /**
     * Single-choice dialog over downloadplace. OK with index 0 queues an ordinary download; any
     * other index queues through queueMI with the stored address and resets the choice to 0. A
     * choice made before cancelling is kept and preselected next time.
     */
    public void showDeleteOneDialog(){
    	
    	Dialog dialog = new MyDialog(BrowserActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.download_place_title)
		.setSingleChoiceItems(downloadplace, intDownload,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						intDownload = which;
					}
				})
		.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(intDownload == 0){
						DownloadHelper.getInstance().queue(_videoSrc, _title, WebUrl);
					}else{
						Utility.LogD("Download", "toXiaomi");
						DownloadHelper.getInstance().queueMI(_videoSrc, _title, WebUrl,1,macAdresseString);
						intDownload = 0;
					}
					_downloadButton.setVisibility(View.GONE);
					showDownloadAnimation();
				}
			})
		.setNegativeButton(R.string.cancel,
				new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			}
		}).create(null);
		dialog.show();
 
    }
    
    /**
     * Asks before queueing an ordinary download of the current video; on OK the download button
     * hides and the flying-icon animation runs.
     */
    public void showConfirmDialog(){
    	Dialog dialog = new MyDialog(BrowserActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.download_to_local_title)
		.setMessage(R.string.confirm_download_local_msg)
		.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					DownloadHelper.getInstance().queue(_videoSrc, _title, WebUrl);
					_downloadButton.setVisibility(View.GONE);
					showDownloadAnimation();
				}
			})
		.setNegativeButton(R.string.cancel,
				new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			}
		}).create(null);
		dialog.show();
    }
    
    /**
     * Wires the download, play and bottom-bar buttons. Both video buttons refuse to act while
     * LibraryManager reports a wrong decoder library, and both do nothing without a current video
     * address.
     */
    private void attachEventLisntener() {
    	_downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	if (LibraryManager.isUsingWrongLib()) {
                	LibraryManager.showDecoderWarning();	
            		return;
            	}
            	
            	if (!Utility.stringIsEmpty(_videoSrc)) {
                    // A non-empty rewrite from OpenApiHelper replaces _videoSrc permanently, so
                    // later clicks and the download popup use the rewritten address.
                    String uri = OpenApiHelper.parserVideoUrl(_videoSrc);
                    if (uri != null && uri.length() > 0) {
                    	_videoSrc = uri;
                    }
                      // 获取MAC地址
                    
                    String sql = null;
                    ArrayList<HashMap<String, Object>> query = null;
                    DBHelper db =  DBHelper.getInstance("main.db");
                  // When DBHelper returns no database, the click does nothing at all. The database
                  // is closed right after the query, before the result is used.
                  if(db != null){
                	  sql = String.format("select * from MacAdresse");
                	  query = db.query(sql);
                	  db.close();
                  
                  if(query.size()>0){
                	  Map<String,Object> map = query.get(0);
                	  macAdresseString = (String)map.get("adresse");
                  }
              	
                  upnpHelper upnp = upnpHelper.getInstance();
                  boolean isBoxOnline = upnp.isRemoteBoxConnected();
                    // When MRUtility's device check passes and an address is stored, the user
                    // picks a place if the remote box is connected, or otherwise confirms a local
                    // download. In every other case the video is queued locally at once and the
                    // button hides.
                    if(MRUtility.isXIAOMI()){
						if((query.size()>0) && (macAdresseString != null)){
							if(isBoxOnline){
								showDeleteOneDialog();
							}else{
								showConfirmDialog();
							}
						}else{
							DownloadHelper.getInstance().queue(_videoSrc, _title, WebUrl);
							v.setVisibility(View.GONE);
							showDownloadAnimation();
						}
                    }else{
                    	DownloadHelper.getInstance().queue(_videoSrc, _title, WebUrl);
                    	v.setVisibility(View.GONE);
                    	showDownloadAnimation();
                    }
          }
        }
        }
        });
    	
    	_playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LibraryManager.isUsingWrongLib()) {
    	            	LibraryManager.showDecoderWarning();	    	            	
    	            	return;
    	            }
					if (!Utility.stringIsEmpty(_videoSrc)) {						
						String uri = OpenApiHelper.parserVideoUrl(_videoSrc);
	                    if (uri != null && uri.length() > 0) {
	                    	_videoSrc = uri;
	                    }
	                    
						final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		            	PlayItem playItem;
		            	// Playback is handed to the existing player activity through
		            	// ObserverManager, so nothing happens unless that activity is alive and
		            	// not finishing.
		            	if (instance == null || instance.isFinishing()) {
		            		return;
		            	}

		            	// The referrer lookup comes first here, the reverse of isDownloaded. A
		            	// playable stored download is preferred over streaming the web address.
		            	Downloading downloading = Downloading.getDownloadingByReferrer(WebUrl);
		            	if (downloading == null) {
		            		downloading = Downloading.getDownloadingByUrl(_videoSrc);
		            	}
		            	if (downloading != null && downloading.canPlay())
		            	{
		            		
		            		ObserverManager.getInstance().notify("notify_playactivity_begin", null, new PlayItem(downloading));
		            	} else {
		            		// Decoder type 1 is used below API 14; from API 14 the user's setting
		            		// is used.
		            		int decodeType = 1;
		        			if (Build.VERSION.SDK_INT >= 14) {
		        				decodeType = Setting.getPlayDecodeIndex();
		        			}
							playItem = new PlayItem(_videoSrc, _title, 0 ,decodeType);
							playItem.pageUrl = WebUrl;
							playItem.playItemType = PlayItem.PlayItemType.Http;
							playItem.playItemSubType = PlayItem.PlayItemSubType.Browser;
							
							// Sent as text; it reads "-1" while timing for a new page is still
							// open.
							playItem.parserDuration = String.valueOf(_parserDuration);
							ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
		            	}
					}
				}
			});
    	
    	// Dispatches on each button's tag parsed by Utility.parseInt; a tag with no case does
    	// nothing.
    	View.OnClickListener ocl = new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				int tag = Utility.parseInt(arg0.getTag());
				
				switch (tag) {
				case 1:
					webGoBack();
					break;
				case 2:
					webView.goForward();
					break;
				case 3:
					setUrl(Setting.getHomeUrl());
					break;
				case 4:
					showDownloadPop();
					break;
				case 5:
					webView.reload();
					break;
				case 7:
					finish();
					break;
				case 8:
					showBookmarkPop();					
					break;
				}
			}
    		
    	};
    	ImageButton webViewBack = (ImageButton)findViewById(R.id.WebViewBackBtn);
		ImageButton webViewForward = (ImageButton)findViewById(R.id.WebViewForwardBtn);
     	ImageButton webViewHome = (ImageButton)findViewById(R.id.WebViewHomeBtn);
  		ImageButton downloadListButton = (ImageButton)findViewById(R.id.WebVideoDownloadListBtn);
  		ImageButton webViewBookmark = (ImageButton)findViewById(R.id.WebViewBookmarkBtn);
  		webViewBack.setOnClickListener(ocl);
  		webViewForward.setOnClickListener(ocl);
  		webViewHome.setOnClickListener(ocl);
  		downloadListButton.setOnClickListener(ocl);
  		webViewBookmark.setOnClickListener(ocl);
    }
    
    
    /**
     * Builds the bookmark popup, replacing any popup already open in _popView. Adding the current
     * page is allowed only when it is neither bookmarked nor the home page; the edit view opens
     * inside the same container with the current title and URL.
     */
    public void showBookmarkPop() {
    	if (_instance == null)
    		return;
    	View view = (View) LayoutInflater.from(_instance).inflate(R.layout.browser_bookmark, null);
    	Button close = (Button) view.findViewById(R.id.dialog_close);
    	close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(_popView != null && _popView.isShowing()) {
					_popView.dismiss();
					_popView = null;
				}
			}
    	});
    	final BookmarkContainer container = (BookmarkContainer)view.findViewById(R.id.BookmarkContainer);
    	BookmarkView bookmarkview = BookmarkView.createView(this);
    	bookmarkview.show(container, 0, 0);
    	Button bookmarkCurrent = (Button) view.findViewById(R.id.bookmark_current);
    	bookmarkCurrent.setEnabled(!findViewById(R.id.WebViewBookmarkBtn).isSelected() && !isHome());
    	bookmarkCurrent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BookmarkEditView edit = BookmarkEditView.createView(BrowserActivity.this);
				edit.show(container,0,0,33,_title,WebUrl);
			}
    		
    	});
    	if (_popView != null && _popView.isShowing()) {
    		_popView.dismiss();
    	}
    	_popView = new MRActionView(this, view);
    	_popView.show();
    }
    
    /**
     * Unlike the close buttons, this clears _popView even when the popup is not showing.
     */
    public void  dismissPopView(){
    	if (_popView != null && _popView.isShowing()) {
    		_popView.dismiss();
		}
    	_popView = null;
    }
    
    /**
     * Both popups share _popView, so each kind is recognised by a button that only its own layout
     * contains.
     */
    private boolean isDownloadPopShowing() {
    	if (_popView != null && _popView.isShowing()) {
    		View downloadCurrentButtton = _popView.findViewById(R.id.download_current);
    		if (downloadCurrentButtton != null) {
    			return true;
    		}
    	}
    	return false;
    }
    
    private boolean isBookmarkPopShowing() {
    	if (_popView != null && _popView.isShowing()) {
    		View bookmarkCurrentButton = _popView.findViewById(R.id.bookmark_current);
    		if (bookmarkCurrentButton != null) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Repeats the bookmark check from initButtons after a bookmark changes, and refreshes an open
     * bookmark popup so its add button and list match.
     */
    public void BookmarkChanged() {
    	ImageButton bookmarkBtn = (ImageButton)findViewById(R.id.WebViewBookmarkBtn);
    	Bookmark bookmark = null;
    	if (!isHome())
    		bookmark = Bookmark.getBookmarkByUrl(WebUrl,Bookmark.BOOKMARKTYPE.URL);
    	if (bookmark != null) {
    		bookmarkBtn.setSelected(true);
    	} else {
    		bookmarkBtn.setSelected(false);	
    	}
    	
    	if (isBookmarkPopShowing()) {
    		View bookmarkCurrentButton = _popView.findViewById(R.id.bookmark_current);
    		bookmarkCurrentButton.setEnabled(!findViewById(R.id.WebViewBookmarkBtn).isSelected() && !isHome());
    		BookmarkContainer container = (BookmarkContainer)_popView.findViewById(R.id.BookmarkContainer);
        	if (container != null) {
        		container.refresh();
        	}
    	}
    }
    
    /**
     * Builds the download popup, replacing any popup already open. One listener switches on the
     * view id for close, edit and download-current, and the list is filled asynchronously through
     * refreshDownloadList.
     */
    public void showDownloadPop() {
    	if (_instance == null)
    		return;
    	View view_s = (View)LayoutInflater.from(_instance).inflate(R.layout.download_dialog_pop, null);
    	Button button_close = (Button)view_s.findViewById(R.id.dialog_close);
    	Button button_download = (Button)view_s.findViewById(R.id.download_current);
    	_downloadListView = (DownloadListView)view_s.findViewById(R.id.dialog_listview);
    	
    	final Button dialog_s = (Button)view_s.findViewById(R.id.dialog_edit);
    	
    	View.OnClickListener onClickListener_s = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.dialog_close:
					if(_popView != null && _popView.isShowing()) {
						_popView.dismiss();
						_popView = null;
					}
					break;
				case R.id.dialog_edit:
					Button dialog_edit = (Button)v;
					// Edit mode toggles the button label and the list's editing state, and hides
					// the bottom bar while editing.
					boolean selected = !dialog_edit.isSelected();
					dialog_edit.setSelected(selected);
					dialog_edit.setText(selected ? getString(R.string.bk_finish) : getString(R.string.bk_edit));
					_downloadListView.setEditing(selected);
					((ViewGroup) _downloadListView.getParent()).findViewById(R.id.DownloadPopBottomBar)
					.setVisibility(selected ? View.GONE : View.VISIBLE);
					break;
				case R.id.download_current:
					// Disables itself first so the open popup can queue the current video only
					// once, then refreshes the list to include the new entry.
					v.setEnabled(false);
					DownloadHelper.getInstance().queue(_videoSrc, _title, WebUrl);
					_downloadButton.setVisibility(View.GONE);
					showDownloadAnimation();
					refreshDownloadList();
					break;
				default:
					break;
				}
			}
		};
		button_close.setOnClickListener(onClickListener_s);
		button_download.setOnClickListener(onClickListener_s);
		dialog_s.setOnClickListener(onClickListener_s);
		// Mirrors the main download button: the current video can be queued from the popup only
		// while that button is visible.
		button_download.setEnabled(_downloadButton.getVisibility() == View.VISIBLE);
    	refreshDownloadList();
    	
    	if (_popView != null && _popView.isShowing()) {
    		_popView.dismiss();
    	}
		_popView = new MRActionView(this, view_s);
		_popView.show();
    	
    }
    
    /**
     * Queries the -999 downloads and posts them as MESSAGE_SHOWDOWNLOADINGS, so the list, the
     * counter and the buttons are updated on the handler's thread.
     */
    public void refreshDownloadList() {
    	ArrayList<Downloading> downloadings = Downloading.getDownloadingByWebVideoId(-999);
    	Message msg = new Message();
      	msg.what = MESSAGE_SHOWDOWNLOADINGS;	
    	msg.obj = downloadings;
    	
    	MessageListener.sendMessage(msg);
    }
    
    /**
     * Returns whichever popup is in _popView, bookmark or download, or null.
     */
    public MRActionView getDownloadPop() {
    	return _popView;
    }
    
    public static final int MESSAGE_UPDATEDOWNLOADSTATE = 103;
    
    public void startBookmarkFragment(MRBaseFragment fragment) {
	}
    
/**
 * Created with the no-argument Handler constructor during activity construction, so messages run
 * on that thread's looper. Most messages are posted with a short delay by the callbacks below.
 */
public Handler MessageListener = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_GET_TITLE :		
				isFindTitle = true;
				_title = (String)msg.obj;
				showTitle(); 
				// A history entry is written only when the privacy mask has bit value 2 set, the
				// title is non-empty and the page is not home. The URL is added to _historyUrls in
				// every case, at most once.
				if ((Setting.getPrivacyMask() & 2) == 2) {
					if(!Utility.stringIsEmpty(_title)) {
						if(!isHome())
							Bookmark.insertHistoryUrl(WebUrl, _title);
					}
				}
				if (!_historyUrls.contains(WebUrl.toLowerCase())) {
					_historyUrls.add(WebUrl.toLowerCase());
				}
				showDownloadBtn();
				break;
			case EVENT_GET_VIDEOSRC :
				// For example, the page reports "a" while parsing runs, so it is stored with no
				// button shown. If the parser then reports "b", _videoSrc becomes "b" and the
				// video is enabled; if the parser reports null instead, "a" is kept and enabled.
				if (msg.arg1 == 1) {
					_isParserCompleted = true;
					_videoSrcFromParser = (String)msg.obj;
				} else {
					_videoSrc = (String)msg.obj;
				}
				if (_isParserCompleted && !Utility.stringIsEmpty(_videoSrcFromParser)) {
					_videoSrc = _videoSrcFromParser;
				}
				if (_isParserCompleted && !Utility.stringIsEmpty(_videoSrc))
				{
					isFindVideo = true;
					showDownloadBtn();
					// When the parser finishes before the five-second timer, the duration is
					// reported here, and zeroing _startTime stops the timer from reporting it
					// again.
					synchronized (mlockobj) {
					if (_startTime > 0) {
						_parserDuration = System.currentTimeMillis() - _startTime;
						_startTime = 0;
						AnalyticsHelper.onParserCompleted(_videoSrc, WebUrl, _video_id, String.valueOf(_parserDuration));
					}
					}
				}
				break;
			case MESSAGE_SHOWDOWNLOADINGS:
				ArrayList<Downloading> downloadings = (ArrayList<Downloading>)msg.obj;
				// The list is only redrawn while the download popup is open. An empty list forces
				// edit mode off, restores the bottom bar and disables the edit button.
				if (_downloadListView != null && isDownloadPopShowing()) {

					_downloadListView.showDownloading(downloadings,true);
					if (_popView != null && _popView.findViewById(R.id.download_current) != null) {
						Button btnEdit = (Button)_popView.findViewById(R.id.dialog_edit);
						if (downloadings == null || downloadings.size() == 0) {
							if (btnEdit.isSelected()) {
								btnEdit.setSelected(false);
								btnEdit.setText(getString(R.string.bk_edit));
								_downloadListView.setEditing(false);
								((ViewGroup) _downloadListView.getParent()).findViewById(R.id.DownloadPopBottomBar)
								.setVisibility(View.VISIBLE);
							}
							btnEdit.setEnabled(false);						
						} else {
							btnEdit.setEnabled(true);								
						}
					}
				}
				// The counter and list button are updated even with no popup open, and the video
				// buttons are re-evaluated since a new entry can hide the download button.
				int count = (downloadings == null ) ? 0 : downloadings.size();
				ImageButton button = (ImageButton)findViewById(R.id.WebVideoDownloadListBtn);
				button.setEnabled(count > 0);	
				TextView txtDownloadCount = (TextView)findViewById(R.id.download_count);
				txtDownloadCount.setText(String.valueOf(count));
				showDownloadBtn();
				break;
			case MESSAGE_UPDATEDOWNLOADSTATE:
				if (_downloadListView != null) {
					// The map holds "downloadingId" and "progress". Rows are found by the id tag
					// that DownloadAdapter.getView sets, and a progress of 100 reloads the whole
					// list.
					HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
					int id = (Integer)data.get("downloadingId");
					int progress = (Integer)data.get("progress");
					View view = _downloadListView.findViewWithTag(id);
					Downloading d =  Downloading.getDownloadingById(id);
					if (view != null && d!= null) {
						setDownloading(d, msg, view);
					}
					if (progress == 100) {
				    	refreshDownloadList();
					}
				}
				break;
			// Codes 80 and 81 are posted by onPageStarted and onPageFinished to show and hide the
			// progress bar.
			case 80 :
				showProgressBar();
				break;
			case 81 :
				closeProgressBar();
				break;
			case 104: //TFcard
				showSDcardInfo(104);
				break;
			case 105: //USB
				showSDcardInfo(105);
				break;
			}
		}
	};
    
    /**
     * List adapter over downloads; each row is filled when inflated and tagged with its download
     * id for the progress updates in MessageListener.
     */
    public class DownloadAdapter extends BaseAdapter {
		
		public ArrayList<Downloading> downloadArrayList;
		
		public DownloadAdapter(ArrayList<Downloading> downloadList) {
			this.downloadArrayList = downloadList;
		}
		
		@Override
		public int getCount() {
			// A null or empty list yields no rows.
			return downloadArrayList != null && downloadArrayList.size() != 0 ? downloadArrayList.size() : 0;
		}

		@Override
		public Downloading getItem(int position) {
			return downloadArrayList != null && downloadArrayList.size() != 0 ? downloadArrayList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (View)LayoutInflater.from(_instance).inflate(R.layout.download_dialog_item, null);
				Downloading downloading = downloadArrayList.get(position);
				convertView.setTag(Integer.valueOf(downloading.id));
				setDownloading(downloading,null,convertView);
			}
			return convertView;
		}
		
	}
    
    /**
     * Fills one row. With a progress message, the new progress (0 when missing) is saved to the
     * database first. A downloading entry shows a progress bar instead of its URL, and entries in
     * no named state show a percentage, for example "42%".
     */
    public void setDownloading(Downloading downloading, Message msg,View conView ){
		ImageView image_s = (ImageView)conView.findViewById(R.id.download_image);
		TextView downloadName = (TextView)conView.findViewById(R.id.download_dialog_ame);
		TextView downloadUrl = (TextView)conView.findViewById(R.id.download_dialog_url);
		ProgressBar downloadProgress = (ProgressBar)conView.findViewById(R.id.download_dialog_progress);
		TextView downloadState = (TextView)conView.findViewById(R.id.download_state);
		downloadName.setText(downloading.name);
		
		if (msg != null){
			HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
			int progress = (Integer)data.get("progress") != null ? (Integer)data.get("progress"): 0;
			downloading.progress = progress;
			Downloading.update(downloading);
		}
		
		if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
			downloadUrl.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.VISIBLE);
			downloadProgress.setProgress(downloading.progress);
		} else {
			downloadUrl.setVisibility(View.VISIBLE);
			downloadProgress.setVisibility(View.GONE);
			downloadUrl.setText(downloading.url);
		}
		
		if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED){
			downloadState.setText(R.string.download_finish);
		}else if (downloading.status == Downloading.DOWNLOADSTATUS.FAILED){
			downloadState.setText(R.string.download_fail);
		}else if (downloading.status == Downloading.DOWNLOADSTATUS.PENDING){
			downloadState.setText(R.string.download_pending);
		}else if (downloading.status == Downloading.DOWNLOADSTATUS.STOPPED){
			downloadState.setText(R.string.download_stopped);
		}else{
			downloadState.setText(String.format("%d%%", downloading.progress));
		} 	
    }
    

	public void onBackPressed() {
		// Back first closes an open popup, then steps back in web history, and only then closes
		// the activity.
		if(_popView != null && _popView.isShowing()){
			_popView.dismiss();
			_popView = null;
		}else if(webView.canGoBack()){
			webGoBack();
		}
		else{
			super.onBackPressed();
		}

	}
	
	private void webGoBack() {
		if (webView != null && webView.canGoBack()) {
            try {
				WebBackForwardList bf = webView.copyBackForwardList();
				// For example, with history A, B, C, D at index 3 where only A and B received
				// titles, the loop skips C and stops at B, giving goBackOrForward(-2). If no entry
				// matches, the step is -1; at index 1 or 0 a plain goBack is used.
				int ci = bf.getCurrentIndex();
				if (ci > 1) {
					// jump back to the nearest entry whose title was loaded
					int moveIndex = ci - 1;
					for (int i = ci - 1 ; i >= 0; i--) {
						String url = bf.getItemAtIndex(i).getUrl();
						if (_historyUrls.contains(url.toLowerCase())) {
							moveIndex = i;
							break;
						}
					}
					webView.goBackOrForward(moveIndex - ci);
				} else {
					webView.goBack();
				}
			}
			catch (Exception e) {
				// Any error while reading the history list falls back to an ordinary one-step
				// back.
				webView.goBack();
			}
       }
	}

    /**
     * Case-insensitive comparison with the configured home URL; a null WebUrl is never home.
     */
    public boolean isHome() {
    		return WebUrl != null && WebUrl.equalsIgnoreCase(Setting.getHomeUrl());
    }
    
    public void search(String keyWord) {
    	// Ignores empty input and input equal to the current URL.
    	if (_searchBar != null && !Utility.stringIsEmpty(keyWord) && !keyWord.equalsIgnoreCase(WebUrl)) {
    		String url = null;
    		try {
				// Text that java.net.URL accepts, such as a string with a known scheme, is loaded
				// as typed. A bare host name without a scheme fails here and is treated as a
				// search.
				URL url1 = new URL(keyWord);
				url = url1.toString();
			} catch (MalformedURLException e) {
				String defaultEngine = Setting.getConfig("DefaultSearchEngine", "http://www.soku.com/v?keyword=");
				try {
					// The keyword is URL-encoded as UTF-8, so a space becomes "+". If encoding
					// fails, url stays null and setUrl ignores it.
					url = defaultEngine + URLEncoder.encode(keyWord,"UTF-8"); 
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			setUrl(url);
    	}
    }

	/**
	 * While the search bar is being edited it shows the full URL, and offSearch puts the title
	 * back; the home page shows empty text in both.
	 */
	@Override
	public void onSearch() {
		if (_searchBar != null) {
			_searchBar.setText(isHome() ? "" : WebUrl);
		}
	}

	@Override
	public void offSearch() {
		if (_searchBar != null) {
			_searchBar.setText(isHome() ? "" : _title);
		}
	}
	
	/**
	 * The title is posted after 100 ms rather than applied here, so all state changes run in
	 * MessageListener on the handler's thread.
	 */
	@Override
	public void getTitle(String title) {
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.what = EVENT_GET_TITLE;
			msg.obj = title;
			MessageListener.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Sent without arg1, so the handler treats it as a page-reported address that only counts once
	 * parsing is complete.
	 */
	@Override
	public void getVideoSrc(String videoSrc) {
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.what = EVENT_GET_VIDEOSRC;
			msg.obj = videoSrc;
			MessageListener.sendMessageDelayed(msg, 100);
		}
	}

	@Override
	public void parseSuccess(IParseSource ps, IParseResult pr, boolean isCached) {

	}
	
	@Override
	public void parseSuccess2(IParseSource ps, List<IParseResult> prlist, boolean isCached) {
		// Results apply only when ps.equals(WebUrl) holds, so results for a page already left
		// behind are dropped.
		if(ps != null && ps.equals(WebUrl)) {
			String url = null;
			if(prlist != null && prlist.size() > 0) {
				// pick the exact definition, else the closest one below it, else the lowest above it
				int define = Setting.getPlayDefinition();
				IParseResult pparams = null;
				Iterator<IParseResult> it = prlist.iterator();
				while(it.hasNext()) 
				{
					IParseResult pr =it.next();
					// For example, with a wanted definition of 2 and ordinals 0, 3, 1 in that
					// order, 0 is taken first, 3 is skipped, and 1 replaces it as closer below.
					// With 4 then 3, 3 replaces 4 as the lower choice above.
					if (pr.getDefine().ordinal() == define) {
						pparams = pr;
						break;
					}else if (pparams == null) {
						pparams = pr;
					} else if (pr.getDefine().ordinal() < define && pr.getDefine().ordinal() > pparams.getDefine().ordinal()) {
						pparams = pr;
					} else if (pparams.getDefine().ordinal() > define && pr.getDefine().ordinal() < pparams.getDefine().ordinal()) {
						pparams = pr;
					}
				}
				Utility.LogD("VideoUrlParser", "url = " + pparams.getVideoUrl());
				url = pparams.getVideoUrl();
			}
			
			// Sent with arg1 1 so the handler marks parsing complete; url is null when the list
			// was empty, which leaves any page-reported address in use.
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = EVENT_GET_VIDEOSRC;
				msg.obj = url;
				msg.arg1 = 1;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		}
	}

	@Override
	public void parseFailed(IParseSource ps, ParserException e) {
		// Failure still sends a null parser result with arg1 1, so the handler marks parsing
		// complete and falls back to the address from getVideoSrc.
		if (ps != null && ps.equals(WebUrl)) {
			String url = null;
			
			if (MessageListener != null) {
				Message msg = MessageListener.obtainMessage();
				msg.what = EVENT_GET_VIDEOSRC;
				msg.obj = url;
				msg.arg1 = 1;
				MessageListener.sendMessageDelayed(msg, 100);
			}
		}
	}
	
}
