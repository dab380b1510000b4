// Stand-in for Capacitor, the host that loads this app's plugins (see README): the base class that
// gives a plugin its activity and carries its activity results back through the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    BridgeActivity activity;

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    /** Starts the activity; its result reaches the plugin's @ActivityCallback method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        activity.startActivityForResult(this, call, intent, callbackName);
    }

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {}
}
