/*
 * Registers the app's three plugins with the Capacitor bridge and, on Android 8.0 or later,
 * creates four notification channels, one for each pairing of sound and vibration.
 */
package app.prinedex.care;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where the bridge is built; registered
        // later, they would be unknown to the web layer.
        registerPlugin(PrinedexApiPlugin.class);
        registerPlugin(PrinedexAlarmPlugin.class);
        registerPlugin(PrinedexUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (boolean sound : new boolean[] { true, false })
                for (boolean vibration : new boolean[] { true, false }) {
                    // For sound=false and vibration=true this gives the id
                    // "prinedex-silent-vibrate"; sounding channels get high importance, silent
                    // ones default importance.
                    NotificationChannel channel = new NotificationChannel(
                        "prinedex-" + (sound ? "sound" : "silent") + "-" + (vibration ? "vibrate" : "still"),
                        "Prinedex · " + (sound ? "со звуком" : "без звука") +
                            (vibration ? ", вибрация" : ""),
                        sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(vibration);
                    channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                    // A null tone and null attributes leave silent channels with no sound at all.
                    Uri tone = sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
                    AudioAttributes attrs = sound ? new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build() : null;
                    channel.setSound(tone, attrs);
                    // Repeating this on every launch is harmless: creating a channel whose id
                    // already exists does not reset the user's settings for it.
                    manager.createNotificationChannel(channel);
                }
        }
    }
}
