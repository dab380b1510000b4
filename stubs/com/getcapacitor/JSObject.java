// Stand-in for Capacitor, the host that loads this app's plugins (see README): a JSONObject whose
// put chains and throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    public static JSObject fromJSONObject(JSONObject value) throws JSONException {
        return new JSObject(value.toString());
    }

    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, int value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException invalid) { throw new IllegalArgumentException(invalid); }
    }
}
