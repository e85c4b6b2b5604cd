package com.belnovio.android.adapter;

import android.widget.BaseAdapter;

/**
 * Adapter that its owner calls recycle() on when the list goes away, to drop data and listeners.
 */
public abstract class MRRecycleAdapter extends BaseAdapter {
	public abstract void recycle();
}
