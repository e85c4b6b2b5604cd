package com.belnovio.android.plugin;

import com.belnovio.android.util.Utility;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DataPluginHelper {

	public static final int TYPE_DATAHANDLER_FILTER_URL = 10000;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_HOME = 10001;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_NAV = 10002;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_VIDEOLIST = 10003;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_VIDEOINFO = 10004;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_EPISODELIST = 10005;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_SOURCEINFO = 10006;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_VODPLAYLIST = 10007;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_TOPICITEMLIST = 10008;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_LIVE = 10009;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_LIVESOURCE = 10010;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_AD = 10011;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_TVFILTER = 10012;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_INDEXJSON = 10013;
	public static final int TYPE_DATAHANDLER_FILTER_DATA_METROBODY = 10014;
	public final static int TYPE_DATAHANDLER_TILE = 1;
	public final static int TYPE_DATAHANDER_TOPICITEM = 2;
	public final static int TYPE_DATAHANDER_PLAYITEM = 3;
	public final static int TYPE_DATAHANDER_PLAYSOURCE = 4;
	public final static int TYPE_DATAHANDER_INDEXRES = 100;

	public final static int TYPE_DATA_MYAPP = 10001;
	public final static int TYPE_DATA_YUNPAN = 10002;
	public final static int TYPE_DATA_MOLIVIDEO = 10003;
	public final static int TYPE_DATA_BELNOVIO = 10004;
	public final static int TYPE_DATA_SUPPORTSTARTUP = 10005;
	public final static int TYPE_DATA_VODPLAYLIST = 10006;
	public final static int TYPE_DATA_NOSOURCELOG = 10007;
	public final static int TYPE_DATA_APIERRORLOG = 10008;
	public final static int TYPE_DATA_RELATIVEVIDEO = 10009;
	public final static int TYPE_DATA_CIBNPLAY = 10010;
	public final static int TYPE_DATA_INSTALLAPP = 10011;
	public final static int TYPE_DATA_CHECKPLAYSOURCE = 10012;
	public final static int TYPE_DATA_LETV = 10013;
	public final static int TYPE_DATA_LETVPLAY = 10014;
	public final static int TYPE_DATA_CHECKDNS = 10015;	
	public final static int TYPE_DATA_QIYIGUO = 10016;	
	public final static int TYPE_DATA_ISTV = 10017;	
	public final static int TYPE_DATA_OVERLAYSHOW = 10018;	
	public final static int TYPE_DATA_OVERLAYRESTART = 10019;	
	public final static int TYPE_DATA_SHOWAD = 10020;	
	
	public final static int TYPE_DATA_MPTV_RECOMMEND = 20001;
	public final static int TYPE_DATA_MPTV_UPGRADE = 20002;
	public final static int TYPE_DATA_MPTV_RECOMMENDAPP = 20003;

	public static boolean getDataBoolean(int type, Map map, boolean defaultValue) {
		Object data = getData(type, map);
		return Utility.parseBoolean(data, defaultValue);
	}

	public static int getDataInt(int type, Map map, int defaultValue) {
		Object data = getData(type, map);
		return Utility.parseInt(data, defaultValue);
	}

	public static Object getData(int type, Map map) {
		IDataPlugin dataPlugin = PluginFactory.single().getDataPlugin();
		if (dataPlugin == null)
			return null;
		Object result = dataPlugin.getData(type, map);
		return result;
	}

	public static Object callMethod(String method, Object[] argms) {
		IDataPlugin dataPlugin = PluginFactory.single().getDataPlugin();
		if (dataPlugin == null)
			return null;
		Object result = dataPlugin.callMethod(method, argms);
		return result;
	}

	public static Boolean callMethodBoolean(String method, Object[] argms) {
		Object result = callMethod(method, argms);
		if (result != null && result instanceof Boolean) {
			return (Boolean) result;
		}
		return null;
	}

	public static String handleStringData(int type, String data, Object params) {
		String msg = String.format("handleData type=%d tag=%s", type, params == null ? "null" : params.toString());
		Utility.LogD("handleData",msg);
		Object result = DataPluginHelper.callMethod("datahandler", new Object[] { type, data, params });
		if (result != null && result instanceof String) {
			return (String) result;
		} else {
			return data;
		}
	}
	public static String handleStringData(int type, String data) {
		return handleStringData(type, data, null);
	}
	public static Object handleData(int type, Object data) {
		return handleData(type, data, null);
	}

	public static Object handleData(int type, Object data, Object params) {
		String msg = String.format("handleData type=%d tag=%s", type, params == null ? "null" : params.toString());
		Utility.LogD("handleData",msg);
		Object result = DataPluginHelper.callMethod("datahandler", new Object[] { type, data, params });
		return result;
	}

	public static JSONObject handleJSONObjectData(int type, JSONObject data, Object params) {
		Object result = DataPluginHelper.handleData(type, data, params);
		if (result != null && result instanceof JSONObject) {
			return (JSONObject) result;
		} else {
			return data;
		}
	}

	public static JSONArray handleJSONArrayData(int type, JSONArray data, Object params) {
		Object result = DataPluginHelper.handleData(type, data, params);
		if (result != null && result instanceof JSONArray) {
			return (JSONArray) result;
		} else {
			return data;
		}
	}
}
