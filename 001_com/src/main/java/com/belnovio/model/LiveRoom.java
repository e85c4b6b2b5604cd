/*
 * Plain data holder with public mutable fields, default values, and no methods or validation.
 */
package com.belnovio.model;

public class LiveRoom {

	public long roomId;
	public int type;
	public String posterImage;
	public int audienceNum;
	public String starName;

}
