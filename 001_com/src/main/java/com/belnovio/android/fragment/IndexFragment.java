/*
 * Loads two lists of videos and shows them on one screen: a paging gallery of poster videos as the
 * list header, and a sectioned three-column grid of recommended videos below it. onActivityCreated
 * posts MESSAGE_TASK_READY one second later, and that message starts both WebApi requests; a
 * pull-to-refresh goes through MESSAGE_REFRESH and refresh instead. Each request's cookie comes
 * back in RequestComplete as the Message code, so handleMessage can store the matching list.
 * setupViews builds the adapters only after both flags are set. Null or empty results go to
 * RequestError, which keeps any earlier adapter or else shows the empty view.
 */
package com.belnovio.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.MRSlidingBaseActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.SearchActivity;
import com.belnovio.android.adapter.MRImageGalleryAdapter;
import com.belnovio.android.adapter.MRWebVideoListAdapter;
import com.belnovio.android.adapter.SectionedGridAdapter;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MREmptyView;
import com.belnovio.android.view.MRIndexGalleryView;
import com.belnovio.android.view.PinnedHeaderListView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.util.MRUtility;
import com.belnovio.util.WebApi;
import com.molivideo.android.R;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class IndexFragment extends MRBaseFragment implements
        AsyncRequest,
        MRRefreshList.OnScrollOrientationChangedListener,
        MRRefreshList.OnRefreshListener{

    private PinnedHeaderListView _listView;
    private MRIndexGalleryView _galleryView;
    /**
     * RequestComplete uses the request cookie as Message.what, so the poster and recommend codes
     * must stay distinct from the TASK_READY and REFRESH codes.
     */
    private final int MESSAGE_REQUESTCOMPLETE_POSTER = 0x01;
    private final int MESSAGE_REQUESTCOMPLETE_RECOMMEND = 0x02;
    private final int MESSAGE_TASK_READY = 0x03;
    private final int MESSAGE_REFRESH = 0x04;
    /**
     * handleMessage replaces both lists whole with each request's result; nothing is copied or
     * merged.
     */
    private ArrayList<WebVideo> _recommendImageList = new ArrayList<WebVideo>();
    private ArrayList<Pair<String, ArrayList<WebVideo>>> _gridList = new ArrayList<Pair<String, ArrayList<WebVideo>>>();
    /**
     * refresh sets these to false, and only a non-empty result sets them to true, so setupViews
     * waits for a fresh pair of results.
     */
    private boolean poster_complete = false;
    private boolean list_complete = false;

    private MREmptyView mEmptyView = null;

    /**
     * Both result handlers call this, so the first arrival returns early and the second builds the
     * adapters; e.g. poster arrives (true, false) and returns, then recommend arrives (true, true)
     * and builds. New adapters replace the old ones on each successful pair.
     */
    protected void setupViews(){
        // Only build the views once both the poster and the recommend lists have arrived
        if (_recommendImageList == null || _recommendImageList.size() <= 0 || list_complete == false || poster_complete == false)
            return;
        // The gallery adapter also acts as the pager's click listener.
        MRImageGalleryAdapter galleryAdapter = new MRImageGalleryAdapter(_galleryView,getActivity(),_recommendImageList);
        _galleryView.setAdapter(galleryAdapter);
        _galleryView.setOnPagerItemClickListener(galleryAdapter);
        
        RecommendVideoAdapter adapter = new RecommendVideoAdapter(getActivity(), _gridList);
        _listView.setAdapter(adapter);
        if (mEmptyView != null)
            _listView.setEmptyView(mEmptyView);

        galleryAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        
        // The progress bar opened by refresh or MESSAGE_TASK_READY closes only here or in
        // RequestError, which an empty result also reaches.
        this.closeProgressBar();
    }
    @Override
    public void onDetach(){
        if (_galleryView != null)
            _galleryView.stopSwitch();
        super.onDetach();
    }

    /**
     * The gallery's automatic paging is stopped whenever the fragment pauses or detaches, and
     * restarted on resume.
     */
    @Override
    public void onPause() {
        if (_galleryView != null)
            _galleryView.stopSwitch();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (_galleryView != null)
            _galleryView.startSwitch();
        super.onResume();
    }
    /**
     * Adds no items; the search screen opens from the action bar's right button, set in
     * onActivityCreated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean ret = false;
        // Matches the item by its title text, not by id, so the title string must stay equal to
        // R.string.search_title.
        if (mi.getTitle().equals(getString(R.string.search_title))){

            Intent intent = new Intent(getActivity(), SearchActivity.class);
            getActivity().startActivity(intent);
            ret = true;
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.webvideo_recommand_activity, container, false);

        _listView = (PinnedHeaderListView)root.findViewById(R.id.webvideo_recommand_list);
        // Inflated without a parent because onActivityCreated adds it as the list's header view,
        // not into root.
        _galleryView = (MRIndexGalleryView)inflater.inflate(R.layout.webvideo_recommand_header, null);
        
        this.setCustomActionBar(R.layout.mrtitleview_layout)
        .setTitle(getString(R.string.menu_index));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        final IndexFragment fragment = this;
        View.OnClickListener clickListener = new View.OnClickListener(){

            public void onClick(View v) {
                Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
                fragment.getActivity().startActivity(intent);                
            }
        };
        
        // The right button in the action bar opens SearchActivity, the same target as the search
        // menu item.
        this.getCustomActionBar().changeRightBtnBehavior(0, (View.OnClickListener)clickListener);
        
        if (_listView != null){
            _listView.setCacheColorHint(0);
            // The header goes in here, before setupViews gives the list any adapter.
            _listView.addHeaderView(_galleryView);
            _listView.setDivider(null);
            _listView.setOnRefreshListener(this);
            _listView.setOnScrollOrientationChangedListener(this);
            // The empty view is looked up in the activity, not in root, so it can be null; every
            // use checks for that.
            mEmptyView = (MREmptyView) getActivity().findViewById(R.id.EmptyView);
            if (mEmptyView != null) {
                mEmptyView.setMessage(getString(R.string.emptymsg_webvideo));
                mEmptyView.setVisibility(View.GONE);
            }
        }
        
        MRSlidingBaseActivity baseActivity = (MRSlidingBaseActivity)getActivity();
        // Touches on the gallery are ignored by the sliding menu, so they are left to the gallery.
        baseActivity.getSlidingMenu().addIgnoredView(_galleryView);
        // The first load starts one second after creation; if MainHandler is null, nothing loads
        // until a pull-to-refresh.
        if(MainHandler!=null){
            Message _message = Message.obtain();
            _message.what = MESSAGE_TASK_READY;
            MainHandler.sendMessageDelayed(_message, 1000);
        }
        
    }
    
    /**
     * With no network it only shows the network notice and sends no request, but it always ends
     * the pull indicator at the end.
     */
    public void refresh(){
        if (Utility.checkRealNetwork()) {
            poster_complete = false;
            list_complete = false;
            if (mEmptyView != null)
                mEmptyView.setVisibility(View.GONE);
            WebApi.getPosterWebVideo(IndexFragment.this, MESSAGE_REQUESTCOMPLETE_POSTER, false);
            WebApi.getRecommendWebVideo(IndexFragment.this, MESSAGE_REQUESTCOMPLETE_RECOMMEND, false);
            this.showProgressBar();
        }
        else
            MRUtility.showNetworkInfo(false);
        if(_listView!=null)
            _listView.onRefreshComplete();
    }

    
    /**
     * handleMessage changes views, so when there is no MainHandler the message goes through
     * Utility.runInUIThread. A null result counts as an error for that cookie.
     */
    public void RequestComplete(Object callbackCookie, final Object result) {
        if(result!=null) {
            final Message msg = Message.obtain();
            msg.what = (Integer)callbackCookie;
            msg.obj = result;
            if (MainHandler != null)
                MainHandler.sendMessage(msg);
            else
                Utility.runInUIThread(new Runnable() {
                    public void run() {
                        handleMessage(msg);
                    }
                });
        } else {
            // RequestError does not read the error id or the message, so 0 and "" only fill the
            // parameters.
            RequestError(callbackCookie, 0, "");
        }
    }

    /**
     * The progress bar closes at once, and the adapter check runs on the UI thread; _listView must
     * not be null by then.
     */
    public void RequestError(Object callbackCookie, int errorId,
            String errorMessage) {
        this.closeProgressBar();
        Utility.runInUIThread(new Runnable() {  
            public void run() {
                BaseAdapter adapter = null;
                ListAdapter theAdapter = _listView.getAdapter();
                // The list can hand back its adapter wrapped (as one with header views can), so it
                // is unwrapped to reach the BaseAdapter.
                if(theAdapter instanceof WrapperListAdapter) {
                    WrapperListAdapter wa = (WrapperListAdapter)theAdapter;
                    adapter = (BaseAdapter)wa.getWrappedAdapter();
                } else if (theAdapter instanceof BaseAdapter){
                    adapter = (BaseAdapter)theAdapter;
                }
                // An adapter exists only after an earlier load that succeeded; it is notified so
                // the old content stays. On a first load that fails there is no adapter, so the
                // empty view appears.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (mEmptyView != null)
                        mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });   
    }
    
    public void handleMessage(Message msg){
        switch(msg.what){
            case MESSAGE_REQUESTCOMPLETE_POSTER:
                // An unchecked cast: the poster request must return an ArrayList of WebVideo for
                // this cookie.
                _recommendImageList = (ArrayList<WebVideo>) msg.obj;
                if (_recommendImageList != null && _recommendImageList.size() > 0) {
                    poster_complete = true;
                    this.setupViews();
                } else {
                    // An empty poster list leaves poster_complete false, so a recommend list that
                    // arrives later will not build the views.
                    RequestError(msg.what, 0, "");
                }
                break;
            case MESSAGE_REQUESTCOMPLETE_RECOMMEND:
                _gridList = (ArrayList<Pair<String, ArrayList<WebVideo>>>) msg.obj;
                if (_gridList != null && _gridList.size() > 0) {
                    list_complete = true;
                    this.setupViews();
                } else {
                    RequestError(msg.what, 0, "");
                }
                break;
            // Shows the progress bar and the network notice before either request starts, whatever
            // the network state.
            case MESSAGE_TASK_READY:
                this.showProgressBar();
                MRUtility.showNetworkInfo(false);
                WebApi.getPosterWebVideo(this, MESSAGE_REQUESTCOMPLETE_POSTER, true);
                WebApi.getRecommendWebVideo(this, MESSAGE_REQUESTCOMPLETE_RECOMMEND, true);
                break;
            case MESSAGE_REFRESH:
                refresh();
                break;
        }
    }

    /**
     * Each Pair is one section: first is the header title, second is that section's videos.
     */
    public class RecommendVideoAdapter extends SectionedGridAdapter {
        private ArrayList<Pair<String, ArrayList<WebVideo>>> _gridList;
        public RecommendVideoAdapter(Context context, ArrayList<Pair<String, ArrayList<WebVideo>>> gridList) {
            super(context);
            _gridList = gridList;
        }
        
        /**
         * The loop returns the same section as _gridList.get(section) would, but it gives null for
         * a section out of range, and builds a new list adapter on each call.
         */
        public BaseAdapter getAdapterForSection(int section) {
            MRWebVideoListAdapter adapter = null;
            for (int index = 0;index<_gridList.size();index++) {
                if (index == section) {
                    Pair<String, ArrayList<WebVideo>> item = (Pair<String, ArrayList<WebVideo>>)_gridList.get(index);
                    adapter = new MRWebVideoListAdapter(item.second);
                    break;
                }
            }
            return adapter;
        }

        /**
         * Items are served by each section's adapter, so these per-item lookups return null and 0.
         */
        public Object getItem(int section, int position) {
            return null;
        }

        public long getItemId(int section, int position) {
            return 0;
        }

        public int getSectionCount() {
            return _gridList == null ? 0 : _gridList.size();
        }

        class HeaderViewHolder {
            public TextView title;
            public ImageView more;
        }

        public View getSectionHeaderView(final int section, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            ViewGroup view = null;
            // Recycled headers keep their holder in the view tag. The click listener is set again
            // on every bind because a reused view can show another section.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (ViewGroup)inflater.inflate(R.layout.webvideo_recommand_section_header, null);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);

                holder = new HeaderViewHolder();
                holder.title = (TextView)view.findViewById(R.id.header);
                holder.more = (ImageView)view.findViewById(R.id.section_more);
                view.setTag(holder);
            }else { 
                view = (ViewGroup)convertView; 
                holder = (HeaderViewHolder)view.getTag(); 
            }
            holder.title.setText(_gridList.get(section).first);
                holder.more.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        Integer category_id = section;
                        if (category_id != null) {
                            String category = _gridList.get(section).first;
                            // It navigates only when the title maps to a non-zero category id and
                            // a current player activity exists, and then it opens the fragment by
                            // the title itself.
                            Integer id = WebVideoCategory.getWebVideoCategoryId(category);
                            MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
                            if (instance != null && id != 0)
                                instance.showFragmentByMenuName(category);
                        }
                    }
                });
            return view;
        }
        /**
         * Each grid row holds three videos.
         */
        public int getColumnsPerRow() {
            return 3;
        }
    }
    /**
     * Orientation 0 shows the action bar, and any other value hides it.
     */
    public void OnScrollOrientaionChanged(int orientation) {
        if (orientation == 0)
            this.showActionBar();
        else
            this.hideActionBar();
    }

    /**
     * A pull-to-refresh is posted as MESSAGE_REFRESH, or handled at once when there is no
     * MainHandler, and then reaches refresh.
     */
    public void onRefresh() {
        Message msg = Message.obtain();
        msg.what = MESSAGE_REFRESH;
        if (MainHandler != null)
            MainHandler.sendMessage(msg);
        else
            handleMessage(msg);
    }
}
