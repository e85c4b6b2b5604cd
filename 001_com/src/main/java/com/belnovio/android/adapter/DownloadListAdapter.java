/*
 * Lays out download records in a sectioned list, either split into an in-progress section and a
 * finished section or all in one section. The constructor sorts the given list once by status; the
 * section methods then read the two lists, and getItemView builds DownloadCellView rows that carry
 * the editing flag and the shared bottom edit bar.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.android.view.DownloadCellView;
import com.belnovio.android.view.MRBottomEditBar;
import com.belnovio.model.Downloading;
import com.molivideo.android.R;

import java.util.ArrayList;

public class DownloadListAdapter extends SectionedBaseAdapter {

	private Context _context;
	private ArrayList<Downloading> _downloadings;
	private ArrayList<Downloading> _downloadeds;
	private boolean _showGroup;
	private boolean _editing;
	MRBottomEditBar _editBar;

	/**
	 * Leaves both lists null, so every section count comes out zero.
	 */
	public DownloadListAdapter() {

	}

	public DownloadListAdapter(Context context,
			ArrayList<Downloading> downloadList, boolean showGroup,
			boolean editing,MRBottomEditBar editBar) {
		super();
		this._context = context;
		_downloadings = new ArrayList<Downloading>();
		_downloadeds = new ArrayList<Downloading>();
		this._editBar = editBar;
		// Grouped: DOWNLOADED records go to section 1, every other status to section 0. Ungrouped:
		// all records go to section 0 and section 1 stays empty.
		if (showGroup) {
			if (downloadList != null) {
				for (Downloading tDownloading : downloadList) {
					if (tDownloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
						_downloadeds.add(tDownloading);
					} else {
						_downloadings.add(tDownloading);
					}
				}
			}
		} else {
			if (downloadList != null)
				_downloadings.addAll(downloadList);
		}
		this._showGroup = showGroup;
		this._editing = editing;
	}

	@Override
	public Object getItem(int section, int position) {
		Object obj = null;
		if (position >= 0) {
			if (section == 0 && this._downloadings != null
					&& _downloadings.size() > position) {
				obj = _downloadings.get(position);
			} else if (section == 1 && _downloadeds != null
					&& _downloadeds.size() > position) {
				obj = _downloadeds.get(position);
			}
		}
		return obj;
	}

	@Override
	public long getItemId(int section, int position) {
		// Packs section and row into one id, e.g. section 1, row 3 gives 10003; ids stay distinct
		// only while a section has fewer than 10000 rows.
		return section * 10000 + position;
	}

	@Override
	public int getSectionCount() {
		// No rows means no sections, so no header appears; grouped mode reports two sections even
		// when one of them is empty.
		return getTotalCount() == 0 ? 0 : (_showGroup ? 2 : 1);
	}

	@Override
	public int getCountForSection(int section) {
		if (section == 0 && this._downloadings != null) {
			return _downloadings.size();
		} else if (section == 1 && this._downloadeds != null) {
			return _downloadeds.size();
		}
		return 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		Downloading downloading = (Downloading) getItem(section, position);
		// If no record sits at this position, the recycled view, possibly null, is returned as it
		// is.
		if (downloading != null) {
			DownloadCellView cellView;
			if (convertView == null) {
				cellView = new DownloadCellView(this._context);
			} else {
				cellView = (DownloadCellView) convertView;
			}
			cellView.setDownloading(downloading, null, _editing);
			cellView.editBar = this._editBar;
			convertView = cellView;
		}

		return convertView;

	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(this._context).inflate(
					R.layout.downloadgroupview, null);
		TextView textView = (TextView) convertView.findViewById(R.id.GroupName);
		if (textView != null)
			textView.setText(getSectionTitle(section));
		// When ungrouped the single header is still built but hidden.
		convertView.setVisibility(this._showGroup ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public String getSectionTitle(int section) {
		return section == 0 ? _context.getResources().getString(
				R.string.tab_video_downloading)
				: (section == 1 ? _context.getResources().getString(
						R.string.tab_video_downloaded) : "");
	}

	public void setEditing(boolean editing) {
		this._editing = editing;
		// Redraws so every visible cell picks up the new editing flag on its next bind.
		this.notifyDataSetChanged();
	}

	public int getTotalCount() {
		return getCountForSection(0) + getCountForSection(1);
	}

}
