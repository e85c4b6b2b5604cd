/*
 * Holds one log record: a URL, a header map, a type code and a creation time in epoch
 * milliseconds. New records get id -1 and the current time. Records read back by LogStorage.getLog
 * are rebuilt from a row map whose Headers value is a JSON string.
 */
package com.belnovio.android.log;

import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.Utility;

import java.util.Map;

public class LogItem {
	private int mId = -1;
	private String mUrl;
	private Map mHeaders;
	private int mType;
	private long mCreatedTime;
	public LogItem(String url, Map headers, int type){
		mUrl = url;
		mHeaders = headers;
		mType = type;
		mCreatedTime = System.currentTimeMillis();
	}
	
	public LogItem(Map map){
		if(map != null){
			try{
				mId = Utility.parseInt(map.get("Id"));
				mUrl = (String)map.get("Url");
				mType = Utility.parseInt(map.get("Type"));
				mCreatedTime = Utility.parseLong(map.get("CreatedTime"));
				mHeaders = JsonUtil.toMap(JsonUtil.getJsonObject((String)map.get("Headers")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public Map getHeaders() {
		return mHeaders;
	}

	public int getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public String getUrl() {
		return mUrl;
	}
}
