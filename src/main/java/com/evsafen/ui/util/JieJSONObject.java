package com.evsafen.ui.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A JSON object, or a top-level JSON array, read through org.json. A missing key throws from
 * every getter.
 */
public class JieJSONObject {

    private JSONObject object;
    private JSONArray array;

    public JieJSONObject(String text) {
        if (text.trim().startsWith("[")) {
            array = new JSONArray(text);
        } else {
            object = new JSONObject(text);
        }
    }

    private JieJSONObject(JSONObject object) {
        this.object = object;
    }

    public ArrayList<JieJSONObject> getJSONArrayList(String key) {
        return toList(object.getJSONArray(key));
    }

    /**
     * The elements of a top-level array.
     */
    public ArrayList<JieJSONObject> getJSONArrayList() {
        return toList(array);
    }

    private static ArrayList<JieJSONObject> toList(JSONArray jsonArray) {
        ArrayList<JieJSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new JieJSONObject(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public JieJSONObject getObject(String key) {
        return new JieJSONObject(object.getJSONObject(key));
    }

    /**
     * Any scalar as text; "" for JSON null.
     */
    public String getString(String key) {
        Object value = object.get(key);
        return JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    public int getInt(String key) {
        return object.getInt(key);
    }

    public double getDouble(String key) {
        return object.getDouble(key);
    }

    public boolean getBoolean(String key) {
        return object.getBoolean(key);
    }

    /**
     * True when the key holds a non-null value.
     */
    public boolean contains(String key) {
        return object.has(key) && !object.isNull(key);
    }
}
