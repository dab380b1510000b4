/*
 * Robolectric tests drive the alarm plugin through the bridge with App.call, while AlarmStore's
 * clock reads the field now, so time only moves when a test sets it. ring() does what AlarmManager
 * and Android would: it fires the next scheduled alarm, lets AlarmReceiver run and starts the
 * AlarmService it asked for. stopped() then destroys that service once AlarmStore has stopped it.
 * Every test starts in Almaty time with exact alarms allowed, one hour before the due time, and
 * ends by restoring the real clock and the static ringingKey.
 */
package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private static final String ALMATY = "Asia/Almaty";
    private MainActivity app;
    private AlarmManager alarms;
    private long now;
    private long due;

    @Before
    public void startWithExactAlarms() throws Exception {
        // The default zone must match ALMATY, because entry() writes the local date and time in
        // that zone and restore reads the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ALMATY));
        due = local(ALMATY).parse("2027-01-15 09:00").getTime();
        // Starting an hour early keeps every entry in these tests, with leads up to 15 minutes, in
        // the future when it is scheduled.
        now = due - 3_600_000L;
        // AlarmStore.now() reads this field from now on, including when AlarmService works out the
        // delay before a ring counts as missed.
        AlarmStore.clock = () -> now;
        // status must report exact alarms as allowed, and the test method rejects without them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app = App.start();
        alarms = app.getSystemService(AlarmManager.class);
    }

    @After
    public void restoreClock() {
        AlarmStore.clock = System::currentTimeMillis;
        // ringingKey is static and outlives the test instance. If it were left set, a later test's
        // AlarmService would see a ring in progress and would not stop itself on an unknown key.
        AlarmService.ringingKey = null;
    }

    private static SimpleDateFormat local(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    /** A plan entry due at dueAt that rings lead milliseconds earlier, its date and time in Almaty. */
    private static JSONObject entry(long dueAt, long lead) throws Exception {
        // The minute-precision format splits at its single space into the date part and the HH:mm
        // time part.
        String[] local = local(ALMATY).format(new Date(dueAt)).split(" ");
        // at is when the alarm rings. A lead of 900_000 rings 15 minutes before dueAt, and a lead
        // of 0 rings at dueAt.
        return new JSONObject().put("dueAt", dueAt).put("at", dueAt - lead).put("date", local[0]).put("time", local[1])
                .put("medIds", new JSONArray().put("med-1")).put("sound", true).put("vibration", true);
    }

    private void replace(JSONObject... entries) throws Exception {
        // Owner acc-1 gives item keys of the form "acc-1:" plus dueAt. Language ru selects the
        // Russian button titles that the tests compare against.
        App.call(app, "PrinedexAlarm", "replace", new JSObject().put("owner", "acc-1").put("language", "ru")
                .put("plan", new JSONArray(List.of(entries))));
    }

    private List<Long> scheduled() {
        // Sorting the trigger times makes the comparisons independent of the order in which
        // AlarmManager keeps its alarms.
        return shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> alarm.triggerAtTime).sorted().toList();
    }

    /** The host's part of a ring: AlarmManager delivers the next alarm, Android starts the service. */
    private ServiceController<AlarmService> ring() {
        // peek leaves the alarm in the schedule, and fireAlarm then delivers that same alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // now moves to the trigger time before firing, so AlarmStore treats the alarm as due.
        // AlarmService also measures its one-minute missed timer from this moment.
        now = alarm.triggerAtTime;
        shadowOf(alarms).fireAlarm(alarm);
        // Idling runs AlarmReceiver. Its startForegroundService call is only recorded, so the next
        // lines build the service from that recorded intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        assertNotNull("the alarm starts AlarmService", started);
        // startCommand with flags 0 and start id 1 runs onStartCommand, which starts the chime,
        // the vibration and the missed timer.
        return Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
    }

    /** Android destroys the service that AlarmStore stopped. */
    private void stopped(ServiceController<AlarmService> ring) {
        // AlarmStore.pause requests the stop. destroy() then runs onDestroy, which silences the
        // ring, clears ringingKey and detaches the notification.
        assertNotNull(shadowOf(app.getApplication()).getNextStoppedService());
        ring.destroy();
    }

    @Test
    public void statusReportsPermissionsAndSettingsScreensOpen() throws Exception {
        JSObject status = App.call(app, "PrinedexAlarm", "status", new JSObject());
        assertTrue(status.getBoolean("exact"));
        assertTrue(status.getBoolean("notifications"));
        // volume is the current volume of the alarm stream, the stream that AlarmService plays its
        // chime on.
        assertEquals(app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM), status.getInt("volume"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AlarmStore.CHANNEL));
        App.call(app, "PrinedexAlarm", "fullScreenSettings", new JSObject());
        // Each settings call starts exactly one activity. The channel screen is opened on
        // AlarmStore.CHANNEL.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
        App.call(app, "PrinedexAlarm", "channelSettings", new JSObject());
        Intent channel = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(AlarmStore.CHANNEL, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void replaceSchedulesThePlanAndCancelsWhatItDrops() throws Exception {
        // The first entry rings 15 minutes before due. The second rings exactly at due plus one
        // hour, because its lead is 0.
        replace(entry(due, 900_000L), entry(due + 3_600_000L, 0L));
        assertEquals(List.of(due - 900_000L, due + 3_600_000L), scheduled());
        // Replacing the plan with only the first entry cancels the alarm of the entry it drops.
        replace(entry(due, 900_000L));
        assertEquals(List.of(due - 900_000L), scheduled());
        // A member with profileId "bad id" and no medIds makes replace reject with its
        // two-language message. The check after it shows that the rejected plan left the earlier
        // schedule in place.
        assertEquals("Не удалось сохранить будильники / Оятқыштар сақталмады", assertThrows(PluginCall.Rejection.class,
                () -> replace(entry(due, 0L).put("members", new JSONArray().put(new JSONObject().put("profileId", "bad id")
                        .put("medIds", new JSONArray()))))).getMessage());
        assertEquals(List.of(due - 900_000L), scheduled());
    }

    @Test
    public void anUnansweredRingRetriesFiveMinutesOnThenStopsAfterTheFourth() throws Exception {
        String key = "acc-1:" + due;
        // Registering media info for the chime's resource lets prepare() succeed in Robolectric.
        // Its 600_000 ms length outlasts a one-minute ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.prinedex.care/" + R.raw.prinedex_chime),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        List<MediaPlayer> chimes = new ArrayList<>();
        // One player is created per round, so chimes.get(round - 1) is the chime of the current
        // ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(player));
        replace(entry(due, 0L));
        // Each round is one ring that nobody answers. When the fourth ring is missed,
        // AlarmPolicy.retryAt sees three earlier misses and returns 0. No retry is scheduled then,
        // and the item is stopped. Expiry plays no part, because all four rounds end within about
        // 20 minutes of due.
        for (int round = 1; round <= 4; round++) {
            ServiceController<AlarmService> ring = ring();
            assertEquals(key, AlarmService.ringingKey);
            Notification ringing = shadowOf(ring.get()).getLastForegroundNotification();
            assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // Robolectric's NotificationManager does not grant full-screen intents on SDK 35.
            assertEquals(AlarmStore.fullScreen(app), ringing.fullScreenIntent != null);
            assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
            MediaPlayer chime = chimes.get(round - 1);
            assertTrue(chime.isLooping() && chime.isPlaying());
            // The missed timer was posted with a 60-second delay, counted from the ring start at
            // the trigger time. After 59 seconds the alarm still rings.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            assertEquals(key, AlarmService.ringingKey);
            // Moving now forward by the same minute means the retry is computed from the end of
            // the ring: trigger time plus 60_000 plus 300_000.
            now += 60_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            stopped(ring);
            assertNull(AlarmService.ringingKey);
            // END shows that silence() released the looping chime.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(chime).getState());
            JSONObject item = AlarmStore.item(app, key);
            assertEquals(round, item.getInt("round"));
            // Rounds 1 to 3 leave one alarm five minutes after the missed ring ended. Round 4
            // leaves none.
            assertEquals(round < 4 ? List.of(now + 300_000L) : List.of(), scheduled());
            assertEquals(round == 4, item.getBoolean("stopped"));
        }
    }

    @Test
    public void snoozeAndStopFromTheNotification() throws Exception {
        String key = "acc-1:" + due;
        replace(entry(due, 0L));
        ServiceController<AlarmService> ring = ring();
        Notification ringing = shadowOf(ring.get()).getLastForegroundNotification();
        // The notification's content intent opens AlarmActivity, as a tap would. setup() runs
        // onCreate, which registers the screen's ALARM.UPDATED receiver.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(ringing.contentIntent).getSavedIntent()).setup().get();
        // On this notification, action 1 snoozes and action 2 stops the alarm.
        assertEquals("Отложить на 5 мин.", ringing.actions[1].title.toString());
        // The snooze action goes through AlarmReceiver to pause with snooze set. That stops the
        // service and broadcasts ALARM.UPDATED, and the screen closes because its key no longer
        // rings.
        ringing.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        stopped(ring);
        assertTrue("the screen closes once its alarm no longer rings", screen.isFinishing());
        // now is still the trigger time, so the snooze is due exactly 300_000 ms after the ring
        // started.
        assertEquals(List.of(now + 300_000L), scheduled());
        // active() returns an empty string while no alarm rings.
        assertEquals("", AlarmStore.active(app));

        // The second ring fires the snoozed alarm and moves now forward by five minutes.
        ring = ring();
        ringing = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("Выключить сигнал", ringing.actions[2].title.toString());
        ringing.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        stopped(ring);
        // Stopping schedules nothing further and marks the item as stopped.
        assertEquals(List.of(), scheduled());
        assertTrue(AlarmStore.item(app, key).getBoolean("stopped"));
        Notification left = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmStore.notificationId(key));
        // The notification that is left is no longer ongoing, because onDestroy detaches the
        // foreground notification instead of removing it.
        assertEquals(0, left.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void theOpenButtonLeavesTheItemForPendingUntilTheOwnerMarksItOpened() throws Exception {
        String key = "acc-1:" + due;
        replace(entry(due, 0L));
        ServiceController<AlarmService> ring = ring();
        Intent screen = shadowOf(shadowOf(ring.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        // The five children are the title, the body, open, snooze and stop. Snooze appears because
        // this key is ringing.
        ViewGroup layout = (ViewGroup) ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, layout.getChildCount());
        View open = layout.getChildAt(2);
        assertEquals("Открыть и отметить", ((Button) open).getText().toString());
        // The open button pauses without snoozing, marks the item as opened for pending and starts
        // MainActivity, then the screen finishes.
        open.performClick();
        stopped(ring);
        assertTrue(alarm.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());

        // pending hands the web layer the owner and the opened item.
        JSObject pending = App.call(app, "PrinedexAlarm", "pending", new JSObject());
        assertEquals("acc-1", pending.getString("owner"));
        assertEquals(key, pending.getJSONObject("item").getString("key"));
        // The opened mark is accepted only from the owner that replaced the plan. After acc-1
        // sends it, pending returns an empty item.
        assertEquals("Alarm no longer belongs to this account", assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexAlarm", "action", new JSObject().put("owner", "acc-2").put("key", key)
                        .put("action", "opened"))).getMessage());
        App.call(app, "PrinedexAlarm", "action", new JSObject().put("owner", "acc-1").put("key", key).put("action", "opened"));
        assertEquals(0, App.call(app, "PrinedexAlarm", "pending", new JSObject()).getJSONObject("item").length());
    }

    @Test
    public void theScreenOfAnUnknownAlarmClosesAtOnce() {
        // "acc-1:1" is not stored, so onCreate finishes before it builds the layout or registers
        // its receiver.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("key", "acc-1:1")).setup().get();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void testRingsFiveSecondsAheadOnlyWithExactAlarms() throws Exception {
        // test schedules a ring five seconds after now. The kk language only changes the texts.
        App.call(app, "PrinedexAlarm", "test", new JSObject().put("language", "kk"));
        assertEquals(List.of(now + 5000L), scheduled());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact alarms, test schedules nothing and rejects.
        assertEquals("Alarm permissions required", assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexAlarm", "test", new JSObject())).getMessage());
    }

    @Test
    public void aLeadChangedAfterARebootRingsAtTheNewTime() throws Exception {
        // The boot broadcast restores the plan with the 15-minute lead. The later replace with a
        // 5-minute lead must win, and it leaves only the new trigger time.
        replace(entry(due, 900_000L));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        replace(entry(due, 300_000L));
        assertEquals(List.of(due - 300_000L), scheduled());
    }

    @Test
    public void restoreAfterATimeZoneChangeMovesAnUnfiredAlarmToItsLocalTime() throws Exception {
        replace(entry(due, 900_000L));
        // Restore runs when the zone changes and keeps the local wall-clock time, so the alarm
        // moves to 09:00 in Moscow minus the same lead.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        long moscow = local("Europe/Moscow").parse("2027-01-15 09:00").getTime();
        assertEquals(List.of(moscow - 900_000L), scheduled());
        // The key contains dueAt, so the moved alarm is stored under a new key and the old key
        // disappears.
        assertNull(AlarmStore.item(app, "acc-1:" + due));
        assertFalse(AlarmStore.item(app, "acc-1:" + moscow).optBoolean("stopped"));
    }
}
