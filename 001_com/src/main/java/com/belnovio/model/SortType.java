package com.belnovio.model;

public enum SortType {
	FileName,   		//视频文件名
	FolderName, 		//视频目录名
	Duration,   		//视频时长
	Size,   	 		//视频大小
	Ext,  		 		//视频扩展名
	FileCount,  		//视频目录包含的文件个数
	PlayDate,			//按播放时间顺序
	/**
	 * Inserting constants before this one shifts every later ordinal.
	 */
	None      			//无序
}
