/*
 * Parse failure with an error code and an optional source page; the short constructor leaves the
 * page null until setSourcePage.
 */
package com.belnovio.android.plugin;

public class ParserException extends Exception {
	private int mCode;
	private String mSourcePage;

	public ParserException(int code, String msg) {
		this(code, null, msg);
	}

	public ParserException(int code, String sourcePage, String msg) {
		super(msg);
		mCode = code;
		mSourcePage = sourcePage;
	}

	public void setSourcePage(String sourcePage) {
		mSourcePage = sourcePage;
	}
}
