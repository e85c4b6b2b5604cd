/*
 * Turns a video page URL into playable stream URLs, and answers keyword, special-content and
 * related-keyword searches, by calling named functions in the current thread's Lua engine and
 * unpacking the JSON text they return. Each public entry first gets the engine and loads scripts
 * into it: the package manager's main file for parsing, or an inline script for the three
 * searches. It then serializes its input to a JSON string, calls one Lua function and turns a
 * nonzero "code" in the reply into a ParserException. The constructor registers the current Lua
 * package with the engine. Parsing can optionally probe m3u8 results over HTTP, controlled by a
 * flag set through setTestZeroUrlEnable.
 */
package com.belnovio.android.plugin;

import android.net.Uri;
import android.util.Log;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.util.LuaEngine;
import com.belnovio.android.util.LuaPackage;
import com.belnovio.android.util.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaParser implements IVideoParser, ITVSearch {
	public static final String kLogTag = LuaParser.class.getSimpleName();

	static {
		if (!LuaEngine.globalInitial()) {
			Utility.LogE(kLogTag, "init lua engine failed");
		}
	}

	/**
	 * Set by cancel and read back only through isCancel; the parse and search methods in this
	 * class do not consult it.
	 */
	private boolean _isCancel;

	@Override
	public void cancel() {
		_isCancel = true;
	}

	/**
	 * Builds the single argument for both can_parse and parse_video, shaped like {"url": "...",
	 * "vd": n}, where n is the integer form of the requested definition. putOpt skips null values,
	 * so a null source URL produces an object with no "url" key.
	 */
	public static String parseSource2Json(IParseSource source) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("url", source.getParseSource());
		jo.putOpt("vd", VideoDefinition.intValue(source.getParseResolution()));
		return jo.toString();
	}

	/**
	 * Static, so every instance reports the same version.
	 */
	private static int _currentVer = 1;

	@Override
	public int getVersion() {
		return _currentVer;
	}
	
	@Override
	public boolean isCancel() {
		return _isCancel;
	}
	
	private LuaPackageManager mPkgManager;

	/**
	 * Registers the current package by name and full path. When there is no current package
	 * nothing is registered, and parse2 still depends on doMain to load the main file. The
	 * constructor also seeds the host markers whose URLs testContent never probes.
	 */
	public LuaParser(LuaPackageManager pkgManager) {
		mPkgManager = pkgManager;
		LuaPackage luaPkg = mPkgManager.getCurrentPkg();
		if (luaPkg != null) {
			LuaEngine.addPkg(luaPkg.getInfo().getName(), luaPkg.getFullPath());
		}
		_skipTestContentList.add("jobsfe.funshion.com");
	}

	@Override
	public IParseResult parse(IParseSource item) throws ParserException {
		// Single-result parsing is not supported; callers must use parse2.
		throw new UnsupportedOperationException("deprecated");
	}

	@Override
	public List<IParseResult> parse2(IParseSource source, IParserContext context) throws ParserException {
		Log.d(kLogTag, "--- begin open current thread lua engine");
		LuaEngine luaEngine = LuaEngine.getCurrent();
		if (luaEngine == null) {
			throw new ParserException(14, "can not init lua engine");
		}
		Log.d(kLogTag, "--- begin load main file");
		boolean initalSuccess = mPkgManager.doMain(luaEngine);
		if (!initalSuccess) {
			throw new ParserException(14, "can not load main file");
		}
		
		// Taken after the main file loads, so the reported duration leaves out engine setup and
		// main-file loading.
		Date startInDate = new Date();

		String sourceUrl = source.getParseSource();
		boolean isHttpUrlLink = Utility.isHttpUrl(sourceUrl);
		if (!isHttpUrlLink) {
			throw new ParserException(5, "soureUrl format error");
		}
		Uri sourceUri = Uri.parse(sourceUrl);
		if (sourceUri == null) {
			throw new ParserException(5, "soureUrl format error");			
		}
		
		Log.d(kLogTag, "--- begin parser " + sourceUri.toString());
		String parserJson = null;
		try {
			parserJson = parseSource2Json(source);
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize source to json");
		}

		// can_parse receives the whole serialized source object, not the bare URL its parameter
		// name suggests.
		boolean canParse = canParse(luaEngine, parserJson);
		if (!canParse) {
			throw new ParserException(7, "can not find lua parser for parsing " + sourceUri.toString());
		}
		
		Log.d(kLogTag, "--- find parser success and try parse " + sourceUri.toString());
		// On a failed Lua call this returns "", which the JSONObject constructor rejects, so a Lua
		// failure surfaces as the "can not serialize result" error.
		String resultJson = parse(luaEngine, parserJson);		
		// {"code": 0, "list": [{"url": xxx, "vd": 0},{"url": xxx, "vd": 0},{"url": xxx, "vd": 0}]};
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(resultJson);
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize result to json " + e.getMessage());
		}
		
		// optInt gives 0 when "code" is missing or not numeric, so a reply without a code counts
		// as success. A nonzero code becomes the exception code, and "msg" becomes the text, or ""
		// when absent.
		int retCode = jsonObject.optInt("code");
		if (retCode != 0) {
			String errorMsg = jsonObject.optString("msg");
			throw new ParserException(retCode, errorMsg);
		}
		
		// optJSONArray returns null when "list" is missing or is not an array, and both cases give
		// the same error.
		JSONArray results = jsonObject.optJSONArray("list");
		if (results == null || results.length() == 0) {
			throw new ParserException(14, "no video url can play");
		}
		
		List<IParseResult> retList = new ArrayList<IParseResult>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.optJSONObject(i);
			// optString returns "" for a missing key, so an entry without "url" is skipped by the
			// empty check below; a missing "vd" reads as 0.
			String url = result.optString("url");
			int intVD = result.optInt("vd");
			VideoDefinition vd = VideoDefinition.valueOfInt(intVD);
			
			if (Utility.stringIsEmpty(url)) {
				continue;
			}
			ParseResultImp tr = new ParseResultImp(url);
			tr.setVideoDefinition(vd);
			
			// Measured per entry, so later entries report longer durations that include any
			// probing of earlier entries.
			Date endInDate = new Date();
			long diffInMilionSec = endInDate.getTime() - startInDate.getTime();
			tr.setParsDuration(diffInMilionSec);
			
			Log.d(kLogTag, "--- end parser " + sourceUri.toString() + " dur: " + diffInMilionSec);
			List<String> failList = new ArrayList<String>();
			// Probing happens only when it is enabled, the URL contains "m3u8" and it matches no
			// skip marker. A failed probe drops the entry, and a passing one still drops it when
			// getDefine returns null. Entries that are not probed are kept as they are.
			if (_needTestUrl && url != null && url.contains("m3u8") && canTestContent(url)) {
				boolean success = testContent(url);
				if (!success) {
					failList.add(url);
					continue;
				} else {
					if (tr.getDefine() == null) {
						continue;
					}
				}
			}
			// Filtering happens after the emptiness check above, so a non-empty "list" can still
			// yield an empty returned list instead of an exception.
			retList.add(tr);
			
			if (failList.size() > 0) {
			}
			
			Log.d(kLogTag, "--- parser result " + String.format("%s: %s", vd, url));
		}
		
		return retList;
	}

	private static final String kParseFuncName = "parse_video";

	/**
	 * Returns the trimmed text from parse_video, or "" when the call does not succeed.
	 */
	private String parse(LuaEngine luaEngine, String parserJson) {
		LuaEngine.RunResult runResult = luaEngine.callFunction(kParseFuncName, parserJson);		
		String result = "";
		if (runResult.ok()) {
			result = runResult.result.trim();
		}
		return result;
	}

	private static final String kCanParseFuncName = "can_parse";

	/**
	 * True only when the call succeeds and its text, trimmed, equals "true" ignoring case. For
	 * example " TRUE\n" gives true, while "1" or "yes" give false.
	 */
	private boolean canParse(LuaEngine luaEngine, String sourceUrl) {
		LuaEngine.RunResult canParseResult = luaEngine.callFunction(kCanParseFuncName, sourceUrl);
		if (canParseResult.ok() && !Utility.stringIsEmpty(canParseResult.result)) {
			return Boolean.parseBoolean(canParseResult.result.trim().toLowerCase());
		} else {
			return false;
		}
	}

	/**
	 * Off by default, so parse2 skips every network probe until it is enabled.
	 */
	private boolean _needTestUrl = false;

	@Override
	public void setTestZeroUrlEnable(boolean enable) {
		_needTestUrl = enable;
	}

	private static final int READ_TIMEOUT = 10000;
	/**
	 * testContent triples this value, so connecting may take up to 30000 ms, while reading is
	 * limited to READ_TIMEOUT of 10000 ms.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int MAXRETRYTIMES = 1;

	/**
	 * Holds substring markers, kept per instance and filled in the constructor.
	 */
	private List<String> _skipTestContentList = new ArrayList<String>();

	/**
	 * Matches a marker anywhere in the URL, including the path or query. An empty list lets every
	 * URL be tested.
	 */
	private boolean canTestContent(String uri) {
		boolean can = true;
		for (String str : _skipTestContentList) {
			if (uri.contains(str)) {
				can = false;
				break;
			}
		}
		return can;
	}

	/**
	 * Sends a GET when getResponseCode is first read and judges the reply only by its status and
	 * declared length. The body is never read, and the connection is released in finally on every
	 * path.
	 */
	public static boolean testContent(String uri) {
		boolean isPlayable = true;
		HttpURLConnection urlconnection = null;
		try {
			URL url = new URL(uri);
			urlconnection = (HttpURLConnection)url.openConnection();
			urlconnection.setRequestMethod("GET");
			urlconnection.setRequestProperty("Version", "HTTP/1.1");
			urlconnection.setRequestProperty("Accept", "*/*");
			urlconnection.setRequestProperty("Accept-Encoding", "deflate");
			urlconnection.setRequestProperty("Accept-Charset", "GB2312,utf-8");
			urlconnection.setRequestProperty("Connection", "keep-alive");
			urlconnection.setConnectTimeout(CONNECTION_TIMEOUT * 3);
			urlconnection.setReadTimeout(READ_TIMEOUT);
			// A status of 400 or above marks the URL unplayable; redirects and other codes below
			// 400 pass.
			if(urlconnection.getResponseCode() >= 400) {
				isPlayable = false;
			} else if(urlconnection.getContentLength() > 0 && urlconnection.getContentLength() < 7) {
				isPlayable = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			isPlayable = false;
		} finally {
			if(urlconnection != null) {
				urlconnection.disconnect();
			}
		}
		return isPlayable;
	}
	
	private static final String kTVSearchFunction = "getSearchResult";
	
	@Override
	public ITVSearchResult getResult(ITVSearchSource source) throws ParserException {
		Log.d(kLogTag, "--- begin open current thread lua engine");
		LuaEngine luaEngine = LuaEngine.getCurrent();
		if (luaEngine == null) {
			throw new ParserException(14, "can not init lua engine");
		}
		
		Log.d(kLogTag, "--- begin load main file");
		// Runs on every call. Lua's require caches a module in package.loaded, so repeat calls
		// redefine the three global wrapper functions but load the module only once per engine.
		LuaEngine.RunResult runResult = luaEngine.eval("BaiduSearch=require('baidu_search') " +
				"function getSearchResult(input) return BaiduSearch.getSearchResult(input) end " +
				"function getSpecialResult(input) return BaiduSearch.getSpecialResult(input) end " +
				"function getRlinksResult(input) return BaiduSearch.getRlinksResult(input) end ");
		if (!runResult.ok()) {
			throw new ParserException(14, "initial search engin error");
		}
		
		Date startInDate = new Date();
		String keyword = source.getKeyword();
		// Checked only after the script has run, so an empty keyword still costs a script
		// evaluation.
		if (Utility.stringIsEmpty(keyword)) {
			throw new ParserException(10, "keywork zero");
		}
		int pageNumber = source.getPageNumber();
		
		Log.d(kLogTag, "--- begin search " + keyword + " with page " + pageNumber);
		
		String parserJson = null;
		try {
			JSONObject jo = new JSONObject();
			jo.putOpt("kw", keyword);
			jo.putOpt("pn", pageNumber);
			parserJson = jo.toString();
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize source to json");
		}
		
		String result = "";
		LuaEngine.RunResult searchResult = luaEngine.callFunction(kTVSearchFunction, parserJson);		
		if (searchResult.ok()) {
			result = searchResult.result.trim();
		}
		
		// Unlike parse2, an empty reply gets its own error code before any JSON parsing.
		if (Utility.stringIsEmpty(result)) {
			throw new ParserException(13, "search result empty");
		}

		// {"code": 0, "msg": "", "total": 10, "sr": [{"title": xxx, "url": ""}]}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize result to json " + e.getMessage());
		}
		
		int retCode = jsonObject.optInt("code");
		if (retCode != 0) {
			String errorMsg = jsonObject.optString("msg");
			throw new ParserException(retCode, errorMsg);
		}
		
		JSONArray results = jsonObject.optJSONArray(KSearchResultKey);
		if (results == null || results.length() == 0) {
			throw new ParserException(14, "no search result");
		}
		
		// Taken from the reply rather than counted, so getTotal can differ from the number of
		// items, and it reads 0 when "total" is absent.
		final int totalNumber = jsonObject.optInt("total");
		final List<ITVSearchResultItem> resultList = new ArrayList<ITVSearchResultItem>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject resultItem = results.optJSONObject(i);
			String title = resultItem.optString("title");
			String url = resultItem.optString("url");
			if (Utility.stringIsEmpty(title) || Utility.stringIsEmpty(url)) {
				continue;
			}
			
			// The whole entry is kept so the item can later read "pic", "srcShortUrl" and
			// "duration" from it.
			SearchResultItemImp imp = new SearchResultItemImp(title, url, resultItem);
			resultList.add(imp);
		}
		
		long diffInMilionSec = new Date().getTime() - startInDate.getTime();
		Log.d(kLogTag, "--- end search " + keyword + " dur: " + diffInMilionSec + "");
		
		// The anonymous result captures the final locals, so getItems returns this same ArrayList
		// and not a copy.
		ITVSearchResult tvresult = new ITVSearchResult() {
			
			@Override
			public long getTotal() {
				return totalNumber;
			}
			
			@Override
			public List<ITVSearchResultItem> getItems() {
				return resultList;
			}
		};
		
		return tvresult;		
	}

	private static final String kTVSpecialFunction = "getSpecialResult";
	private static final String KSearchResultKey = "sr";
	private static final String KSpecialResultKey = "sc";
	
	/**
	 * Same setup as getResult, but it sends only {"kw": keyword} to getSpecialResult and reads the
	 * "sc" array from the reply.
	 */
	@Override
	public ITVSearchResult getSepcialContent(ITVSearchSource source)
			throws ParserException {
		Log.d(kLogTag, "--- begin open current thread lua engine");
		LuaEngine luaEngine = LuaEngine.getCurrent();
		if (luaEngine == null) {
			throw new ParserException(14, "can not init lua engine");
		}
		
		Log.d(kLogTag, "--- begin load main file");
		LuaEngine.RunResult runResult = luaEngine.eval("BaiduSearch=require('baidu_search') " +
				"function getSearchResult(input) return BaiduSearch.getSearchResult(input) end " +
				"function getSpecialResult(input) return BaiduSearch.getSpecialResult(input) end " +
				"function getRlinksResult(input) return BaiduSearch.getRlinksResult(input) end ");
		if (!runResult.ok()) {
			throw new ParserException(14, "initial search engin error");
		}
		
		Date startInDate = new Date();
		String keyword = source.getKeyword();
		if (Utility.stringIsEmpty(keyword)) {
			throw new ParserException(10, "keywork zero");
		}
		
		Log.d(kLogTag, "--- begin special search " + keyword);
		
		String parserJson = null;
		try {
			JSONObject jo = new JSONObject();
			jo.putOpt("kw", keyword);
			parserJson = jo.toString();
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize source to json");
		}
		
		String result = "";
		LuaEngine.RunResult searchResult = luaEngine.callFunction(kTVSpecialFunction, parserJson);		
		if (searchResult.ok()) {
			result = searchResult.result.trim();
		}
		
		if (Utility.stringIsEmpty(result)) {
			throw new ParserException(13, "special result empty");
		}

		// {"code": 0, "msg": "", "sc": [{"title": xxx, "pic": xx, "url": ""}]}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize result to json " + e.getMessage());
		}
		
		int retCode = jsonObject.optInt("code");
		if (retCode != 0) {
			String errorMsg = jsonObject.optString("msg");
			throw new ParserException(retCode, errorMsg);
		}
		
		JSONArray results = jsonObject.optJSONArray(KSpecialResultKey);
		if (results == null || results.length() == 0) {
			throw new ParserException(14, "no special result");
		}
		
		final List<ITVSearchResultItem> resultList = new ArrayList<ITVSearchResultItem>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject resultItem = results.optJSONObject(i);
			String title = resultItem.optString("title");
			String pic = resultItem.optString("pic");
			String url = resultItem.optString("url");
			if (Utility.stringIsEmpty(title) || Utility.stringIsEmpty(url)) {
				continue;
			}
			
			SearchResultItemImp imp = new SearchResultItemImp(title, url, resultItem);
			resultList.add(imp);
		}
		
		long diffInMilionSec = new Date().getTime() - startInDate.getTime();
		Log.d(kLogTag, "--- end special search " + keyword + " dur: " + diffInMilionSec + "");
		
		ITVSearchResult tvresult = new ITVSearchResult() {
			
			@Override
			public long getTotal() {
				// Counts the kept items, because this reply carries no total of its own.
				return resultList.size();
			}
			
			@Override
			public List<ITVSearchResultItem> getItems() {
				return resultList;
			}
		};
		
		return tvresult;		
	}

	private static final String kTVRelatedFunction = "getRlinksResult";
	private static final String kRelatedResultKey = "kw";
	
	/**
	 * Same setup again, sending {"kw": keyword} to getRlinksResult. Entries come from the reply's
	 * "kw" array and need only a title.
	 */
	@Override
	public ITVSearchResult getRelatedResult(ITVSearchSource source)
			throws ParserException {
		
		Log.d(kLogTag, "--- begin open current thread lua engine");
		LuaEngine luaEngine = LuaEngine.getCurrent();
		if (luaEngine == null) {
			throw new ParserException(14, "can not init lua engine");
		}
		
		Log.d(kLogTag, "--- begin load main file");
		LuaEngine.RunResult runResult = luaEngine.eval("BaiduSearch=require('baidu_search') " +
				"function getSearchResult(input) return BaiduSearch.getSearchResult(input) end " +
				"function getSpecialResult(input) return BaiduSearch.getSpecialResult(input) end " +
				"function getRlinksResult(input) return BaiduSearch.getRlinksResult(input) end ");
		if (!runResult.ok()) {
			throw new ParserException(14, "initial search engin error");
		}
		
		Date startInDate = new Date();
		String keyword = source.getKeyword();
		if (Utility.stringIsEmpty(keyword)) {
			throw new ParserException(10, "keywork zero");
		}
		
		Log.d(kLogTag, "--- begin related search " + keyword);
		
		String parserJson = null;
		try {
			JSONObject jo = new JSONObject();
			jo.putOpt("kw", keyword);
			parserJson = jo.toString();
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize source to json");
		}
		
		String result = "";
		LuaEngine.RunResult ralatedResult = luaEngine.callFunction(kTVRelatedFunction, parserJson);		
		if (ralatedResult.ok()) {
			result = ralatedResult.result.trim();
		}
		
		if (Utility.stringIsEmpty(result)) {
			throw new ParserException(13, "related result empty");
		}

		// {"code": 0, "msg": "", "kw": [{"title": xxx}]}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			throw new ParserException(14, "can not serialize result to json " + e.getMessage());
		}
		
		int retCode = jsonObject.optInt("code");
		if (retCode != 0) {
			String errorMsg = jsonObject.optString("msg");
			throw new ParserException(retCode, errorMsg);
		}
		
		JSONArray results = jsonObject.optJSONArray(kRelatedResultKey);
		if (results == null || results.length() == 0) {
			throw new ParserException(14, "no related result");
		}
		
		final List<ITVSearchResultItem> resultList = new ArrayList<ITVSearchResultItem>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject resultItem = results.optJSONObject(i);
			String title = resultItem.optString("title");
			if (Utility.stringIsEmpty(title)) {
				continue;
			}
			
			// Related entries carry no url, so getUrl returns null for them.
			SearchResultItemImp imp = new SearchResultItemImp(title, null, resultItem);
			resultList.add(imp);
		}
		
		long diffInMilionSec = new Date().getTime() - startInDate.getTime();
		Log.d(kLogTag, "--- end related search " + keyword + " dur: " + diffInMilionSec + "");
		
		ITVSearchResult tvresult = new ITVSearchResult() {
			
			@Override
			public long getTotal() {
				return resultList.size();
			}
			
			@Override
			public List<ITVSearchResultItem> getItems() {
				return resultList;
			}
		};
		
		return tvresult;		
	}
	
	/**
	 * An inner, non-static class, so each item holds a reference to the LuaParser that created it.
	 * The title and url are fixed at construction, while the other fields are read from the stored
	 * entry whenever they are asked for.
	 */
	public class SearchResultItemImp implements ITVSearchResultItem {

		private JSONObject mSource;
		private String mTitle, mUrl;

		public SearchResultItemImp(String title, String url, JSONObject source) {
			mSource = source;
			mTitle = title;
			mUrl = url;
		}
		
		@Override
		public JSONObject getExtraInfo() {
			return mSource;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public String getPic() {
			// Items built in this class always carry their parsed entry, so this and the two
			// getters below return "" rather than null when a key is absent.
			return mSource != null ? mSource.optString("pic") : null;
		}

		@Override
		public String getDomain() {
			return mSource != null ? mSource.optString("srcShortUrl") : null;
		}

		@Override
		public String getDuration() {
			return mSource != null ? mSource.optString("duration") : null;
		}
		
	}
}
