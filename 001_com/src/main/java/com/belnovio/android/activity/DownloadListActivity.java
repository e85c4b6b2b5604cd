/*
 * Shows a list of downloads filtered by the launching intent: Type 1 shows entries not yet
 * downloaded, a non-zero WebVideoId shows those of one web video, and otherwise all entries are
 * shown grouped. onCreate reads the extras and builds the top bar, whose title follows the same
 * three cases. onAttachedToWindow then calls showData, which posts a progress bar to MainHandler
 * and, 50 ms later, builds the list there and hands it to DownloadListView. The right top-bar
 * button toggles edit mode through setEditing and is disabled whenever the list is empty. A static
 * instance field exposes the live activity until onDestroy clears it.
 */
package com.belnovio.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.belnovio.android.view.DownloadListView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.model.Downloading;
import com.belnovio.model.WebVideo;
import com.belnovio.util.DBHelper;
import com.belnovio.util.MRUtility;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListActivity extends MRBaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInsatnce returns null before creation and
	 * after destruction.
	 */
	private static DownloadListActivity _instance = null;
	public static DownloadListActivity getInsatnce() {
		return _instance;
	}
	
	private DownloadListView _listView;
	/**
	 * _type 1 selects the in-progress view, and a non-zero _webVideoId selects one web video, with
	 * -999 taking the web title; both default to 0 when the intent has no extras.
	 */
	private int _type, _webVideoId;
	private MRTopBar _topBar;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        _listView = new DownloadListView(this);
        setContentView(_listView);
        
        Bundle bundle = getIntent().getExtras();
        _type = 0;
        _webVideoId = 0;
        // Bundle.getInt falls back to 0 for a missing key, so a bundle holding only one of the
        // keys leaves the other at 0.
        if(bundle != null && bundle.size() > 0){
        	_type = bundle.getInt("Type", 0);
            _webVideoId = bundle.getInt("WebVideoId", 0);
        }

        initTopBar();
	}

	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The list is rebuilt each time the window attaches, not in onCreate.
		showData();
	}

    private void initTopBar() {
        _topBar = MRTopBar.createMRTopBar(this, R.layout.topbarview_edit_back);
        getSupportActionBar().setCustomView(_topBar);
        //set listener for left button
        _topBar.setLeftButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //set listener for right button
        _topBar.setRightButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is the current edit flag, so each tap flips it.
                setEditing(!v.isSelected());
            }
        });

        String title = getString(R.string.donwloadlist_title);
        // _type 1 wins over _webVideoId, e.g. Type 1 with WebVideoId 5 still shows the downloading
        // title; a WebVideoId with no matching WebVideo keeps the default donwloadlist_title.
        if(_type == 1)
            title = getString(R.string.downloadlist_ing_title);
        else if (_webVideoId != 0) {
            if (_webVideoId == -999) {
                title = getString(R.string.downloadlist_web_title);
            } else {
                WebVideo webVideo = WebVideo.getWebVideoById(_webVideoId);
                if(webVideo != null)
                    title = webVideo.name;
            }
        } else {
            title = getString(R.string.downloadlist_all_title);
        }

        _topBar.setTitle(title);
    }

    /**
     * Keeps the right button's selected state and the list view's edit mode in step; the click
     * listener above reads that selected state back.
     */
    public void setEditing(boolean b) {
        ImageButton imageButton = (ImageButton)_topBar.getRightView();
        imageButton.setSelected(b);
        _listView.setEditing(b);
    }

    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    public void showData() {
        // The progress bar is posted first, and the list build runs 50 ms later on the same
        // handler.
        MainHandler.post(new Runnable(){
            @Override
            public void run() {
                showProgressBar();
            }
        });
        MainHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                boolean bShowGroup = false;
                ArrayList<Downloading> downloadings = new ArrayList<Downloading>();
                // Type 1 keeps only entries whose status is not DOWNLOADED.
                if(_type == 1){
                	ArrayList<Downloading> dll = Downloading.getDownloading();
                	if(dll != null)
                	for (Downloading item : dll) 
                	{
						// On Xiaomi devices, list local downloads and those matching the stored MAC address
						if (MRUtility.isXIAOMI()) 
                		{
                			DBHelper db;
        					db = DBHelper.getInstance("main.db");
        					// Returning here ends run early, skipping showDownloading and
        					// closeProgressBar.
        					if(db == null)
        						return;
        					String query = String.format("select * from MacAdresse");
        					ArrayList<HashMap<String, Object>> result = db.query(query);
        					db.close();
        					// Entries with dlType 0 that are not DOWNLOADED are kept without the
        					// MAC check; any other entry needs dlMac equal to the adresse column
        					// of the first MacAdresse row, and is dropped if the table has no
        					// rows.
        					if(item.dlType == 0 && item.status != Downloading.DOWNLOADSTATUS.DOWNLOADED) {
        						downloadings.add(item);
        						continue;
        					}
        					if(result.size() > 0) {
	        					String macAdresseString = (String)result.get(0).get("adresse");
	        									       
	        					if(macAdresseString.equals(item.dlMac))
								if(item.status != Downloading.DOWNLOADSTATUS.DOWNLOADED)
									downloadings.add(item);
        					}
						}
                		else
                		{
                			if(item.status != Downloading.DOWNLOADSTATUS.DOWNLOADED)
   								downloadings.add(item);
                		}
                	}
                }
                else if (_webVideoId != 0) {
                    // bShowGroup is true for both the web-video and all-downloads views and false
                    // only for Type 1.
                    bShowGroup = true;
                    downloadings = Downloading.getDownloadingByWebVideoId(_webVideoId);
                }
                else {
                    bShowGroup = true;
                    if (MRUtility.isXIAOMI()) 
                    {
                    	ArrayList<Downloading> dll = Downloading.getDownloading();
                    	if(dll != null)
                    	for (Downloading item : dll) 
                    	{
                    		DBHelper db;
	    					db = DBHelper.getInstance("main.db");
	    					if(db == null)
	    						return;
	    					String query = String.format("select * from MacAdresse");
	    					ArrayList<HashMap<String, Object>> result = db.query(query);
	    					db.close();
    						// In the all view, dlType 0 entries are kept whatever their status;
    						// other entries need a matching dlMac.
    						if(item.dlType == 0) {
    							downloadings.add(item);
    							continue;
    						}
    						if(result.size() > 0)    					
    						{
                    			String macAdresseString = (String)result.get(0).get("adresse");
                    			if(macAdresseString.equals(item.dlMac))
                    				downloadings.add(item);
    						}
                    	}
                    } else {
	                    downloadings = Downloading.getDownloading();
                    }
                }
                _listView.showDownloading(downloadings, bShowGroup);
                ImageButton button = (ImageButton)_topBar.getRightView();
                // An empty or null list leaves edit mode and disables the edit button so it cannot
                // be re-entered.
                if(downloadings == null || downloadings.size() == 0){
                    if(button.isSelected()){
                        setEditing(false);
                    }
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
                closeProgressBar();
            }
        }, 50);
    }

}
