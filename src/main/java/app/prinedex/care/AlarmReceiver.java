package app.prinedex.care;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import org.json.JSONException;

/**
 * Receives the alarms and notification actions that AlarmStore registers, and the system events
 * after which the stored alarms must be scheduled again.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction()), key = intent.getStringExtra("key");
        try {
            if (AlarmStore.FIRE.equals(action)) {
                if (AlarmStore.fire(context, key) != null) ContextCompat.startForegroundService(context,
                        new Intent(context, AlarmService.class).putExtra("key", key));
            } else if (AlarmStore.STOP.equals(action) || AlarmStore.SNOOZE.equals(action)) {
                AlarmStore.pause(context, key, AlarmStore.SNOOZE.equals(action), false);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                AlarmStore.restore(context);
            }
        } catch (JSONException ignored) {
            // An unreadable plan has nothing to ring or restore.
        }
    }
}
