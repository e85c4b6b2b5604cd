package com.belnovio.android.player;

/**
 * One picture of an image subtitle: its place and size in video pixels and its RGBA bytes.
 */
public class ImgSubtitleItem {
	public int x;
	public int y;
	public int width;
	public int height;
	public byte[] img;

	public ImgSubtitleItem(int x, int y, int width, int height, byte[] img) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.img = img;
	}
}
