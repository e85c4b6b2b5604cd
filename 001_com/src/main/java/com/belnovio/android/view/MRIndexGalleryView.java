/*
 * Extends ViewPager to advance pages on its own every 3000 ms, turn short taps into item-click
 * callbacks and keep parent views from taking over its gestures. A Handler created on the
 * constructing thread runs AutoSwitchRunnable, which steps one page and reposts itself.
 * startSwitch and stopSwitch add and remove that posting, and every touch event restarts the
 * countdown.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class MRIndexGalleryView extends ViewPager
{

    public static interface OnPagerItemClickListener {
        public void itemClicked(final int position); 
    }

    private Handler _autoSwitchHandler;
    private Runnable _autoSwitchRunnable;
    
    /**
     * X positions of the last press and release, compared in onTouchEvent to tell taps from
     * swipes.
     */
    float oldX=0,newX=0;
    /**
     * Largest horizontal movement, in pixels, still treated as a tap.
     */
    float sens = 5;
    
    private OnPagerItemClickListener mItemClickListener = null;
    
    private class AutoSwitchRunnable implements Runnable {

        /**
         * Held weakly so a pending post does not by itself keep the pager alive.
         */
        private WeakReference<MRIndexGalleryView> mContext;
        public AutoSwitchRunnable(MRIndexGalleryView context) {
            mContext = new WeakReference<MRIndexGalleryView>(context);
        }
        @Override
        public void run() {
            MRIndexGalleryView mContext = this.mContext.get();
            if (mContext != null) {
                PagerAdapter adapter = mContext.getAdapter();
                if (adapter != null) {
                    int nextPosition = mContext.getCurrentItem();
                    // Wraps after the last page. With 4 pages, page 3 goes to 0 and page 1 goes to
                    // 2. The jump is made without animation.
                    if (nextPosition >= mContext.getAdapter().getCount() - 1) {
                        nextPosition = 0;
                    } else {
                        nextPosition++;
                    }
                    mContext.setCurrentItem(nextPosition, false);
                }
            }
            // Reposted even when no adapter is set, so switching starts working once one is.
            _autoSwitchHandler.postDelayed(_autoSwitchRunnable, 3000);
        }
    }
 
    public MRIndexGalleryView(Context context) {
        super(context);
        initial();
    }
    
    public void setOnPagerItemClickListener(OnPagerItemClickListener listener)
    {
    	this.mItemClickListener = listener;
    }
    

    public MRIndexGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }
    
    private void initial() 
    {
        // The Handler binds to the Looper of the thread running the constructor.
        _autoSwitchHandler = new Handler();
        _autoSwitchRunnable = new AutoSwitchRunnable(this);
        setFadingEdgeLength(0);
        setStaticTransformationsEnabled(true);
        setClickable(true);
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        // Restarting on every event delays the next auto-switch until 3000 ms after the latest
        // touch.
        stopSwitch();
        startSwitch();
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
    
            oldX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
        	// Example: a press at x 100 and a release at 103 differ by 3, which is under sens, so
        	// itemClicked gets the current page. A release at 120 counts as a swipe and reports
        	// nothing.
        	newX = event.getX();
            
            // A release close to the press point counts as a tap on the current page
            if (Math.abs(oldX - newX) < sens) 
            {
            	if(mItemClickListener != null) {
            		mItemClickListener.itemClicked(this.getCurrentItem());
            	}
            	
            	// ViewPager still gets the tap's ACTION_UP so a dragged page can settle.
            	return super.onTouchEvent(event);
            } 
            oldX = 0;newX = 0;
			break;
		}
        return super.onTouchEvent(event);
    }

    public void startSwitch() {
        stopSwitch();
        if (_autoSwitchHandler != null) {
            _autoSwitchHandler.postDelayed(_autoSwitchRunnable, 3000);
        }
    }

    public void stopSwitch() {
        if (_autoSwitchHandler != null) {
            _autoSwitchHandler.removeCallbacks(_autoSwitchRunnable);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For the length of a gesture the parent is asked not to intercept touches, and it is
        // released on up or cancel.
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL)
            getParent().requestDisallowInterceptTouchEvent(false);
        else
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
