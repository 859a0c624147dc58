// Stand-in for Capacitor, which can't be built here: one call from the web layer, with its options
// and how it was settled.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.error = message;
    }

    /** What the call resolved with, or null while it isn't resolved. */
    public JSObject getResult() {
        return result;
    }

    /** Why the call was rejected, or null while it isn't rejected. */
    public String getError() {
        return error;
    }
}
