package app.prinedex.care;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/**
 * Rings the active alarm in the foreground: the chime on the alarm stream and a repeating
 * vibration, as the item asks. A ring nobody answers ends one minute after it started, as missed.
 */
public class AlarmService extends Service {
    /** The key that rings now, or null. AlarmStore.pause stops the service when it pauses this key. */
    static volatile String ringingKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable missed = () -> {
        try { AlarmStore.pause(this, ringingKey, true, true); }
        catch (Exception failure) { stopSelf(); }
    };
    private MediaPlayer player;
    private Vibrator vibrator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent == null ? null : intent.getStringExtra("key");
        JSONObject item = key == null ? null : AlarmStore.item(this, key);
        if (item == null || !key.equals(AlarmStore.active(this))) {
            if (ringingKey == null) stopSelf();
            return START_NOT_STICKY;
        }
        silence();
        ringingKey = key;
        startForeground(AlarmStore.notificationId(key), AlarmStore.notification(this, item, true));
        if (item.optBoolean("sound")) {
            MediaPlayer chime = new MediaPlayer();
            try {
                chime.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                chime.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.prinedex_chime));
                chime.setLooping(true);
                chime.prepare();
                chime.start();
                player = chime;
            } catch (Exception audioUnavailable) {
                // The notification and vibration still ring without the chime.
                chime.release();
            }
        }
        if (item.optBoolean("vibration")) {
            vibrator = getSystemService(Vibrator.class);
            long[] pattern = { 0, 800, 600 };
            if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else vibrator.vibrate(pattern, 0);
        }
        handler.postDelayed(missed, Math.max(0L, item.optLong("ringStarted") + 60_000L - AlarmStore.now()));
        return START_NOT_STICKY;
    }

    private void silence() {
        handler.removeCallbacks(missed);
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * The notification is detached, not removed, so the inactive one that pause() posts stays.
     */
    @Override
    public void onDestroy() {
        silence();
        ringingKey = null;
        stopForeground(STOP_FOREGROUND_DETACH);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
