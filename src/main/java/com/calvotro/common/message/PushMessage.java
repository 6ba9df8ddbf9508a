/*
 * Immutable push message with id, event, data and appId, converted to and from a JSON object
 * string. Parsing reads each key only if it is present and leaves missing ones null. Serializing
 * writes only the non-null fields, so a round trip keeps the same set of keys.
 */
package com.calvotro.common.message;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public final String id;
    public final String event;
    public final String data;
    public final String appId;

    private static final String ID = "id";
    private static final String EVENT = "event";
    private static final String DATA = "data";
    private static final String APPID = "appId";

    /**
     * Returns null, after printing the stack trace, whenever a JSONException is thrown, for
     * instance when the payload is not a JSON object. For example, {"event":"x"} yields a message
     * with only event set and the other three fields null.
     */
    public static PushMessage fromJsonString(String payload) {
        PushMessage pm = null;
        try {
            JSONObject jo = new JSONObject(payload);
            String tmpId = null;
            String tmpEvent = null;
            String tmpData = null;
            String tmpAppId = null;
            if (jo.has(ID)) {
                                tmpId = jo.getString(ID);
                        }
            if (jo.has(EVENT)) {
                                tmpEvent = jo.getString(EVENT);
                        }
            if (jo.has(DATA)) {
                                tmpData = jo.getString(DATA);
                        }
            if (jo.has(APPID)) {
                               tmpAppId = jo.getString(APPID);
                        }
            pm = new PushMessage(tmpId, tmpEvent, tmpData, tmpAppId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pm;
    }

    /**
     * Private, so fromJsonString is the only way to build an instance.
     */
    private PushMessage(String id, String event, String data, String appId) {
        this.id = id;
        this.event = event;
        this.data = data;
        this.appId = appId;
    }

    @Override
    public String toString() {
        String jsonString = null;
        JSONObject jo = new JSONObject();
        try {
            if (this.id != null) {
                                jo.put(ID, this.id);
                        }
            if (this.event != null) {
                                jo.put(EVENT, this.event);
                        }
            if (this.appId != null) {
                               jo.put(APPID, this.appId);
                        }
            if (this.data != null) {
                                jo.put(DATA, this.data);
                        }
            jsonString = jo.toString();
        } catch (JSONException e) {
        }
        return jsonString;
    }
}
