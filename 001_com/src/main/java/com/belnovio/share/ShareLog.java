package com.belnovio.share;

/**
 * One line of the share log: direction 0 is shown on the right, any other value on the left.
 */
public class ShareLog {
	public String message;
	public int direction;
}
