/*
 * Row view for one download entry. Each constructor inflates download_video_item into itself, and
 * setDownloading binds a Downloading record plus optional live figures to the child views. Figures
 * in the result map are written into the record before display, so the record keeps the latest
 * size, progress and duration. In edit mode a check image is shown, and when editBar is set its
 * selected state follows the shared MRBottomEditBar selection.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.android.util.Utility;
import com.belnovio.model.Downloading;
import com.molivideo.android.R;

import java.util.HashMap;

public class DownloadCellView extends LinearLayout{
	public DownloadCellView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.download_video_item, this, true);
	}
	public DownloadCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.download_video_item, this, true);
		
	}
	private Downloading _downloading = null;
	private boolean _editing;
	public MRBottomEditBar editBar = null;
	public Downloading getDownloading() {
		return _downloading;
	}
	public void setDownloading(Downloading pDownLoading, HashMap<String, Object> result, boolean isEditing) {
		_downloading = pDownLoading;
		// The row's tag is the download id, or null when there is no record.
		setTag(_downloading != null ? _downloading.id : null);
		TextView videoName = (TextView)findViewById(R.id.downloadItem_Name);
		ProgressBar videoProgress = (ProgressBar)findViewById(R.id.downloadItem_progress);
		TextView videoSpeed = (TextView)findViewById(R.id.downloadItem_speed);
		TextView videoSize = (TextView)findViewById(R.id.downloadItem_videoSize);
		TextView videoPlayPosition = (TextView)findViewById(R.id.downloadItem_videoPlayPosition);
		TextView videoDuration = (TextView)findViewById(R.id.downloadItem_videoDuration);
		TextView videoType = (TextView)findViewById(R.id.downloadItem_videoType);
		TextView videoState = (TextView)findViewById(R.id.downloadItem_videoState);
		ImageView edit_check = (ImageView)findViewById(R.id.downloadcheck_imageview);
		// The check image is updated before the null return, so an empty row still reflects the
		// edit bar's selection.
		if (editBar!=null)
			edit_check.setSelected(editBar.isItemSelected(_downloading));
		if (pDownLoading == null)
			return;
		int speed = 0;
		int progress = 0;
		long filesize = 0;
		int duration = 0;
		// Missing keys default to 0, and those zeros still overwrite the record. Example: a map
		// with only progress 40 sets size and duration to 0.
		if (result != null) {
			if ((Integer) result.get("speed") != null)
				speed = (Integer) result.get("speed");  
			if ((Integer) result.get("progress") != null)
				progress = (Integer) result.get("progress");  
			if ((Long) result.get("fileSize") != null)
				filesize = (Long) result.get("fileSize");
			if ((Integer) result.get("duration") != null)
				duration = (Integer) result.get("duration");  
			pDownLoading.size = filesize;//default 0
			pDownLoading.progress = progress;//default 0
			pDownLoading.duration = (int)duration;//default 0
		}
		videoName.setText(pDownLoading.name);
		videoProgress.setProgress(pDownLoading.progress);
		videoProgress.setPressed(false);
		setEditing(isEditing);
		// Positions are in milliseconds. Under 1000 the field is blank. A position of -1, or one
		// within the last 5000 ms of a video longer than 60000 ms, shows completed; for example
		// 117000 of 120000 leaves 3000 and counts as completed. Otherwise the position is shown as
		// time in seconds.
		if ((pDownLoading.playPosition >= 0) && (pDownLoading.playPosition < 1000)) {
			videoPlayPosition.setText("");
		} else if (((pDownLoading.playPosition == -1) || (pDownLoading.duration > 60 * 1000 && pDownLoading.duration - pDownLoading.playPosition < 5000))) {
			videoPlayPosition.setText(R.string.play_completed);
		} else {
			videoPlayPosition.setText(Utility.getTimeString((int)((int)pDownLoading.playPosition/1000)));
		}
		// A nonzero position adds a "/ " prefix, so the duration reads as position / duration.
		if (pDownLoading.playPosition != 0) {
			videoDuration.setText("/ "+ Utility.getTimeString((int)(pDownLoading.duration/1000)));
		} else {
			videoDuration.setText(Utility.getTimeString((int)(pDownLoading.duration/1000)));
		}
		videoSize.setText(Utility.getFileSizeString(pDownLoading.size));
		// Type 0 hides the type label and is the only type that shows a speed.
		if (pDownLoading.dlType == 0) {
			videoType.setVisibility(View.GONE);
		} else {
			videoType.setVisibility(View.VISIBLE);
		}
		// Speed is cleared on every bind and set again only for an active type-0 download.
		videoSpeed.setText("");
		if (pDownLoading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
			videoState.setText(R.string.download_finish);
		} else if (pDownLoading.status == Downloading.DOWNLOADSTATUS.FAILED) {
			videoState.setText(R.string.download_fail);
		} else if (pDownLoading.status == Downloading.DOWNLOADSTATUS.PENDING) {
			videoState.setText(R.string.download_pending);
		} else if (pDownLoading.status == Downloading.DOWNLOADSTATUS.STOPPED){
			videoState.setText(R.string.download_stopped);
		} else {
			// Any other status shows progress as a percentage, for example 42 becomes "42%".
			videoState.setText(String.format("%d%%", pDownLoading.progress));
			if (pDownLoading.dlType == 0) {
				videoSpeed.setText(Utility.getSpeedString(speed));
			}
		}
		
	}
	
	public void setEditing(boolean editing) {
		_editing = editing;
		ImageView edit_check = (ImageView)findViewById(R.id.downloadcheck_imageview);
		if (!_editing) 
		    edit_check.setVisibility(View.GONE);
		else {
		    edit_check.setVisibility(View.VISIBLE);
		}
	}
	public void setChecked(boolean checked) {
		if (editBar!=null)
			editBar.setItemSelected(_downloading, checked);
		ImageView edit_check = (ImageView)findViewById(R.id.downloadcheck_imageview);
		edit_check.setSelected(checked);
	}
	public boolean isChecked(){
		ImageView edit_check = (ImageView)findViewById(R.id.downloadcheck_imageview);
		return edit_check.isSelected();
	}
}
