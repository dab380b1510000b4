// Stand-in for Capacitor, the host that loads this app's plugins (see README): one call from the web
// layer, with its JSON data and the caller's answer, which resolve and reject complete from any thread.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    /** How a rejection reaches the caller: the plugin's message and its code, which may be null. */
    public static class Rejection extends Exception {
        public final String code;

        Rejection(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private final JSObject data;
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? defaultValue : new JSArray(value.toString());
        } catch (JSONException unreadable) { return defaultValue; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject value) { answer.complete(value); }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, String code) { answer.completeExceptionally(new Rejection(message, code)); }
}
