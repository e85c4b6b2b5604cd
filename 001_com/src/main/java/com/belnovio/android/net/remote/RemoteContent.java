/*
 * Payload of a remote message: a JSONObject whose integer "type" field maps to RemoteContentType,
 * plus any fields that type carries. Most constructors pass through to JSONObject. The type
 * constructor writes the code, and getContentType reads it back, giving Unknown when it is absent
 * or unreadable.
 */
package com.belnovio.android.net.remote;

import com.belnovio.android.util.Utility;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteContent extends JSONObject {
    public
    enum RemoteContentType {
        Unknown(0), Search(100), SayHello(101), ResponseHello(102), KeyEvent(200);
        public int getValue() {
            return mValue;
        }
        private int mValue;
        private RemoteContentType(int value) {
            mValue = value;
        }
        /**
         * Maps wire codes back to constants; any code not listed, including 0, gives Unknown.
         */
        public static RemoteContentType parse(int value) {
            switch (value) {
                case 100:
                    return Search;
                case 101:
                    return SayHello;
                case 102:
                    return ResponseHello;
                case 200:
                    return KeyEvent;
                default:
                    return Unknown;
            }
        }
    }

    public RemoteContent() {
    }

    public RemoteContent(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }

    public RemoteContent(JSONTokener x) throws JSONException {
        super(x);
    }

    public RemoteContent(Map map) {
        super(map);
    }

    public RemoteContent(String source) throws JSONException {
        super(source);
    }

    /**
     * Copies each top-level key and value of another object. RemoteMessage.getContent uses this to
     * rewrap its nested "content" object as a RemoteContent.
     */
    public RemoteContent(JSONObject jo) throws JSONException {
        @SuppressWarnings("unchecked")
        Iterator<String> iterator = jo.keys();
        while (iterator.hasNext()) {
            String k = iterator.next();
            put(k, jo.opt(k));
        }
    }

    public RemoteContent(RemoteContentType type) {
        this();
        try {
            put("type", type.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a KeyEvent payload, for example {"type":200,"code":code,"action":action}.
     */
    public static RemoteContent createKeyEventRemoteContent(int code, int action) {
        RemoteContent content = new RemoteContent(RemoteContentType.KeyEvent);
        try {
            content.put("code", code);
            content.put("action", action);
        } catch (JSONException e) {
        }
        return content;
    }

    /**
     * A missing "type" makes get throw, which is caught here and gives Unknown. For example,
     * {"type":101} gives SayHello.
     */
    public RemoteContentType getContentType() {
        try {
            int type = Utility.parseInt(get("type"));
            return RemoteContentType.parse(type);
        } catch (Exception e) {
            e.printStackTrace();
            return RemoteContentType.Unknown;
        }
    }
}
