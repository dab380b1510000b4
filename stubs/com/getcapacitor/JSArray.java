// Stand-in for Capacitor, the host that loads this app's plugins (see README): a JSON array from the web layer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException { super(json); }
}
