/*
 * Extends MRRefreshList, so list positions count its header views, the refresh header among them,
 * before the adapter's rows; both drawing and clicks subtract them. After the rows are drawn,
 * dispatchDraw asks the adapter for the header of the first visible row's section, lays it out at
 * the list's inner width and paints it over the top. If the next section's header row is closer
 * than that header's height, the pinned header is shifted up by the overlap.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.belnovio.android.adapter.SectionedBaseAdapter;
import com.belnovio.android.widget.MRRefreshList;

/**
 * List of a SectionedBaseAdapter that draws the header of the section at the top over the rows;
 * the next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends MRRefreshList {
	/**
	 * Null when the adapter is not a SectionedBaseAdapter, which turns pinning off.
	 */
	private SectionedBaseAdapter mAdapter;
	/**
	 * Passed back to getSectionHeaderView as the view to reuse; cleared with each new adapter.
	 */
	private View mHeader;

	/** Reports taps by section: rows to onItemClick, section headers to onSectionClick. */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {
		private int mHeaderCount;

		/** headerCount: the list's header views, which come before the adapter's rows. */
		public OnItemClickListener(int headerCount) {
			mHeaderCount = headerCount;
		}

		public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
			Object adapter = parent.getAdapter();
			if (adapter instanceof HeaderViewListAdapter)
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			int position = rawPosition - mHeaderCount;
			// Taps on the list's own header or footer views fall outside the adapter's range and
			// are ignored.
			if (!(adapter instanceof SectionedBaseAdapter) || position < 0 || position >= ((SectionedBaseAdapter) adapter).getCount())
				return;
			SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
			int section = sectioned.getSectionForPosition(position);
			int inSection = sectioned.getPositionInSectionForPosition(position);
			// A negative position within the section marks the section's header row.
			if (inSection < 0)
				onSectionClick(parent, view, section, id);
			else
				onItemClick(parent, view, section, inSection, id);
		}

		public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
	}

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
		mHeader = null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount())
			return;
		mHeader = mAdapter.getSectionHeaderView(mAdapter.getSectionForPosition(position), mHeader, this);
		if (mHeader == null || mHeader.getVisibility() != View.VISIBLE)
			return;
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Laid out at the origin; the canvas translation below places it.
		mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
		int top = 0;
		// Scans the visible rows after the first for the next section header.
		for (int i = 1; i < getChildCount() && position + i < mAdapter.getCount(); i++) {
			if (mAdapter.isSectionHeader(position + i)) {
				// Example: a 40px header with the next section header row at top 25 gives -15,
				// pushing the pinned header up 15px; at 40 or lower it stays at 0.
				top = Math.min(0, getChildAt(i).getTop() - mHeader.getMeasuredHeight());
				break;
			}
		}
		// Save and restore keep the translation from affecting any later drawing.
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		mHeader.draw(canvas);
		canvas.restore();
	}
}
