/*
 * Lays the live-room items of its superclass out as rows of getColumnsPerRow() cells, so a plain
 * list view shows a grid. Each row position maps to that many consecutive items, and getCount
 * rounds up so a short last row still appears. getView builds a container of equal-weight cells
 * once, then fills or empties each cell through the superclass's getView. The same object also
 * listens for scroll state and locks the shared image loader during flings, unlocking it and
 * lifting its load limit once scrolling stops.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.belnovio.android.util.MRImageLoader;
import com.belnovio.model.LiveRoom;
import com.molivideo.android.R;

import java.util.ArrayList;

public class LiveVideoGridAdapter extends MRLiveVideoAdapter implements AbsListView.OnScrollListener
{

	public LiveVideoGridAdapter(Context pcontext, ArrayList<LiveRoom> videos) 
	{
		super(pcontext, videos);
		// Drops image requests still queued from an earlier list before this grid starts binding.
		MRImageLoader.getImageLoader().clearLoadQueue();
	}
	
	public int getColumnsPerRow()
	{
		return 2;
	}
	
	@Override
	public final int getCount()
	{
		int columns = getColumnsPerRow();
		// For example, 5 items in 2 columns gives ceil(2.5) = 3 rows, and the last row has one
		// filled cell.
		return (int) Math.ceil((double)super.getCount()/columns);
	}
	
	@Override
	public Object getItem(int position)
	{
		// Returns null because a row stands for several items, not one.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	// Each row holds getColumnsPerRow() item views of the underlying adapter.
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		int columns = getColumnsPerRow();
		LinearLayout container = null;
		if(convertView == null){			
			LayoutInflater iflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			container = (LinearLayout) iflater.inflate(
					R.layout.sectioned_grid_container_live, null);

			for (int i = 0; i < columns; i++) {
				LinearLayout inner = new LinearLayout(parent.getContext());
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				// Weight 1 on every cell splits the container's space equally between the columns.
				layoutParam.weight = (float)1;
				inner.setLayoutParams(layoutParam);
				
				inner.setGravity(Gravity.CENTER);
				container.addView(inner);
			}
		} else {
			container = (LinearLayout) convertView;
		}
		
		for (int i = 0; i < container.getChildCount(); i++) {
			LinearLayout layout = (LinearLayout) container.getChildAt(i);

			// The first item of a row is position times columns, so row 2 with 2 columns covers
			// items 4 and 5.
			int pos = position * (columns) + i;
			if (pos < super.getCount()) {
				if(layout.getChildCount() > 0) {
					// Passing the cell's existing child as convertView lets the superclass rebind
					// it in place, so the returned view is the same one and need not be added
					// again.
					super.getView(pos, layout.getChildAt(0), parent);
				} else {
					View v = super.getView(pos, null, parent);
					layout.addView(v);
				}
			} else if(layout.getChildCount() > 0) {
				// Cells past the last item are emptied so a reused row does not show stale items;
				// a later bind inflates a fresh child.
				layout.removeAllViews();
			}

		}

		return container;
	}

	/**
	 * Remembers whether the last gesture was a touch scroll or a fling, so the idle case knows
	 * what to undo; 0 is the idle state.
	 */
	private int last_scroll_state = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        	// After a fling the loader is both unlocked and unlimited; after a touch scroll only
        	// the limit is lifted, since touch scrolling already unlocked it.
        	if(last_scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
        		MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
        		MRImageLoader.getImageLoader().unlock();
        	} else if(last_scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        		MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
        	}
        	last_scroll_state = 0;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	last_scroll_state = scrollState;
        	// A touch scroll releases any lock left by an earlier fling so images keep loading
        	// while the finger moves.
        	MRImageLoader.getImageLoader().unlock();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        	// Hold image loading while flinging.
        	MRImageLoader.getImageLoader().lock();
        	last_scroll_state = scrollState;
            break;
        default:
            break;
        }
	}

	/**
	 * Left empty, so unlike the superclass this does not clear the list.
	 */
	@Override
	public void recycle() {
	}


}
