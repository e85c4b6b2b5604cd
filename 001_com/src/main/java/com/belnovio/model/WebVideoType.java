/*
 * Lists five video kinds, with None as the first constant.
 */
package com.belnovio.model;

public enum WebVideoType {
	None,
	Single,
	Series,
	Season,
	Year;
}
