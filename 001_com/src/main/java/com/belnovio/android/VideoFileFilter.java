/*
 * File filter accepting visible regular files that VideoData counts as video; auto-search mode
 * uses the one-argument check and also requires more than 102400 bytes (100 KB).
 */
package com.belnovio.android;

import com.belnovio.util.VideoData;

import java.io.File;
import java.io.FileFilter;

public class VideoFileFilter implements FileFilter {
	
	boolean _autoSearch = false;
	
	public VideoFileFilter() {
	}
	
	public VideoFileFilter(boolean autoSearch) {
		_autoSearch = autoSearch;
	}
	
	@Override
	public boolean accept(File pathname) {
		if(!pathname.isHidden() && !pathname.isDirectory()) {
			if(!_autoSearch) {
				return VideoData.isVideo(pathname.getAbsolutePath(), true);
			}
			else {
				return VideoData.isVideo(pathname.getAbsolutePath()) && pathname.length() > 1024*100;
			}
		}
		else
			return false;
	}

}
