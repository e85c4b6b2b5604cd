package com.belnovio.android.net.util;

/**
 * An answer body with the server's cache headers time-label and outof-date.
 */
public class WebResponseData {
	public String _timeLabel;
	public boolean _outofDate;
	public Object _data;
}
