/*
 * Runs the update download, status, install and cancel steps for the web layer on one shared
 * background thread, so they reach UpdateStore one at a time in arrival order. status returns the
 * stored state unchanged when it reads "installed" and asks UpdateStore for a fresh status
 * otherwise. install obtains the installer intent first, then on Android 8.0 or later, if this app
 * may not install packages, opens its unknown-sources settings screen instead and tells the caller
 * which one it opened.
 */
package app.prinedex.care;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "PrinedexUpdate")
public class PrinedexUpdatePlugin extends Plugin {
    /**
     * shutdown in handleOnDestroy lets queued tasks finish but refuses new ones.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void start(PluginCall call) {
        worker.execute(() -> {
            try {
                JSONObject state = UpdateStore.start(getContext(), call.getString("language", "ru"));
                call.resolve(JSObject.fromJSONObject(state));
            } catch (Exception failure) { call.reject("Update download failed"); }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        worker.execute(() -> {
            try {
                JSONObject state = UpdateStore.read(getContext());
                if (!"installed".equals(state.optString("state"))) state = UpdateStore.status(getContext());
                call.resolve(JSObject.fromJSONObject(state));
            } catch (Exception failure) { call.reject("Update status unavailable"); }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                // A failure here rejects with the verification message before any permission check
                // or screen is opened.
                Intent ready = UpdateStore.installer(getContext());
                boolean permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !getContext().getPackageManager().canRequestPackageInstalls();
                Intent step = permissionRequired ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName())) : ready;
                // Activities are started on the UI thread; a missing handler rejects there instead
                // of on the worker.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(step);
                        call.resolve(new JSObject().put("permissionRequired", permissionRequired));
                    } catch (RuntimeException failure) { call.reject("Android installer unavailable"); }
                });
            } catch (Exception failure) { call.reject("APK verification failed"); }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        worker.execute(() -> {
            try { UpdateStore.cancel(getContext()); call.resolve(); }
            catch (Exception failure) { call.reject("Update cancellation failed"); }
        });
    }

    @Override
    protected void handleOnDestroy() { worker.shutdown(); }
}
