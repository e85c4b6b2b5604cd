/*
 * A LinearLayout for a web video's episode section: a thumbnail, intro text, a strip of
 * collections, a site-source picker and an episode grid. initView stores the WebVideo and loads
 * the thumbnail, either from a cached file or by downloading and saving it. It then renders an
 * intro already set on mWebVideoIntro, or fetches one asynchronously and renders it on the UI
 * thread. Picking a collection in the nav adapter or a site in the source dialog updates the
 * intro's current site and collection, then fetches the episode list on a background thread and
 * rebuilds the grid adapter on the UI thread. While attached to a window the view listens for
 * "notify_webvideoitem_changed" to highlight the reported episode, and dismissView recycles both
 * adapters and clears the shared state.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoInfoBrowerActivity;
import com.belnovio.android.adapter.MRWebVideoInfoGridAdapter;
import com.belnovio.android.adapter.MRWebVideoInfoNavScrollViewAdapter;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.PlayItem;
import com.belnovio.model.Site;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.model.WebVideoCollection;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoIntro;
import com.belnovio.model.WebVideoItem;
import com.belnovio.util.MRUtility;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

public class WebvideoInfoEpisodeLayout extends LinearLayout implements MRWebVideoInfoGridAdapter.MRWebVideoInfoEpisodeGridViewDelegate, MRWebVideoInfoNavScrollViewAdapter.WebVideoNavScorllViewDelegate, MRObserver {

    /**
     * Index of the site highlighted in the source dialog. It is reset from the intro's current
     * site each time the dialog opens, updated as the user taps choices, and read only when OK is
     * pressed.
     */
    private int mSelectIndex = 0;
    /**
     * Video set by initView; its id is passed to the grid and nav adapters and used for the
     * thumbnail cache path. dismissView clears it.
     */
    public WebVideo mWebVideo = null;
    /**
     * Intro for mWebVideo, either set by the caller before initView or fetched by
     * initEpisodeWebVideoInfo. It holds the current site, collection and episode items that the
     * other methods read and change, and most of them return early while it is null.
     */
    public WebVideoIntro mWebVideoIntro = null;

    /**
     * Episode grid, looked up lazily in initEpisodeWebVideoInfo or showEmptyView. dismissView sets
     * it to null, after which grid updates in the delegate and observer methods are skipped.
     */
    public NonScrollableGridView mEpisodeGridView = null;
    /**
     * Created once in initNavScrollView and reused. This layout is passed to it as delegate, so
     * collection taps come back through isNeedChangeCollection and changeCurrentCollection.
     */
    public MRWebVideoInfoNavScrollViewAdapter mNavScrollViewAdapter = null;

    /**
     * Click handler for the site-source button; any other view id falls to the default case and
     * does nothing.
     */
    class WebVideoInfoButtonClick implements View.OnClickListener {
        public void onClick(View v) {
            // Without an intro there is no site list to offer.
            if (mWebVideoIntro == null) {
                return;
            }
            switch (v.getId()) {
            case R.id.WebVideoInfoSiteSourceButton: {
                // Held in a final local so the OK handler indexes the same list the dialog
                // displayed.
                final ArrayList<Site> sites = mWebVideoIntro.getCurrentSites();
                if (sites != null && sites.size() > 0) {
                    // Names are built in the same order as sites, so the dialog's choice index
                    // maps straight back to a Site.
                    String[] siteName = new String[sites.size()];
                    for (int index = 0; index < sites.size(); index++) {
                        Site site = sites.get(index);
                        siteName[index] = site.name;
                    }
                    Context context = getContext();
                    // Preselects the intro's current site among the listed ones.
                    mSelectIndex = mWebVideoIntro.getCurrentSiteIndex(sites);
                    if (context != null) {
                        Dialog sourceDialog = new MyDialog(getContext())
                                .setTitle(getContext().getString(R.string.webvideoinfo_choicevieosourc_tips))
                                .setTitleGravity(Gravity.CENTER)
                                .setSingleChoiceItems(siteName, mSelectIndex, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only records the choice; nothing changes until OK is
                                        // pressed.
                                        mSelectIndex = which;
                                    }
                                }).setPositiveButton(R.string.ok, new View.OnClickListener() {

                                    public void onClick(View v) {
                                        // Bounds check so a preselected index outside the list,
                                        // such as -1, is ignored instead of throwing.
                                        if (mSelectIndex >= 0 && mSelectIndex < sites.size()) {
                                            Site selectSite = sites.get(mSelectIndex);
                                            // changeWebSiteSource ignores a site whose siteId
                                            // equals the current one, so confirming the same site
                                            // does not refetch.
                                            changeWebSiteSource(selectSite);
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, null).create(null);
                        // Any exception from show is swallowed, so the dialog simply does not
                        // appear when it cannot be shown.
                        try {
                            sourceDialog.show();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }

    public WebvideoInfoEpisodeLayout(Context context) {
        super(context);
        // Both constructors inflate the same layout with attachToRoot true, so the inflated views
        // become children of this layout and findViewById reaches them.
        LayoutInflater.from(context).inflate(R.layout.webvideoinfoepisodelayout, this, true);
    }

    public WebvideoInfoEpisodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.webvideoinfoepisodelayout, this, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment so notify is only called while the view is in a
        // window.
        ObserverManager.getInstance().addObserver("notify_webvideoitem_changed", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the superclass detach, so no further notifications reach this view.
        ObserverManager.getInstance().removeObserver(this);
        super.onDetachedFromWindow();
    }

    /**
     * A null video leaves the layout untouched.
     */
    public void initView(WebVideo webVideo) {
        if (webVideo != null) {
            // Shows the grid and hides the placeholder before loading; this also performs the
            // first lookup of mEpisodeGridView.
            showEmptyView(false);
            mWebVideo = webVideo;
            Button selectSourceButton = (Button) findViewById(R.id.WebVideoInfoSiteSourceButton);
            // A new listener replaces any earlier one on each call.
            selectSourceButton.setOnClickListener(new WebVideoInfoButtonClick());

            TextView updataInfo = (TextView) findViewById(R.id.WebVideoInfoUpdataInfo);
            // Without a label the view becomes INVISIBLE rather than GONE, so it keeps its space
            // in the layout.
            if (mWebVideo != null && !Utility.stringIsEmpty(mWebVideo.label)) {
                updataInfo.setText(mWebVideo.label);
            } else {
                updataInfo.setVisibility(INVISIBLE);
            }
            initEpisodeWebVideoInfo();
        }
    }

    private void initEpisodeWebVideoInfo() {
        if (mWebVideo != null) {
            final ImageView thubmnail = (ImageView) findViewById(R.id.WebVideoInfoThumbnail);
            // Local cache path derived from the video id; an existing file is decoded
            // synchronously, otherwise the image is downloaded from mWebVideo.icon.
            final String iconPath = WebVideo.getIconPath(mWebVideo.id);

            if (!Utility.stringIsEmpty(iconPath)) {
                File file = new File(iconPath);
                if (file.exists()) {
                    Bitmap originalImage = Utility.getBitmap(iconPath);
                    if (originalImage != null && thubmnail != null) {
                        thubmnail.setImageBitmap(originalImage);
                    }
                } else {
                    WebImageApi.downloadImage(thubmnail, mWebVideo.icon, new WebImageApi.ImageCallback() {
                        @Override
                        public void imageLoaded(ImageView imageView, final byte[] imageBuffer, String imageUrl) {
                            // Saving the bytes to the cache path lets the next call take the file
                            // branch. The bitmap is then set inside runInUIThread, because the
                            // view must be updated on the UI thread.
                            Utility.saveFile(iconPath, imageBuffer);
                            Utility.runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Decodes the saved file first and falls back to the
                                        // in-memory buffer when that yields null, for example if
                                        // the save did not produce a readable file.
                                        Bitmap originalImage = Utility.getBitmap(iconPath);
                                        if (originalImage == null) {
                                            originalImage = Utility.getBitmap(imageBuffer);
                                        }
                                        if (originalImage != null && thubmnail != null) {
                                            thubmnail.setImageBitmap(originalImage);
                                        }
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        System.gc();
                                    }
                                }
                            });
                        }
                    });
                }
            }
            mEpisodeGridView = (NonScrollableGridView) findViewById(R.id.WebVideoInfoEpisodeGridViewLayout);
            // A preset intro is rendered immediately; otherwise a progress indicator stays up
            // until the fetch succeeds or fails.
            if (mWebVideoIntro != null) {
                initEpisodeWebVideoInfoView();
            } else {
                MRUtility.showNetworkInfo(false);
                MRUtility.showProgress(getContext());
                WebVideoContext.shareInstance.getWebVideoInfo(mWebVideo, new WebVideoContext.OnLoadContextListener() {
                    @Override
                    public void OnLoadSuccess(Object result) {
                        // Stored on the callback's thread, then rendered on the UI thread.
                        mWebVideoIntro = (WebVideoIntro) result;
                        Utility.runInUIThread(new Runnable() {
                            public void run() {
                                MRUtility.closeProgress(getContext());
                                initEpisodeWebVideoInfoView();
                            }
                        });
                    }

                    @Override
                    public void OnLoadError(int errorCode, String errorMessage) {
                        Utility.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                MRUtility.closeProgress(getContext());
                                // On failure the placeholder replaces the grid.
                                showEmptyView(true);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Fills the four text views, then builds the nav strip when the intro has collections.
     */
    private void initEpisodeWebVideoInfoView() {
        TextView publishTime = (TextView) findViewById(R.id.WebVideoInfoPublishTime);
        TextView area = (TextView) findViewById(R.id.WebVideoInfoArea);
        TextView videoType = (TextView) findViewById(R.id.WebVideoInfoVideoType);
        TextView videoDetail = (TextView) findViewById(R.id.WebVideoInfoVideoDetail);

        Context context = getContext();
        String publishTimeStr;
        String areaStr;
        String videoTypeStr;
        String videoDetailStr;
        if (mWebVideoIntro != null) {
            // Each line is a label resource followed by the value, or just the label when the
            // value is missing. pubTime is numeric and appended only when positive, so 0 leaves
            // the label alone.
            publishTimeStr = context.getString(R.string.webvideoinfo_publishtime)
                    + (mWebVideoIntro.pubTime > 0 ? mWebVideoIntro.pubTime : "");
            areaStr = context.getString(R.string.webvideoinfo_area)
                    + (Utility.stringIsEmpty(mWebVideoIntro.area) ? "" : mWebVideoIntro.area);
            videoTypeStr = context.getString(R.string.webvideoinfo_videotype)
                    + (Utility.stringIsEmpty(mWebVideoIntro.type) ? "" : mWebVideoIntro.type);
            videoDetailStr = Utility.stringIsEmpty(mWebVideoIntro.intro) ? "" : mWebVideoIntro.intro;
        } else {
            // With no intro only the bare labels are shown and the detail text is empty.
            publishTimeStr = context.getString(R.string.webvideoinfo_publishtime);
            areaStr = context.getString(R.string.webvideoinfo_area);
            videoTypeStr = context.getString(R.string.webvideoinfo_videotype);
            videoDetailStr = "";
        }
        publishTime.setText(publishTimeStr);
        area.setText(areaStr);
        videoType.setText(videoTypeStr);
        videoDetail.setText(videoDetailStr);

        // At least one collection is needed for the nav strip; with none, the empty placeholder is
        // shown.
        if (mWebVideoIntro != null && mWebVideoIntro.getWebVideoCollections() != null
                && mWebVideoIntro.getWebVideoCollections().size() != 0) {
            initNavScrollView();
            if (mWebVideoIntro.getCurrentSite() != null) {
                // Keeps the source button text in step with the intro's current site.
                changeSourceStatus(mWebVideoIntro.getCurrentSite());
            }
        } else {
            showEmptyView(true);
        }
    }

    private void initNavScrollView() {
        // Both the intro (for its collections) and the video (for its id) are required.
        if (mWebVideoIntro == null || mWebVideo == null)
            return;
        if (mNavScrollViewAdapter == null) {
            mNavScrollViewAdapter = new MRWebVideoInfoNavScrollViewAdapter(getContext(), this);
        }

        MRHorizontalScrollView navScrollLayout = (MRHorizontalScrollView) findViewById(R.id.MRHorizontalScrollView);
        if (navScrollLayout != null) {
            // Shows the strip container before the adapter fills it.
            navScrollLayout.setVisibility(VISIBLE);
        }
        // The adapter builds the nav entries inside the inner container from the video id and the
        // intro's collections.
        mNavScrollViewAdapter.initMRWebVideoInfoNavScrollView((LinearLayout) findViewById(R.id.WebVideoInfoEpisodeScrollview),
                mWebVideo.id, mWebVideoIntro.getWebVideoCollections());
    }

    /**
     * Replaces the grid adapter with one built for videoList. webVideoItemId is handed to the new
     * adapter; after a fresh fetch it is -1.
     */
    private void initDetailScrollView(ArrayList<WebVideoItem> videoList, int webVideoItemId) {
        if (mWebVideoIntro == null || mEpisodeGridView == null)
            return;

        if (videoList == null || videoList.size() == 0) {
            showEmptyView(true);
        } else {
            // The old adapter is detached before a new one is set.
            if (mEpisodeGridView.getChildCount() > 0) {
                mEpisodeGridView.setAdapter(null);
            }
            // column count depends on the channel type
            boolean isTvShow = WebVideoCategory.isTvShow(mWebVideoIntro.channelType);
            // TV-show channel types get 2 columns and channelType 1 gets 1 column; every other
            // type gets 4. The TV-show test comes first, so it wins if a type matches both.
            if (isTvShow) {
                mEpisodeGridView.setNumColumns(2);
            } else if (mWebVideoIntro.channelType == 1) {
                mEpisodeGridView.setNumColumns(1);
            } else {
                mEpisodeGridView.setNumColumns(4);
            }

            // 0 stands in as the collection or site id when the intro has no current one.
            int collectionId = mWebVideoIntro.getCurrentCollection() == null ? 0 : mWebVideoIntro.getCurrentCollection()
                    .getCollectionId();
            int siteId = mWebVideoIntro.getCurrentSite() == null ? 0 : mWebVideoIntro.getCurrentSite().siteId;

            final MRWebVideoInfoGridAdapter adapter = new MRWebVideoInfoGridAdapter(this, mWebVideo.id, collectionId, siteId,
                    mWebVideoIntro.channelType, webVideoItemId, videoList);
            mEpisodeGridView.setAdapter(adapter);
        }
    }

    /**
     * Fetches episodes for the intro's current site and collection. The grid is cleared and the
     * progress indicator shown before the request starts.
     */
    private void getWebVideoInfoEpisodeList() {
        if (mWebVideoIntro == null || mWebVideoIntro.getCurrentSite() == null)
            return;

        MRUtility.showProgress(getContext());
        showEmptyView(false);
        if (mEpisodeGridView != null && mEpisodeGridView.getChildCount() > 0) {
            mEpisodeGridView.setAdapter(null);
        }
        // The intro is read again inside the background task because dismissView may have cleared
        // it since the task was queued.
        Utility.runInBackgroundOnNewCachedThreadPool(new Runnable() {
            public void run() {
                if (mWebVideoIntro != null && mWebVideoIntro.getCurrentSite() != null) {
                    // The request uses the intro's id, not mWebVideo.id.
                    final int curVideoId = mWebVideoIntro.id;
                    int siteId = mWebVideoIntro.getCurrentSite().siteId;
                    int collectionId = mWebVideoIntro.getCurrentCollection() == null ? 0 : mWebVideoIntro.getCurrentCollection()
                            .getCollectionId();

                    WebVideoContext.shareInstance.getEpisodeList(curVideoId, collectionId, siteId, new WebVideoContext.OnLoadContextListener() {

                        @Override
                        public void OnLoadSuccess(Object result) {
                            final ArrayList<WebVideoItem> result2 = (ArrayList<WebVideoItem>) result;
                            Utility.runInUIThread(new Runnable() {
                                public void run() {
                                    // Checked again on the UI thread because the intro may have
                                    // been cleared meanwhile; progress is closed either way.
                                    if (mWebVideoIntro != null) {
                                        mWebVideoIntro.setCurrentVideoItems(result2);
                                        initDetailScrollView(result2, -1);
                                    }
                                    MRUtility.closeProgress(getContext());
                                }
                            });
                        }

                        @Override
                        public void OnLoadError(int errorCode, String errorMessage) {
                            Utility.runInUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mWebVideoIntro != null) {
                                        // Clears the stored items so the intro does not keep the
                                        // previous site's episodes after a failed fetch.
                                        mWebVideoIntro.setCurrentVideoItems(null);
                                    }
                                    MRUtility.closeProgress(getContext());
                                    showEmptyView(true);
                                }
                            });
                        }
                    });
                } else {
                    // When the intro vanished before the task ran, only the progress indicator is
                    // closed, balancing the earlier showProgress.
                    Utility.runInUIThread(new Runnable() {
                        public void run() {
                            MRUtility.closeProgress(getContext());
                        }
                    });
                }
            }
        });

    }

    /**
     * Toggles between the grid and the NoVideoLayout placeholder. The grid is looked up here when
     * still null, which happens on the first call from initView or after dismissView.
     */
    private void showEmptyView(boolean show) {
        LinearLayout noVideoLayout = (LinearLayout) findViewById(R.id.NoVideoLayout);
        if (mEpisodeGridView == null) {
            mEpisodeGridView = (NonScrollableGridView) findViewById(R.id.WebVideoInfoEpisodeGridViewLayout);
        }
        mEpisodeGridView.setVisibility(show ? GONE : VISIBLE);
        noVideoLayout.setVisibility(show ? View.VISIBLE : GONE);
    }

    /**
     * Acts only when the site differs from the current one by siteId; a null site or intro does
     * nothing.
     */
    private void changeWebSiteSource(Site site) {
        if (site == null || mWebVideoIntro == null)
            return;
        if (mWebVideoIntro.getCurrentSite() == null || mWebVideoIntro.getCurrentSite().siteId != site.siteId) {
            mWebVideoIntro.setCurrentSite(site);
            showEmptyView(false);
            changeSourceStatus(site);
            getWebVideoInfoEpisodeList();
        }
    }

    @Override
    public void goToWebVideoInfoBrower(WebVideoItem videoItem) {
        if (videoItem != null) {
            // An item with downloadId above 0 that is fully downloaded is played locally through
            // the "notify_playactivity_begin" notification instead of opening the web page.
            if (videoItem.downloadId > 0) {
                Downloading down = Downloading.getDownloadingById(videoItem.downloadId);
                // already downloaded items are played locally instead of opening the web page
                if (down != null && down.status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
                    MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
                    // Local playback needs a live player activity; otherwise the tap is ignored.
                    if (instance == null || instance.isFinishing()) {
                        return;
                    }
                    File file = new File(Downloading.getM3u8FilePath(down.id));
                    // If the local playlist file is missing nothing plays, and the return below
                    // still skips the browser.
                    if (file.exists()) {
                        PlayItem item = new PlayItem(down);
                        ObserverManager.getInstance().notify("notify_playactivity_begin", null, item);
                    }
                    return;
                }
            }
            // Otherwise the browser activity opens with the item's page URL, and the tapped item
            // is recorded on the intro first.
            Intent browerIntent = new Intent(getContext(), WebVideoInfoBrowerActivity.class);
            browerIntent.putExtra("webUrl", videoItem.pageUrl);
            if (mWebVideoIntro != null) {
                mWebVideoIntro.setCurrentWebVideoItem(videoItem);
            }
            getContext().startActivity(browerIntent);
        }
    }

    @Override
    public boolean isNeedChangeCollection(WebVideoCollection collection) {
        boolean needChange = false;
        if (mWebVideoIntro == null) {
            return needChange;
        }
        needChange = !(collection != null && mWebVideoIntro.getCurrentCollection() != null && mWebVideoIntro.getCurrentCollection()
                .getCollectionId() == collection.getCollectionId());
        return needChange;
    }

    @Override
    public void changeCurrentCollection(WebVideoCollection collection, int siteId) {
        if (mWebVideoIntro == null) {
            return;
        }
        if (collection != null) {
            mWebVideoIntro.setCurrentCollection(collection);
        }
        Site site = null;
        if (siteId > 0) {
            site = Site.getSite(siteId);
        } else if (collection != null && collection.getWebSites() != null && collection.getWebSites().size() > 0) {
            site = (Site) collection.getWebSites().get(0);
        }
        if (site != null) {
            mWebVideoIntro.setCurrentSite(site);
            changeSourceStatus(site);
            getWebVideoInfoEpisodeList();
        }
    }

    /**
     * Applies a change of site, collection and selected item. It updates the button text,
     * highlights the collection in the nav strip and selects the item in the current adapter, then
     * rebuilds the grid from videos with that item id.
     */
    public void webVideoItemChange(Site site, int collectionId, int webVideoItemId, ArrayList<WebVideoItem> videos) {
        changeSourceStatus(site);
        if (collectionId > 0 && mNavScrollViewAdapter != null) {
            mNavScrollViewAdapter.webVideoItemChange(collectionId);
        }
        if (webVideoItemId > 0 && mEpisodeGridView != null) {
            MRWebVideoInfoGridAdapter adapter = (MRWebVideoInfoGridAdapter) mEpisodeGridView.getAdapter();
            if (adapter != null) {
                adapter.selectChangeItem(mEpisodeGridView, webVideoItemId);
            }
        }
        initDetailScrollView(videos, webVideoItemId);
    }

    private void changeSourceStatus(Site site) {
        if (site != null) {
            Button sourceButton = (Button) findViewById(R.id.WebVideoInfoSiteSourceButton);
            // Button text is the source label resource followed by the site's name.
            sourceButton.setText(getContext().getString(R.string.webvideoinfo_videosource) + site.name);
        }
    }

    /**
     * Makes the grid redraw its items so updated download states appear.
     */
    public void changeDownloadStatus() {
        if (mEpisodeGridView != null) {
            MRWebVideoInfoGridAdapter adapter = (MRWebVideoInfoGridAdapter) mEpisodeGridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Recycles both adapters and clears the video and intro, after which most methods return
     * early. The observer stays registered until the view is detached.
     */
    public void dismissView() {
        if (mEpisodeGridView != null) {
            MRWebVideoInfoGridAdapter adapter = (MRWebVideoInfoGridAdapter) mEpisodeGridView.getAdapter();
            if (adapter != null) {
                adapter.recycle();
            }
            mEpisodeGridView = null;
        }
        if (mNavScrollViewAdapter != null) {
            mNavScrollViewAdapter.recycle();
            mNavScrollViewAdapter = null;
        }
        mWebVideo = null;
        mWebVideoIntro = null;
    }

    @Override
    public void notify(String key, Object extra, final Object videoItem) {
        if ("notify_webvideoitem_changed".equals(key) && mEpisodeGridView != null && videoItem != null) {
            final MRWebVideoInfoGridAdapter adapter = (MRWebVideoInfoGridAdapter) mEpisodeGridView.getAdapter();
            if (adapter != null) {
                Utility.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.selectChangeItem(mEpisodeGridView, ((WebVideoItem) videoItem).id);
                    }
                });
            }
        }
    }
}
