/*
 * Envelope for one message as a JSONObject with "id", "context", "sessionId" and a nested
 * "content" object. The building constructor gives each message a fresh random UUID id. The
 * getters read fields back, returning null when a key is absent or cannot be read, and
 * getContentType reads through the content.
 */
package com.belnovio.android.net.remote;

import com.belnovio.android.net.remote.RemoteContent.RemoteContentType;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteMessage  extends JSONObject {
    public RemoteMessage() {
    }
    public RemoteMessage(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }
    public RemoteMessage(JSONTokener x) throws JSONException {
        super(x);
    }
    public RemoteMessage(Map map) {
        super(map);
    }
    public RemoteMessage(String source) throws JSONException {
        super(source);
    }

    /**
     * The content is stored as a nested object, so toString writes it inline within the message
     * JSON.
     */
    public RemoteMessage(String context, String sessionId, RemoteContent content) throws JSONException {
        put("id", UUID.randomUUID().toString());
        put("context", context);
        put("sessionId", sessionId);
        put("content", content);
    }

    public String getContext() {
        try {
            if (has("context")) {
                return this.getString("context");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public String getId() {
        try {
            if (has("id")) {
                return this.getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * ClientManager reads this from a SayHello reply and uses it as the RemoteServer's session id.
     */
    public String getSessionId() {
        try {
            if (has("sessionId")) {
                return this.getString("sessionId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * Each call builds a new RemoteContent copy of the nested object, so later changes to it do
     * not reach this message.
     */
    public RemoteContent getContent() {
        try {
            if (has("content")) {
                JSONObject json = this.getJSONObject("content");
                return new RemoteContent(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * Unknown when there is no content or its type cannot be read.
     */
    public RemoteContentType getContentType() {
        RemoteContent content = getContent();
        return content != null? content.getContentType(): RemoteContentType.Unknown;
    }
}
