package com.belnovio.android.model;

/**
 * An entry shown in a file list: its record id, sample image, duration and play position (ms),
 * last play time and whether it is a folder; subclasses describe the file itself.
 */
public abstract class DisplayItem {
	public int Id;
	public String Sample;
	public int Duration;
	public int PlayPosition;
	public long PlayTime;
	public boolean IsDirectory;

	public abstract String getSize();

	public abstract String getExt();

	public abstract String getFileName();

	public abstract String getFilePath();

	public abstract String getVideoFrameSize();
}
