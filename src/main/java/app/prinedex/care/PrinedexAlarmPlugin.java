/*
 * Exposes the alarm store to the web layer as a Capacitor plugin: it reports permissions and alarm
 * volume, opens system settings, loads a plan, reads the pending alarm and applies snooze, stop or
 * opened actions. Each bridged call resolves or rejects once, and failures are reduced to fixed
 * messages.
 */
package app.prinedex.care;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PrinedexAlarm")
public class PrinedexAlarmPlugin extends Plugin {
    @PluginMethod public void status(PluginCall call) {
        // Creating the channel first means the notifications check sees its real importance rather
        // than a missing channel.
        AlarmStore.channel(getContext());
        call.resolve(new JSObject().put("exact", AlarmStore.exact(getContext()))
                .put("fullScreen", AlarmStore.fullScreen(getContext()))
                .put("notifications", AlarmStore.notifications(getContext()))
                .put("volume", getContext().getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM)));
    }
    @PluginMethod public void fullScreenSettings(PluginCall call) {
        // Below API 34 the full-screen permission does not exist, so the call resolves without
        // opening anything.
        if (Build.VERSION.SDK_INT >= 34) {
            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName())));
        }
        call.resolve();
    }
    @PluginMethod public void channelSettings(PluginCall call) {
        // API 26 and later open this alarm channel's settings; older versions open the app details
        // screen.
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, AlarmStore.CHANNEL)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
    }
    @PluginMethod public void replace(PluginCall call) {
        try {
            AlarmStore.channel(getContext());
            // A missing owner becomes "", which makes replace drop every entry and so clears all
            // alarms.
            AlarmStore.replace(getContext(), call.getString("owner", ""),
                    call.getArray("plan", new JSArray()), call.getString("language", "ru"));
            call.resolve();
        } catch (Exception e) { call.reject("Не удалось сохранить будильники / Оятқыштар сақталмады"); }
    }
    @PluginMethod public void pending(PluginCall call) {
        try {
            JSONObject item = AlarmStore.pendingOpen(getContext());
            call.resolve(new JSObject().put("owner", AlarmStore.owner(getContext())).put("item", item));
        } catch (Exception e) { call.reject("Alarm unavailable"); }
    }
    @PluginMethod public void action(PluginCall call) {
        String owner = call.getString("owner", ""), key = call.getString("key", "");
        String action = call.getString("action", "");
        try {
            // Actions apply only when the caller's owner matches the stored one and the key still
            // exists, so a different account cannot act on these alarms.
            if (owner.equals(AlarmStore.owner(getContext())) && AlarmStore.item(getContext(), key) != null) {
                if ("snooze".equals(action) || "stop".equals(action)) {
                    // Both actions go through pause with missed false: snooze waits five minutes,
                    // stop ends the alarm.
                    AlarmStore.pause(getContext(), key, "snooze".equals(action), false);
                } else if ("opened".equals(action)) AlarmStore.clearOpen(getContext(), key);
                else { call.reject("Unsupported alarm action"); return; }
                call.resolve();
            } else call.reject("Alarm no longer belongs to this account");
        } catch (Exception e) { call.reject("Alarm action failed"); }
    }
    @PluginMethod public void test(PluginCall call) {
        try {
            // A test needs exact alarms and notifications, because schedule skips silently when
            // notifications are blocked.
            if (AlarmStore.exact(getContext()) && AlarmStore.notifications(getContext())) {
                AlarmStore.test(getContext(), call.getString("language", "ru"),
                        call.getBoolean("sound", true), call.getBoolean("vibration", true));
                call.resolve();
            }
            else call.reject("Alarm permissions required");
        } catch (Exception e) { call.reject("Test alarm failed"); }
    }
}
