// Stand-in for Capacitor, the host that loads this app's plugins and runs the web layer (see README).
// It keeps only the bridge's part: registered plugins are created with the activity, calls from the
// web layer reach their @PluginMethod methods, activity results reach @ActivityCallback methods, and
// destroying the activity reaches handleOnDestroy.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BridgeActivity extends Activity {
    private record Waiting(Plugin plugin, PluginCall call, String callbackName) {}

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Waiting> waiting = new HashMap<>();
    private int nextRequestCode = 1;

    /** Must be called before onCreate, which creates the plugins. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Plugin cannot be created: " + pluginClass.getName(), failure);
            }
        }
    }

    /**
     * Carries a call from the web layer, as the plugin's name, the method's name and the call's data.
     * The answer completes when the plugin resolves or rejects the call, on whatever thread it does.
     */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new NoSuchMethodException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException missing) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
        } catch (InvocationTargetException failure) {
            call.reject(String.valueOf(failure.getCause()));
        } catch (IllegalAccessException failure) {
            call.reject(String.valueOf(failure));
        }
        return call.answer;
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        waiting.put(requestCode, new Waiting(plugin, call, callbackName));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Waiting request = waiting.remove(requestCode);
        if (request == null) return;
        try {
            Method callback = request.plugin().getClass().getDeclaredMethod(request.callbackName(),
                    PluginCall.class, ActivityResult.class);
            if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(request.callbackName());
            callback.setAccessible(true);
            callback.invoke(request.plugin(), request.call(), new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException failure) {
            request.call().reject(String.valueOf(failure));
        }
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
