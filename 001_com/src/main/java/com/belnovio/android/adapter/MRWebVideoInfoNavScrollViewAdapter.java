/*
 * Fills a horizontal layout with one clickable label per season (collection) of a video and keeps
 * exactly one label marked selected. During setup the selected label comes from the browse
 * history's season, or else the first label. The delegate is then asked whether it needs that
 * collection and, if so, told to switch to it. A tapped label is selected and reported the same
 * way. webVideoItemChange moves the mark to the label whose collection id matches. mSelectText
 * always holds the label most recently marked selected.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoCollection;
import com.belnovio.model.WebVideoItem;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRWebVideoInfoNavScrollViewAdapter {

	public interface WebVideoNavScorllViewDelegate{
		public void changeCurrentCollection(WebVideoCollection collection, int siteId);
		boolean isNeedChangeCollection(WebVideoCollection collection);
	}
	 
	private WebVideoNavScorllViewDelegate mDelegate = null;
	private int mWebVideoId = 0;
	private LinearLayout mNavScrollLayout = null;
	private Context mContext = null;
	private TextView mSelectText = null;
	
	public MRWebVideoInfoNavScrollViewAdapter(Context context, WebVideoNavScorllViewDelegate delegate){
		this.mDelegate = delegate;
		mContext = context;
	}
	
	public void initMRWebVideoInfoNavScrollView(LinearLayout navScrollLayout, int webVideoId, ArrayList<WebVideoCollection> seasonList){
		// A null layout or an empty or null season list leaves any existing labels untouched.
		if(navScrollLayout == null || seasonList == null || seasonList.size() == 0)return; 
		mWebVideoId = webVideoId;
		mNavScrollLayout = navScrollLayout;
		if(mNavScrollLayout != null){ 
			if(mNavScrollLayout.getChildCount() > 0){
				mNavScrollLayout.removeAllViews();
			}
			WebVideoItem currentItem = WebVideo.getWebVideoItemInWebvideoBrowerHistory(mWebVideoId);
			int seasonListSize = seasonList.size();
			int selectedIndex = -1;
			int firstIndex = -1;
			for(int i=0;i<seasonListSize;i++){
				WebVideoCollection temp = seasonList.get(i); 
				// Null seasons get no label. firstIndex records the first real one, which is the
				// first child added to the layout.
				if (temp == null) continue;
				if (firstIndex < 0) firstIndex = i;
				TextView itemText = createLabel(18.f);
				final WebVideoCollection collection = temp;
				itemText.setTag(temp);
				itemText.setText(temp.getCollectionTitle());
				itemText.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) { 					
						if(mDelegate != null){
							// The delegate decides whether the tapped season needs switching. On a
							// tap no site is passed, so -1 is sent.
							if(mDelegate.isNeedChangeCollection(collection)){ 
								int childCount = mNavScrollLayout.getChildCount();
								if(childCount > 0){
									if(mSelectText != null){
										setLabelSelect(false,mSelectText);
									} 
									TextView selectItemText = (TextView)v;
									setLabelSelect(true,selectItemText); 
									mDelegate.changeCurrentCollection(collection, -1);   
								}
							} 	
						} 
					} 
				});
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.topMargin = 8;
				params.bottomMargin = 8;
				params.leftMargin = 20; 
				if (i == seasonListSize - 1) {
					params.rightMargin = 20;
				}
				// A history item with a positive season id selects the label with that collection
				// id. Otherwise list position 0 is selected, which is skipped when that entry is
				// null.
				if(currentItem != null && currentItem.seasonId>0){
					if(currentItem.seasonId == temp.getCollectionId()){
						selectedIndex = i;
						setLabelSelect(true,itemText);
					}
				}else{
					if(i == 0){
						selectedIndex = i;
						setLabelSelect(true,itemText);
					}
				}   
				mNavScrollLayout.addView(itemText,params); 
			}
			
			// If nothing matched, the first added label is selected, so one label is always marked
			// after setup when any was created.
			if(selectedIndex < 0 && firstIndex >= 0){
				selectedIndex = firstIndex;
				setLabelSelect(true,(TextView)mNavScrollLayout.getChildAt(0));
			}
			
			// The site is carried over only from the history item, with -1 meaning none.
			int siteId = -1;
			if(currentItem != null && currentItem.siteId>0){
				siteId = currentItem.siteId;
			}
			
			WebVideoCollection cCollection = selectedIndex >= 0 ? seasonList.get(selectedIndex) : null;
			if(mDelegate != null)
			if(cCollection != null && mDelegate.isNeedChangeCollection(cCollection)){
				mDelegate.changeCurrentCollection(cCollection, siteId);
			}
		} 
	}
	
	private TextView createLabel(float floatFontSize){
		TextView mLabelView = null;
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.webvideoinfo_episodenavitem,null);
		mLabelView = (TextView) view.findViewById(R.id.WebVideoInfoNavItem);
		mLabelView.setTextSize(floatFontSize);
		return mLabelView;
	}
	
	/**
	 * Unselecting does not clear mSelectText, which keeps pointing at the last label that was
	 * selected.
	 */
	private void setLabelSelect(boolean isSelect, TextView labelView){
		labelView.setSelected(isSelect);
		if(isSelect){
			mSelectText = labelView;
		}
	}
	
	public void webVideoItemChange(int collectionId){
		if (mNavScrollLayout != null){
			int childCount = mNavScrollLayout.getChildCount();
			if (childCount > 0){
				if (mSelectText != null){ 
					setLabelSelect(false,mSelectText);
				}
				for (int i = 0; i < childCount; i++) {
					View view = mNavScrollLayout.getChildAt(i);
					if (view instanceof TextView){
						// Labels whose tag holds no collection count as id 0. If no label matches,
						// every label is left unselected.
						int mTabId=0;
							if(view.getTag() != null && view.getTag() instanceof WebVideoCollection) {
								WebVideoCollection col=(WebVideoCollection)view.getTag();
								mTabId=col.getCollectionId();
							}
							if (mTabId == collectionId) {
								setLabelSelect(true,(TextView)view);
								break;
							}
					}
				}
			}
		}
	}
	
	/**
	 * Drops the delegate, layout, context and selected label. Taps on existing labels then do
	 * nothing, and webVideoItemChange returns at once.
	 */
	public void recycle(){
		mDelegate = null;
		mNavScrollLayout = null;
		mContext = null;
		mSelectText = null;
	}
}
