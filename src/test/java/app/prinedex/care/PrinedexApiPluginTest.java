/*
 * Starting MainActivity registers the plugins and sets up notification channels, and these tests
 * check what the PrinedexApi methods do through the bridge. The methods covered are the intro
 * sound, opening external pages and the reminder channels. Failures are checked as rejections
 * whose message follows the requested language, with ru when none is given.
 */
package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrinedexApiPluginTest {
    private final MainActivity app = App.start();

    @Test
    public void startRegistersThePluginsAndCreatesTheNotificationChannels() throws Exception {
        // A successful call on each of the three plugins shows that start registered all of them.
        assertTrue(App.call(app, "PrinedexApi", "configuration", new JSObject()).getBoolean("enabled"));
        assertTrue(App.call(app, "PrinedexAlarm", "status", new JSObject()).has("exact"));
        assertEquals("idle", App.call(app, "PrinedexUpdate", "status", new JSObject()).getString("state"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Start creates one channel for each pairing of sound or silence with vibration or
        // stillness.
        for (String id : new String[] { "prinedex-sound-vibrate", "prinedex-sound-still", "prinedex-silent-vibrate", "prinedex-silent-still" })
            assertNotNull(id, manager.getNotificationChannel(id));
        // The silent-vibrate channel has no sound but still vibrates.
        assertEquals(null, manager.getNotificationChannel("prinedex-silent-vibrate").getSound());
        assertTrue(manager.getNotificationChannel("prinedex-silent-vibrate").shouldVibrate());
    }

    @Test
    public void playIntroSoundRestartsOnRepeatAndRejectsWithoutTheSound() throws Exception {
        // With no media info registered, Robolectric's player cannot prepare the intro resource,
        // so the call rejects.
        PluginCall.Rejection missing = assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexApi", "playIntroSound", new JSObject()));
        assertEquals("Intro audio unavailable", missing.getMessage());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.prinedex.care/" + R.raw.prinedex_intro),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The second call releases the first player, which reaches END, and starts a new one, so
        // two intro sounds never overlap.
        App.call(app, "PrinedexApi", "playIntroSound", new JSObject());
        App.call(app, "PrinedexApi", "playIntroSound", new JSObject());
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void openUpdateAndDeveloperChannelOpenTheirPagesOrRejectInTheLanguage() throws Exception {
        // openUpdate views the APK download path on the configured API origin.
        App.call(app, "PrinedexApi", "openUpdate", new JSObject());
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(BuildConfig.PRINEDEX_API_ORIGIN + "/downloads/prinedex.apk", update.getDataString());
        App.call(app, "PrinedexApi", "openDeveloperChannel", new JSObject());
        assertEquals("https://t.me/example_channel", shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an activity that nothing resolves fails. Both calls
        // then reject, openUpdate in kk as requested and openDeveloperChannel in the default ru.
        shadowOf(app.getApplication()).checkActivities(true);
        assertEquals("APK жүктеуін ашу мүмкін болмады.", assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexApi", "openUpdate", new JSObject().put("language", "kk"))).getMessage());
        assertEquals("Не удалось открыть Telegram. Попробуйте через браузер.", assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexApi", "openDeveloperChannel", new JSObject())).getMessage());
    }

    @Test
    public void reminderChannelsCreateFourChannelsThenRenameThem() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // reminderChannels creates four channels with the prinedex-v4- prefix, named in the
        // requested language. The sound channel plays the raw prinedex_message resource. The
        // silent-still channel neither sounds nor vibrates.
        App.call(app, "PrinedexApi", "reminderChannels", new JSObject().put("language", "ru"));
        NotificationChannel created = manager.getNotificationChannel("prinedex-v4-sound-vibrate");
        assertEquals("Prinedex · звук Prinedex, вибрация", created.getName().toString());
        assertEquals("android.resource://app.prinedex.care/raw/prinedex_message", created.getSound().toString());
        assertEquals(null, manager.getNotificationChannel("prinedex-v4-silent-still").getSound());
        assertFalse(manager.getNotificationChannel("prinedex-v4-silent-still").shouldVibrate());

        // A second call with kk renames the existing channels and updates their descriptions. The
        // count check shows that no extra channels are added.
        App.call(app, "PrinedexApi", "reminderChannels", new JSObject().put("language", "kk"));
        assertEquals("Prinedex · Prinedex дыбысы, діріл", manager.getNotificationChannel("prinedex-v4-sound-vibrate").getName().toString());
        assertEquals("Prinedex · дыбыссыз", manager.getNotificationChannel("prinedex-v4-silent-still").getName().toString());
        assertEquals("Кестеңіз бойынша дәрі қабылдауды еске салу",
                manager.getNotificationChannel("prinedex-v4-silent-vibrate").getDescription());
        assertEquals(4, manager.getNotificationChannels().stream().filter(c -> c.getId().startsWith("prinedex-v4-")).count());
    }
}
