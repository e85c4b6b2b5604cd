/*
 * Contract for play items with a current position that callers read, set, and step forward or
 * back.
 */
package com.belnovio.model;

public interface PlayListProvider {
	public int getPlayCount();
	
	public int getCurrentPos();
	public void setCurrentPos(int pos);
	public PlayItem getCurrentItem();
	
	public PlayItem getNext();
	public PlayItem getPreview();
	
	//访问列表项，不影响当前播放的位置
	public PlayItem getItem(int pos);
}
