/*
 * Shows the download entries of one web video above a bar showing storage use.
 * initCacheWebVideoInfo must be called with a positive video id before anything is filled in. It
 * measures the download folder with StatFs for the bar, then loads the list. The edit button puts
 * the list into editing mode and hides the bottom bar, and the list's onDone callback shows the
 * bar again. refreshDownloadListView can be called again to reload the entries, and it disables
 * the edit button when there are none.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.model.Downloading;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

public class WebvideoInfoCacheLayout extends LinearLayout implements DownloadListView.DownloadListViewDelegate{

	/**
	 * 0 until initCacheWebVideoInfo is called; a non-positive id leaves the panel unfilled.
	 */
	private int currentVideoId;
	public DownloadListView mDownloadListView = null;
	public WebvideoInfoCacheLayout(Context context) {
		super(context);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.webvideoinfocachelayout, this, true);
		addListener();
	}
	public WebvideoInfoCacheLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.webvideoinfocachelayout, this, true);
		addListener();
	}
	private void addListener()
	{
		Button cancelButton = (Button)findViewById(R.id.WebVideoInfoCacheLayoutEditButton);
		cancelButton.setOnClickListener(new WebVideoInfoButtonClick());
	}
	public void initCacheWebVideoInfo(int webVideoId)
	{
		currentVideoId = webVideoId;
		if(currentVideoId > 0)
		{
			initCacheBottomLayout();
			refreshDownloadListView();
		}
	}
	public void refreshDownloadListView()
	{
		ArrayList<Downloading> webVideoDownloadings = Downloading.getDownloadingByWebVideoId(currentVideoId);
		if(mDownloadListView==null)
			mDownloadListView = (DownloadListView) findViewById(R.id.WebVideoInfoCacheDownloadListView);
		if(mDownloadListView!=null){
			// The delegate is set on every refresh, so onDone always reaches this layout.
			mDownloadListView.delegate = this;
			mDownloadListView.showDownloading(webVideoDownloadings, true);
			Button cancelButton = (Button)findViewById(R.id.WebVideoInfoCacheLayoutEditButton);
			// With no entries left while editing has hidden the bar, editing is ended and the bar
			// restored, and the edit button is greyed out.
			if(webVideoDownloadings==null || webVideoDownloadings.size()==0){
				View bottomView = findViewById(R.id.WebVideoInfoCacheBottomLayout);
				if(bottomView.getVisibility() == View.GONE){
					mDownloadListView.setEditing(false);
					bottomView.setVisibility(View.VISIBLE);
				}
				cancelButton.setEnabled(false);
				cancelButton.setTextColor(getResources().getColor(R.color.color_brower_disable));
			}
			else{
				cancelButton.setEnabled(true);
				cancelButton.setTextColor(Color.BLACK);
			}
		}
	}
	private void initCacheBottomLayout()
	{
		TextView totalText = (TextView)findViewById(R.id.TotalMemory);
		TextView freeText = (TextView)findViewById(R.id.availMemory);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics(); 
		// The bar's width is the screen width minus 70dp in pixels: for example 1080 px at density
		// 3 gives 1080 - 210 = 870.
		float totalWidth = dm.widthPixels - 70*dm.density;
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.TotalMemoryLayout);
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String downloadingPath = Setting.getDownloadingFolder();
			File paths = new File(downloadingPath);
			// If the folder is not a directory, both texts and the padding keep their layout
			// values.
			if(paths.isDirectory())
			{
				StatFs statFs = new StatFs(downloadingPath);
				long dwBlockSize = statFs.getBlockSize();
				long dwAvailable = statFs.getAvailableBlocks();
				long totalBlocks = statFs.getBlockCount();
				// Bytes are counted as a long and whole-divided down to MB; 4096-byte blocks times
				// 500,000 free blocks gives 1953 MB.
				int availMemory = (int)((dwBlockSize*dwAvailable)/1024/1024) ; // M
				int totalMemory = (int)((dwBlockSize*totalBlocks)/1024/1024);
				
				// Only totals above 1024 MB switch to GB, so 1953 MB shows as "1.9GB" while
				// exactly 1024 stays "1024MB".
				if(totalMemory>1024){
					float total = (float)(totalMemory * 1.0 / 1024.0);
					totalText.setText(String.format("%s%3.1fGB",getContext().getString(R.string.space_totaltext),total));
				}else
					totalText.setText(String.format("%s%dMB",getContext().getString(R.string.space_totaltext),totalMemory));
				if(availMemory>1024)
				{
					float tats = (float)(availMemory * 1.0 / 1024.0);
					freeText.setText(String.format("%s%3.1fGB",getContext().getString(R.string.extraText),tats));
				}else
					freeText.setText(String.format("%s%dMB",getContext().getString(R.string.extraText),availMemory));
				// Right padding is the free share of the width: 25% free on 870 px gives 217 px.
				// Zero total blocks gives NaN, which the int cast turns into 0.
				float bir = (float)(((dwAvailable*1.0)/(totalBlocks*1.0))*1.0);
				linearLayout.setPadding(0, 0, (int)(totalWidth*bir), 0);
			}
		}
		else
		{
			// Storage that is not mounted shows zero sizes and no padding.
			totalText.setText("0MB");
			freeText.setText("0MB");
			linearLayout.setPadding(0, 0, 0, 0);
		}
	}
	
	class WebVideoInfoButtonClick implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.WebVideoInfoCacheLayoutEditButton:
					if(mDownloadListView!=null){
						mDownloadListView.setEditing(true);
						findViewById(R.id.WebVideoInfoCacheBottomLayout).setVisibility(View.GONE);
					}
					break;
			}
		}
	}
	@Override
	public void onDone() {
		findViewById(R.id.WebVideoInfoCacheBottomLayout).setVisibility(View.VISIBLE);
	}
}
