/*
 * Tracks the timing of one playback session for quality reporting. Start resets the counters and
 * binds an optional PlayExperence. The onMedia*, onBufferingUpdate and onNeed* callbacks then
 * stamp wall-clock times as playback opens, shows its first frame, pauses, buffers and stops, and
 * they forward each event to the PlayExperence when one is bound. onMediaStop settles the final
 * playing and paused totals. makeQosParams, makeQoSJSONObject or makeQoSString then turn that
 * state, plus any parser log JSON set beforehand, into a query string or a JSON report.
 */
package com.belnovio.android.player;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosMonitor {
	public static boolean DEBUG = false;
	/**
	 * onMediaSeek loads this count into _mBufferingAfterSeek, and each finished buffering block
	 * decrements it until it reaches 0.
	 */
	public static final int MEDIA_SEEK_BUFFERING_TIMES = 2;
	private int _mBlockCount = 0;
	/**
	 * Start sets these three to -1, a value distinct from both listed states, until the first
	 * event arrives.
	 */
	private int _mPlayLoading = 0; // 1:loading, 0:playing
	private int _mIsPlaying = 0; // 1:playing, 0:paused
	private int _mIsStoped = 0; // 1:stoped, 0:not stop
	private long _lastBufferingStart = 0;
	private boolean _mBuffering = false;
	/**
	 * These are parallel lists: index i holds the start time and the length in milliseconds of the
	 * i-th finished buffering block, and endBuffering appends to both together.
	 */
	private ArrayList<Long> _mBufferingTimeList = new ArrayList<Long>();
	private ArrayList<Long> _mBufferingDurationList = new ArrayList<Long>();
	private int _mBufferingAfterSeek = 0;
	/**
	 * _loadingEnd stays 0 until the first frame, so makeQosParams measures loading up to now while
	 * it is 0.
	 */
	private long _loadingStart = 0;
	private long _loadingEnd = 0;
	private long _lastPausingStart = 0;
	private long _playingDuration = 0;
	private long _pausingDuration = 0;
	private int _need_reconnect = 0;
	private int _need_switch = 0;
	/**
	 * This is the code passed to onMediaStop; 0 selects the success branches of both report
	 * builders.
	 */
	private int _error;
	
	PlayExperence _mExperence = null;
	
	
	private Object _mMidJsonData = null;
	private Object _mParserLogJsonData = null;
	
	
	/**
	 * exp may be null, in which case events are only recorded here and not forwarded.
	 */
	public void Start(PlayExperence exp) {
		_mBlockCount = 0;
		_mIsPlaying = -1;
		_mPlayLoading = -1;
		_mIsStoped = -1;
		_loadingStart = 0;
		_loadingEnd = 0;
		_lastPausingStart = 0;
		_playingDuration = 0;
		_pausingDuration = 0;
		_pausingDuration = 0;
		_error = 0;
		_mBufferingAfterSeek = 0;
		_need_switch = 0;
		_need_reconnect = 0;
		
		_mBufferingTimeList.clear();
		_mBufferingDurationList.clear();
		
		_mMidJsonData = null;
		_mParserLogJsonData = null;
		
		_mExperence = exp;
	}
	
	public void setMidJsonObject(Object json) {
		this._mMidJsonData = json;
	}
	
	public Object getMidJsonObject() {
		return this._mMidJsonData;
	}
	
	public void setParserLogJsonObject(Object json) {
		this._mParserLogJsonData = json;
	}
	
	public Object getParserLogJsonObject() {
		return this._mParserLogJsonData;
	}
	
	public int getSwitchReason() {
		int rs = -1;
		if(this._mExperence!=null) {
			rs = this._mExperence.getSwitchReason();
		}
		return rs;
	}

	public String makeQosParams() {
		StringBuilder sb = new StringBuilder();
		if(sb == null) return null;
		
		long start_parsing = 0;
		long end_parsing = 0;
		String parsing_message = null;
		if(this._mParserLogJsonData!=null) {
			JSONObject objParser = (JSONObject)this._mParserLogJsonData;
			try {
				// JSONObject.get throws for an absent key, so each field is read in its own try
				// and the other fields are still read.
				start_parsing = (Long)objParser.get("beginParse");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				end_parsing = (Long)objParser.get("endParse");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				parsing_message = (String)objParser.get("parsedURL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A parse that began but gave no URL is turned into an error message so the error
			// branch below can report it.
			if(parsing_message==null) {
				if(start_parsing>0)
					parsing_message = "error://unknown";
			}
		}
		
		//prepare parsing
		
		long parsingDuration = 0;
		
		int parsing_timeout = 0;
		// Parsing time is end minus begin; with no end, the time so far is used and flagged as a
		// timeout. Example: beginParse 1000, no endParse, now 4000 gives parsing=3000. A zero
		// result becomes 1 so a started parse never reports 0.
		if(start_parsing>0) {
			if(end_parsing>0) {
				parsingDuration = end_parsing - start_parsing;
			}
			else {
				parsingDuration = System.currentTimeMillis() - start_parsing;
				parsing_timeout = 1;
			}
			if(parsingDuration==0) {
				parsingDuration = 1;
			}
		}
		
		long loadingDuration = System.currentTimeMillis() - _loadingStart;
		if(_loadingEnd > 0)
			loadingDuration = _loadingEnd - _loadingStart;
		
		String err_msg = "ok";
		// A session still loading with no error counts as a timeout, blamed on parsing if the
		// parse never ended; playing and paused are zeroed because playback never began.
		if(_error==0) {
			if(_mPlayLoading==1) {
				_playingDuration = 0;
				_pausingDuration = 0;
				if(parsing_timeout==1)
					err_msg = "parsing_timeout";
				else
					err_msg = "loading_timeout";
			}
		}
		else {
			_playingDuration = 0;
			_pausingDuration = 0;
			if(parsing_message!=null && parsing_message.length()>"error://".length() && parsing_message.startsWith("error://")) {
				err_msg = Uri.encode(parsing_message);
			}
			else {
				if(parsing_timeout==1)
					err_msg = "parsing_timeout";
				else
					err_msg = "unknown";
			}
		}
		
		sb.append("start_time=");
		sb.append(_loadingStart);
		sb.append("&");
		
		sb.append("loading=");
		sb.append(loadingDuration);
		sb.append("&");
		
		sb.append("parsing=");
		sb.append(parsingDuration);
		sb.append("&");
		
		sb.append("err=");
		sb.append(err_msg);
		sb.append("&");
		
		sb.append("playing=");
		sb.append(_playingDuration);
		sb.append("&");
		
		sb.append("paused=");
		sb.append(_pausingDuration);
		sb.append("&");
		// The reconnect flag is checked before switch, and user is reported when neither flag was
		// raised.
		sb.append("reason=");
		if(_need_reconnect==1)
			sb.append("reconnect");
		else if(_need_switch==1)
			sb.append("switch");
		else
			sb.append("user");
		
		return sb.toString();
	}

	/**
	 * If any JSON call throws, the catch swallows it and null is returned. On error only the
	 * decimal code is written, e.g. stop code 5 gives {"error":"5"}.
	 */
	public Object makeQoSJSONObject() {
		Object mObjQos = null;
		try {
			JSONObject mJsonQos = new JSONObject();
			if(mJsonQos == null) return mObjQos;
			
			if(_error==0) {
				mJsonQos.put("error","Ok");
				// Still loading: the duration runs to now, it is labelled Timeout, and the
				// buffering and playing fields are omitted.
				if(_mPlayLoading==1) {
					long duration = System.currentTimeMillis() - _loadingStart;
					
					JSONObject objErrorCode = new JSONObject();
					objErrorCode.put("errorMsg", "Timeout");
					objErrorCode.put("start", _loadingStart);  
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
					Date startdate = new Date(_loadingStart);  
					objErrorCode.put("startTime",formatter.format(startdate));
					objErrorCode.put("duration", duration);
					
					mJsonQos.putOpt("loading", objErrorCode);
					if(_need_reconnect==1)
						mJsonQos.put("reconnect", "1");
					if(_need_switch==1)
						mJsonQos.put("switch", "1");
				}
				else {
					// The span from open to first frame is reported both under loading and as
					// firstframevideo.
					long duration = _loadingEnd - _loadingStart; 
					
					JSONObject objErrorCode = new JSONObject();
					objErrorCode.put("errorMsg", "Ok");
					objErrorCode.put("start", _loadingStart);  
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
					Date startdate = new Date(_loadingStart);  
					objErrorCode.put("startTime",formatter.format(startdate));
					objErrorCode.put("duration", duration);
					
					mJsonQos.putOpt("loading", objErrorCode);
					
					JSONArray jsonBufferingArray = new JSONArray();
					// Lists only blocks that have been ended; endBuffering grows both lists
					// together.
					for(int i=0;i<_mBufferingDurationList.size();i++) {
						long bufferingStart = _mBufferingTimeList.get(i);
						long bufferingDuration = _mBufferingDurationList.get(i);
						if(jsonBufferingArray!=null) {
							JSONObject mJsonBuffering = new JSONObject();
							if(mJsonBuffering!=null) {
								mJsonBuffering.put("starting", bufferingStart);
								mJsonBuffering.put("duration", bufferingDuration);
								jsonBufferingArray.put(mJsonBuffering);
							}
						}
					}
					mJsonQos.put("bufferingState", jsonBufferingArray);
					
					mJsonQos.putOpt("firstframevideo", duration);
					mJsonQos.putOpt("playing", _playingDuration);
					mJsonQos.putOpt("paused", _pausingDuration);
					if(_need_reconnect==1)
						mJsonQos.put("reconnect", "1");
					if(_need_switch==1)
						mJsonQos.put("switch", "1");
				}
			}
			else {
				mJsonQos.put("error",Integer.toString(_error, 10));
			}
			mObjQos = mJsonQos;
		} catch (Exception e) {
		}
		
		return mObjQos;
	}
	
	/**
	 * Returns an empty string, not null, when the JSON build failed.
	 */
	public String makeQoSString() {
		String strQos = "";
		Object mObjQos = makeQoSJSONObject();
		if(mObjQos!=null) {
			if(mObjQos instanceof JSONObject) {
				strQos = mObjQos.toString();
			}
		}
		return strQos;
	}
	
	public void Stop() {
		
	}
	
	public void onMediaOpen() {
		this._mIsStoped = 0;
		this._mPlayLoading = 1;
		_loadingStart = System.currentTimeMillis();
		if(_mExperence!=null)
			_mExperence.startLoading();
	}
	
	public void onMediaReset() {
	}
	
	
	/**
	 * Closes an open pause span into the total. Example: pause at 10000 and play at 13000 adds
	 * 3000 ms. A play with no prior pause changes nothing.
	 */
	public void onMediaPlay() {
		this._mIsPlaying = 1;
		if(_lastPausingStart>0) {
			long currenttime = System.currentTimeMillis();
			long duration = currenttime - _lastPausingStart;
			_pausingDuration = _pausingDuration + duration;
			_lastPausingStart = 0;
			if(_mExperence!=null)
				_mExperence.setPauseDuration(_pausingDuration);
		}
	}
	
	/**
	 * Each pause restamps the start, so for two pauses with no play between them, only the time
	 * from the later one is counted.
	 */
	public void onMediaPause() {
		this._mIsPlaying = 0;
		_lastPausingStart = System.currentTimeMillis();
	}
	
	/**
	 * Example: open at 2000 and first frame at 2600 sends a load time of 600 to PlayExperence.
	 */
	public void onMediaFirstFrame() { 
		_loadingEnd = System.currentTimeMillis();
		this._mPlayLoading = 0; // playing
		if(_mExperence!=null)
			_mExperence.endLoading(_loadingEnd - _loadingStart);
	}
	
	/************************* bufferings *********************************/
	private void startBuffering() {
		_mBuffering = true;
		_mBlockCount ++;
		_lastBufferingStart = System.currentTimeMillis();
	}
	
	/**
	 * Closes the open block and forwards it to PlayExperence.
	 */
	private void endBuffering() {
		_mBuffering = false;
		long currenttime = System.currentTimeMillis();
		_mBufferingTimeList.add(_lastBufferingStart);
		_mBufferingDurationList.add(currenttime - _lastBufferingStart);
		
		if(_mExperence!=null) {
			_mExperence.addBuffering(_lastBufferingStart, currenttime-_lastBufferingStart);
		}
		
		if(_mBufferingAfterSeek>0) {
			_mBufferingAfterSeek --;
		}
	}
	
	/**
	 * A percent of 99 or less opens a block if none is open, and a percent above 99 closes the
	 * open one. Example: updates 40, 70, 100 record one block from the 40 update to the 100
	 * update. Updates during loading are ignored because that wait is already counted as loading.
	 */
	public void onBufferingUpdate(int percent) {
		if(this._mPlayLoading==1) // if loading, buffering duration is loading duration
			return;
		
		if(!_mBuffering && percent<=99) {
			startBuffering();
		}
		
		if(percent>99) {
			if(_mBuffering) {
				endBuffering();
			}
		}
	}
	
	public void onNeedSwitch(int reason) {
		if(_mExperence!=null) {
			_mExperence.setSwitch(reason);
		}
		_need_switch = 1;
	}
	
	public void onNeedReconnect(int reason) {
		if(_mExperence!=null) {
			_mExperence.setReconnect();
		}
		_need_reconnect = 1;
	}
	
	public void onMediaSeek(int pos) {
		_mBufferingAfterSeek = MEDIA_SEEK_BUFFERING_TIMES;
		if(_mExperence!=null) {
			_mExperence.addSeek(pos);
		}
	}
	
	/**
	 * Runs once per session; _mIsStoped stays 1 until onMediaOpen or Start resets it.
	 */
	public void onMediaStop(int error) {
		if(this._mIsStoped==1) { // double onstop
		
			return;
		}
		
		this._mIsStoped = 1;
		
		_error = error;
		if(_error>0) {
			if(this._mExperence!=null)
				this._mExperence.setError(error);
		}
		
		if(_mBuffering) {
			endBuffering();
		}
		
		// Playing time is the time since open minus all pauses, including a pause still open at
		// stop. Example: open at 0, stop at 60000 and 15000 ms paused gives 45000.
		if(_loadingStart>0) {
			long currenttime = System.currentTimeMillis();
			if(_lastPausingStart>0) {
				_pausingDuration = _pausingDuration + (currenttime - _lastPausingStart);
				_lastPausingStart = 0;
			}
			_playingDuration = currenttime - _loadingStart - _pausingDuration;
			if(_mExperence!=null) {
				_mExperence.setPlayingDuration(_playingDuration, _pausingDuration);
			}
		}
		if(_mExperence!=null) {
			_mExperence.endPlaying();
		}
	}
	
}
