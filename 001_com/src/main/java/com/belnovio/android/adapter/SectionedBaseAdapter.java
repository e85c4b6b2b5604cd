package com.belnovio.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lays sections out as one list: each section is its header row followed by its items. With
 * sections of 2 and 3 items, position 0 is header 0, 1-2 are its items, 3 is header 1 and 4-6 its
 * items.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/** {section, position in the section}, the latter -1 on the section's header row. */
	private int[] locate(int position) {
		int section = 0;
		for (int sections = getSectionCount(); section < sections - 1; section++) {
			int size = getCountForSection(section) + 1;
			if (position < size)
				break;
			position -= size;
		}
		return new int[] { section, position - 1 };
	}

	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	public int getPositionInSectionForPosition(int position) {
		return locate(position)[1];
	}

	public boolean isSectionHeader(int position) {
		return locate(position)[1] < 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++)
			count += getCountForSection(section) + 1;
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : getItem(at[0], at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
	}
}
