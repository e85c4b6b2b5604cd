/*
 * Builds the guide as a ViewPager in code, with no layout file. Its adapter makes a new
 * ShareHelpView for a position when the pager asks for it and removes that view when the pager
 * releases it.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.view.ShareHelpView;

/**
 * The first-run guide: three ShareHelpView pages; the last page's start button closes it.
 */
public class ShareHelpActivitys extends Activity {
	private static final int PAGE_COUNT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new ShareHelpView(ShareHelpActivitys.this, position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view here keeps the pager from holding every page it has shown.
				container.removeView((View) object);
			}
		});
		setContentView(pager);
	}
}
