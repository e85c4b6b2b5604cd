/*
 * Turns the flat video list of MRWebVideoListAdapter into rows of three. Each row is a horizontal
 * container with one equally weighted cell per column, and each cell holds a view built by the
 * parent adapter's getView. It also listens to list scrolling and drives the shared MRImageLoader:
 * the loader is locked during a fling, then the load limit is reset and the loader unlocked when
 * scrolling stops.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;

import com.belnovio.android.util.MRImageLoader;
import com.belnovio.model.WebVideo;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRWebVideoGridAdapter extends MRWebVideoListAdapter implements AbsListView.OnScrollListener{
	public MRWebVideoGridAdapter(ArrayList<WebVideo> webvideoList) {
		super(webvideoList);
		// Drops image requests queued for earlier lists before this grid starts loading its own.
		MRImageLoader.getImageLoader().clearLoadQueue();
	}
	
	public int getColumnsPerRow(){
		return 3;
	}
	
	@Override
	public final int getCount() {
		int columns = getColumnsPerRow();
		// Row count rounds up so a partial last row still appears. For example, 7 videos in 3
		// columns give ceil(7/3) = 3 rows.
		return (int)Math.ceil(((double)super.getCount()) / columns);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int columns = getColumnsPerRow();
		LinearLayout content = null;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			content = (LinearLayout) inflator.inflate(R.layout.sectioned_grid_container, null);
			for (int i = 0; i < columns; i++) {
				LinearLayout itemContainer = new LinearLayout(parent.getContext());
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				layoutParam.weight=1;
				itemContainer.setLayoutParams(layoutParam);
				itemContainer.setGravity(Gravity.CENTER);
				content.addView(itemContainer);
			}

		} else {
			content = (LinearLayout) convertView;
		}
		for (int i = 0; i < content.getChildCount(); i++) {
			LinearLayout itemContainer = (LinearLayout) content.getChildAt(i);
			// Maps a cell back to its flat index. Row 2, column 1 with 3 columns is video 7, which
			// is past the end of a 7-video list.
			int realPosition = position*columns + i;
			if(realPosition < super.getCount()){
				if (itemContainer.getChildCount() > 0) {
					// An existing cell view is passed back as convertView so the parent adapter
					// rebinds it in place instead of inflating a new one.
					super.getView(realPosition,itemContainer.getChildAt(0), parent);
				} else {
					View item = super.getView(realPosition,null, parent);
					itemContainer.addView(item);
				}
			}else{
				// Cells past the last video are emptied, so a recycled row does not keep showing
				// videos from its previous position.
				if (itemContainer.getChildCount() > 0) {
					itemContainer.removeAllViews();
				}	
			}
		}
		return content;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {}
	
	private int last_scroll_state = 0;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState){
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			last_scroll_state = scrollState;
			MRImageLoader.getImageLoader().unlock();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			MRImageLoader.getImageLoader().lock();
			last_scroll_state = scrollState;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// A fling ending resets the limit and unlocks the loader, because loading was locked
			// when the fling began. A touch scroll ending only resets the limit, since touch
			// scrolling already unlocked it.
			if (last_scroll_state == OnScrollListener.SCROLL_STATE_FLING){ // Fling finish
				MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
				MRImageLoader.getImageLoader().unlock();
			}else if (last_scroll_state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){ // Smooth scroll finish
				MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
			}
			last_scroll_state = 0;
			break;
		}
	}
}
