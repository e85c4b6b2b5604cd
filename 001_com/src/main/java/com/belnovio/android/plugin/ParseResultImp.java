/*
 * Holds the result of parsing one resource: the video url given at construction, an optional
 * definition, the parse time and extra key-value info.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

import java.util.HashMap;
import java.util.Map;

public  class ParseResultImp implements IParseResult {

	/**
	 * Never null; setExtraInfo merges into it and getExtraInfo returns this same live map.
	 */
	private Map<String, String> mExtraInfo = new HashMap<String, String>();
	/**
	 * Stays -1 until setParsDuration is called.
	 */
	private long mParserDur = -1;
	private String mVideoUrl;
	private VideoDefinition mVideoDefine;
	public ParseResultImp( String resUrl){
		mVideoUrl = resUrl;
	}
	
	@Override
	public String getVideoUrl() {
		return mVideoUrl;
	}

	@Override
	public long getParseDuration() {
		return mParserDur;
	}
	
	public void setParsDuration(long dur){
		mParserDur = dur;
	}
	public void setVideoDefinition(VideoDefinition def){
		mVideoDefine = def;
	}
	
	@Override
	public VideoDefinition getDefine(){
		return mVideoDefine;
	}
	
	@Override
	public Map<String, String> getExtraInfo() {
		return mExtraInfo;
	}
	
	/**
	 * Merges the entries, replacing values for keys already present; a null map is ignored.
	 */
	public void setExtraInfo(Map<String, String> extraInfo/*Key, Value*/){
		if( null == extraInfo ) return;
		for(Map.Entry<String, String> set:extraInfo.entrySet()){
			mExtraInfo.put(set.getKey(), set.getValue());
		}
	}

}
