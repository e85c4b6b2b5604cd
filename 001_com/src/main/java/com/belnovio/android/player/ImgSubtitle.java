/*
 * Holds an image subtitle: a start and a duration plus an ordered list of positioned image items.
 * It is tagged type 1 and filled by repeated addItem calls.
 */
package com.belnovio.android.player;

import java.util.ArrayList;

public class ImgSubtitle extends Subtitle{
	ArrayList<ImgSubtitleItem> items;
	public ImgSubtitle(long start, long duration)
	{
		items = new ArrayList<ImgSubtitleItem>();
		type = 1;
		this.start = start;
		this.duration = duration;
	}
	
	public void addItem(ImgSubtitleItem item)
	{
		items.add(item);
	}

	public ArrayList<ImgSubtitleItem> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "ImgSubtitle [items=" + items + ", type=" + type + ", start="
				+ start + ", duration=" + duration + "]";
	}
	
}
