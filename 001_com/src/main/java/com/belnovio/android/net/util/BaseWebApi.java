/*
 * Keeps a static table of pending web requests keyed by random integers and routes their results
 * back to whoever asked. makeRequestContext registers a request and returns the key that is later
 * passed in as httpcontext. RequestComplete then either saves a download to a file or parses JSON
 * and delivers the result, while RequestError forwards the error, and both remove the entry. The
 * table is shared by all instances.
 */
package com.belnovio.android.net.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.belnovio.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Random;

public class BaseWebApi implements AsyncRequest{

	public static final int REQUEST_ERROR = 1000;
	public static final int REQUEST_FROMCACHE = 1001;
	public static final int REQUEST_TIMEOPUT = 1002;
	public static final int REQUEST_RETRY = 1003;
	
	/**
	 * Per-request record holding the source to notify, the caller's own context handed back in
	 * callbacks, the data type that picks file saving or JSON parsing, the creation time in
	 * milliseconds, and a store for extras such as the "filePath" a download is saved to.
	 */
	public static class RequestContext {
		private String _url;
		private WebDataType _type;
		private Object _context;
		private AsyncRequest _source;
		private boolean _fromCache = false;
		private HashMap<String, Object> _contextStore;
		private long _requestTime;
		
		public RequestContext(String url, WebDataType type, AsyncRequest source, Object requestContext) {
			_url = url;
			_type = type;
			_context = requestContext;
			_source = source;
			_contextStore = new HashMap<String, Object>();
			_requestTime = System.currentTimeMillis();
		}
		
		public String getUrl() {
			return _url;
		}

		public Object getContext() {
			return _context;
		}

		public AsyncRequest getSource() {
			return _source;
		}

		public WebDataType getType() {
			return _type;
		}

		public boolean getFromCache() {
			return _fromCache;
		}

		public void setFromCache(boolean fromCache) {
			_fromCache = fromCache;
		}
		
		public void setValue(String key, Object value) {
			_contextStore.put(key, value);
		}
		public Object getValue(String key) {
			return _contextStore.get(key);
		}
		
		public long getRequestTime() {
			return _requestTime;
		}
	}
	
	/**
	 * Shared by every instance and by the static helpers; an entry lives from makeRequestContext
	 * until the matching complete or error callback removes it.
	 */
	@SuppressLint("UseSparseArrays")
	protected static final HashMap<Integer, RequestContext> _contextMap = new HashMap<Integer, RequestContext>();
	private static Random _random = new Random();
	private static Context _context = null;
	
	/**
	 * This also turns later callbacks for the dropped keys into no-ops, since their containsKey
	 * check fails.
	 */
	public static void clear() {
		_contextMap.clear();
	}
	
	@Override
	public void RequestComplete(Object httpcontext, Object bytes) {
		if(_contextMap.containsKey(httpcontext)) {
			RequestContext context = _contextMap.get(httpcontext);
			if(context == null)
				return;
			AsyncRequest source = context.getSource();
			WebDataType type = context.getType();
			
			// For a download whose context lacks a non-empty "filePath", json stays null and null
			// is still delivered to the source.
			Object json = null;
			boolean delivered = false;
			try {
				if(type == WebDataType.DOWNLOAD) {
					String filePath = (String) context.getValue("filePath");
					if(!Utility.stringIsEmpty(filePath)){
						Utility.saveFile(filePath, (byte[])bytes);
						json = filePath;
					}
				} else {
					json = JsonParser.parse(bytesToString((byte[])bytes));
				}
				// A source equal to this is skipped; delivered is set before the call, so if the
				// source throws it is not also sent an error.
				if(source != null && source != this) {
					delivered = true;
					source.RequestComplete(context.getContext(), json);
				}
			}catch (Exception e) {
				// Saving, casting or parsing failed before delivery, so the source gets code 0
				// with an empty message.
				if(!delivered && source != null && source != this) {
					source.RequestError(context.getContext(), 0, "");
				}
			} 
			_contextMap.remove(httpcontext);
		}
	}

	@Override
	public void RequestError(Object httpcontext, int errorCode,
			String errorMessage) {
		if(_contextMap.containsKey(httpcontext)) {
			RequestContext context = _contextMap.get(httpcontext);
			if(context == null)
				return;
			AsyncRequest source = context.getSource();
			if(source == null) {
				_contextMap.remove(httpcontext);
			} else {
				source.RequestError(context.getContext(), errorCode, errorMessage);
				_contextMap.remove(httpcontext);
			}
		}
	}
	
	/**
	 * Draws random ints until an unused one appears, so a key can be negative or zero.
	 */
	public static Integer makeRequestContext(String url, WebDataType type, AsyncRequest source, Object context) {
		Integer key = 0;
		do {
			key = _random.nextInt();
		}while(_contextMap.containsKey(key));
		RequestContext requestContext = new RequestContext(url, type, source, context);
		_contextMap.put(key, requestContext);
		return key;
	}
	
	public static void postData(String url, byte[] postData, AsyncRequest source, int context) {
		if(!Utility.checkRealNetwork()) {
			if(source != null){
				source.RequestError(context, 0, null);
			}
		}
	}
	
	/**
	 * Decodes with the platform default charset and returns null for null input or when memory
	 * runs out.
	 */
	public static String bytesToString(byte[] data) {
		if (data == null)
			return null;
		String strContent = null;
		try {
			strContent = new String(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return strContent;
	}
	
	public static String bytesToString(byte[] data, String charsetName) {
		if (data == null)
			return null;
		String strContent = null;
		try {
			strContent = new String(data, 0, data.length, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return strContent;
	}
}
