package com.belnovio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.molivideo.android.R;

/**
 * ListView with pull to refresh: dragging down from the top opens a spinner header, and letting go
 * once it is fully open calls onRefresh; onRefreshComplete closes it. A load-more footer, shown once
 * a load-more listener is set, calls onLoadMore each time the end of the list comes into view while
 * updateMoreView says more can be loaded. Drags report their direction when it changes: 0 towards
 * the top, 1 towards the end.
 */
public class MRRefreshList extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnScrollOrientationChangedListener {
		void OnScrollOrientaionChanged(int orientation);
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener mRefreshListener;
	private OnScrollOrientationChangedListener mOrientationListener;
	private OnLoadMoreListener mLoadMoreListener;
	private LinearLayout mRefreshView;
	private LinearLayout mMoreView;
	private LinearLayout mMoreContent;
	private ProgressBar mMoreProgress;
	private TextView mMoreTitle;
	private TextView mMoreSubtitle;
	private boolean mRefreshing, mCanLoadMore = true, mAtEnd;
	private float mDownY = -1, mLastY;
	private int mOrientation, mRefreshHeight, mTouchSlop;

	public MRRefreshList(Context context) {
		super(context);
		init(context);
	}

	public MRRefreshList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MRRefreshList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshView = new LinearLayout(context);
		mRefreshView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mRefreshView.addView(new ProgressBar(context));
		showRefreshView(-1);
		addHeaderView(mRefreshView, null, false);

		mMoreView = new LinearLayout(context);
		mMoreContent = new LinearLayout(context);
		mMoreContent.setGravity(Gravity.CENTER);
		mMoreProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mMoreTitle = new TextView(context);
		mMoreTitle.setText(R.string.webvideo_loading);
		mMoreSubtitle = new TextView(context);
		mMoreContent.addView(mMoreProgress);
		mMoreContent.addView(mMoreTitle);
		mMoreContent.addView(mMoreSubtitle);
		mMoreView.addView(mMoreContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mRefreshHeight));
		SetLoadMoreViewVisiable(false);
		addFooterView(mMoreView, null, false);
		setOnScrollListener(this);
	}

	/** Opens the header this high (below 0 closes it); the spinner shows once it is fully open. */
	private void showRefreshView(int height) {
		mRefreshView.getChildAt(0).setVisibility(height >= mRefreshHeight ? View.VISIBLE : View.GONE);
		mRefreshView.setMinimumHeight(Math.max(height, 0));
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	/** Watches every touch, including those the rows take, to track the pull and the direction. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mDownY = isAtTop() ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(y - mLastY) > mTouchSlop) {
				setOrientation(y > mLastY ? 0 : 1);
				mLastY = y;
			}
			if (mDownY < 0 && isAtTop())
				mDownY = y;
			if (mDownY >= 0 && mRefreshListener != null && !mRefreshing)
				showRefreshView(y > mDownY ? (int) Math.min((y - mDownY) / 2, mRefreshHeight) : -1);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDownY >= 0 && mRefreshListener != null && !mRefreshing) {
				if (ev.getAction() == MotionEvent.ACTION_UP && (y - mDownY) / 2 >= mRefreshHeight) {
					mRefreshing = true;
					showRefreshView(mRefreshHeight);
					mRefreshListener.onRefresh();
				} else
					showRefreshView(-1);
			}
			mDownY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setOrientation(int orientation) {
		if (orientation != mOrientation) {
			mOrientation = orientation;
			if (mOrientationListener != null)
				mOrientationListener.OnScrollOrientaionChanged(orientation);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean atEnd = totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (atEnd && !mAtEnd && mCanLoadMore && mLoadMoreListener != null && mMoreContent.getVisibility() == View.VISIBLE)
			mLoadMoreListener.onLoadMore();
		mAtEnd = atEnd;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnScrollOrientationChangedListener(OnScrollOrientationChangedListener listener) {
		mOrientationListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
		SetLoadMoreViewVisiable(listener != null);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		showRefreshView(-1);
	}

	/** A null text keeps the old one; loading false shows the list as complete and stops onLoadMore. */
	public void updateMoreView(String title, String subtitle, boolean loading) {
		if (title != null)
			mMoreTitle.setText(title);
		if (subtitle != null)
			mMoreSubtitle.setText(subtitle);
		mMoreProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mCanLoadMore = loading;
	}

	public void SetLoadMoreViewVisiable(boolean visible) {
		mMoreContent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void removeMoreView() {
		removeFooterView(mMoreView);
	}
}
