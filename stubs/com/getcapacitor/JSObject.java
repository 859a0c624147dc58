// Stand-in for Capacitor, which can't be built here: a JSON object passed to and from the web layer.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
