/*
 * Stores a JSON alarm plan in private SharedPreferences and turns it into Android alarms,
 * notifications and state changes. replace loads a new plan for an owner and reschedules it; fire,
 * pause and restore then move each item through unfired, ringing (active), snoozed or stopped,
 * always reading the stored plan, changing it, writing it with commit and only then touching
 * AlarmManager or notifications. Every method that reads and writes the plan is static
 * synchronized, so these steps do not interleave within the process. Items are keyed
 * "owner:dueAt", and the same key builds the broadcast, screen and notification ids.
 */
package app.prinedex.care;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlarmStore {
    static final String CHANNEL = "prinedex-alarm-v1";
    static final String FIRE = "app.prinedex.care.ALARM";
    static final String STOP = "app.prinedex.care.ALARM.STOP";
    static final String SNOOZE = "app.prinedex.care.ALARM.SNOOZE";
    static final int NOTIFICATION = 23_100;
    /**
     * Every timestamp here goes through now(), so replacing this supplier shifts all expiry,
     * snooze and scheduling decisions together.
     */
    static LongSupplier clock = () -> System.currentTimeMillis();
    static long now() { return clock.getAsLong(); }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prinedex_alarms", Context.MODE_PRIVATE);
    }
    /**
     * A missing or unparsable stored value yields an empty plan, so every caller copes with absent
     * "items", "owner" or "active".
     */
    private static JSONObject read(Context context) {
        try { return new JSONObject(prefs(context).getString("plan", "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }
    private static void write(Context context, JSONObject value) {
        // commit is synchronous; throwing on failure stops callers before they schedule or cancel
        // alarms for a plan that was never saved.
        if (!prefs(context).edit().putString("plan", value.toString()).commit()) {
            throw new IllegalStateException("Alarm schedule not saved");
        }
    }
    /**
     * Below API 31 exact alarms need no permission; above it the AlarmManager grant decides.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    static boolean fullScreen(Context context) {
        return Build.VERSION.SDK_INT < 34
                || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }
    static boolean notifications(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        // A channel not yet created counts as allowed; only app-wide disabling or a channel set to
        // IMPORTANCE_NONE returns false.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    static String text(JSONObject item, String ru, String kk) {
        // Any language other than "kk", including a missing one, gives the Russian text.
        return "kk".equals(item.optString("language")) ? kk : ru;
    }
    /**
     * Called before each status check, plan load and notification build; the channel itself has no
     * sound or vibration.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Prinedex · Будильник / Оятқыш", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    private static PendingIntent broadcast(Context context, String key, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action)
                .setData(Uri.parse("prinedex-alarm://item/" + Uri.encode(key))).putExtra("key", key);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static PendingIntent screen(Context context, String key) {
        Intent intent = new Intent(context, AlarmActivity.class)
                .setData(Uri.parse("prinedex-alarm://item/" + Uri.encode(key))).putExtra("key", key)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private static void cancel(Context context, String key) {
        context.getSystemService(AlarmManager.class).cancel(broadcast(context, key, FIRE));
    }
    private static void schedule(Context context, String key, long at) {
        // With notifications blocked nothing is scheduled and no error is raised; the item still
        // stays in the stored plan.
        if (!notifications(context)) return;
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent intent = broadcast(context, key, FIRE);
        // Exact mode uses setAlarmClock with the alarm screen as the shown intent; otherwise an
        // RTC_WAKEUP alarm that may fire in idle mode but is not exact.
        if (exact(context)) {
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(at, screen(context, key)), intent);
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
    }
    /**
     * Rebuilds the item map from at most 200 plan entries, keeping runtime state only for keys of
     * the same owner, saves it, cancels alarms and notifications of dropped keys and schedules the
     * rest.
     */
    static synchronized void replace(Context context, String owner, JSONArray plan,
            String language) throws JSONException {
        JSONObject previous = read(context);
        JSONObject old = previous.optJSONObject("items");
        JSONObject items = new JSONObject();
        long now = now();
        boolean sameOwner = owner.equals(previous.optString("owner"));
        for (int i = 0; i < Math.min(200, plan.length()); i++) {
            JSONObject source = plan.getJSONObject(i);
            long at = source.getLong("at"), due = source.getLong("dueAt");
            // Keep alarms due from 2 hours ago up to 9 days ahead, ringing at most 30 minutes early.
            if (owner.isEmpty() || due < now - 7_200_000L
                    || due > now + 777_600_000L || at > due
                    || at < due - 1_800_000L) continue;
            // Two entries with the same due time share a key, so the later one replaces the
            // earlier.
            String key = owner + ":" + due;
            JSONObject prior = sameOwner && old != null ? old.optJSONObject(key) : null;
            // A new item whose ringing time has passed is dropped, but a known item is kept so its
            // fired or stopped state survives.
            if (prior == null && at <= now) continue;
            JSONObject next = new JSONObject().put("key", key).put("dueAt", due).put("at", at)
                    .put("language", "kk".equals(language) ? "kk" : "ru")
                    .put("sound", source.optBoolean("sound", true))
                    .put("vibration", source.optBoolean("vibration", true))
                    .put("date", source.getString("date")).put("time", source.getString("time"))
                    .put("medIds", source.getJSONArray("medIds"));
            if (source.has("members")) {
                JSONArray members = source.getJSONArray("members");
                // Member checks throw instead of skipping, so one bad profile aborts the whole
                // replace before anything is written.
                if (members.length() > 20) throw new JSONException("Too many profiles");
                for (int m = 0; m < members.length(); m++) {
                    JSONObject member = members.getJSONObject(m);
                    if (!member.getString("profileId").matches("[A-Za-z0-9_-]{1,80}")
                            || member.getJSONArray("medIds").length() > 200) {
                        throw new JSONException("Invalid alarm profile");
                    }
                }
                next.put("members", members);
            }
            // Copies the runtime fields written by fire, pause and restore so reloading the same
            // plan does not re-ring or un-stop an item.
            if (prior != null) for (String field : new String[]{"nextAt", "fired",
                "stopped", "round", "ringStarted"}) if (prior.has(field)) next.put(field, prior.get(field));
            // On an unfired item nextAt is only restore's copy of the old at, so the new at wins.
            if (!next.optBoolean("fired")) next.remove("nextAt");
            items.put(key, next);
        }
        // Active and open keys survive only for the same owner and only if the key is still in the
        // new items.
        String active = sameOwner ? previous.optString("active") : "";
        String open = sameOwner ? previous.optString("open") : "";
        write(context, new JSONObject().put("owner", owner)
                .put("zone", TimeZone.getDefault().getID()).put("items", items)
                .put("active", items.has(active) ? active : "")
                .put("open", items.has(open) ? open : ""));
        if (old != null) for (Iterator<String> it = old.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!items.has(key)) {
                cancel(context, key);
                context.getSystemService(NotificationManager.class)
                        .cancel(notificationId(key));
            }
        }
        // Because items never hold the empty key, the ringing service is stopped unless the same
        // owner's active key survived.
        if (!active.equals(previous.optString("active"))
                || !items.has(previous.optString("active"))) {
            context.stopService(new Intent(context, AlarmService.class));
        }
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject item = items.getJSONObject(key);
            // Unfired items ring at "at"; fired ones only while a future snooze time is pending.
            // The time is pushed to at least one second ahead.
            if (!item.optBoolean("stopped") && (!item.optBoolean("fired")
                    || item.optLong("nextAt") > now)) {
                schedule(context, key, Math.max(now + 1000L, item.optLong("nextAt", item.getLong("at"))));
            }
        }
        // The update broadcast is limited to this app's package.
        context.sendBroadcast(new Intent("app.prinedex.care.ALARM.UPDATED").setPackage(context.getPackageName()));
    }
    static synchronized JSONObject item(Context context, String key) {
        JSONObject items = read(context).optJSONObject("items");
        return items == null ? null : items.optJSONObject(key);
    }
    static synchronized String owner(Context context) {
        return read(context).optString("owner");
    }
    static synchronized String active(Context context) {
        return read(context).optString("active");
    }
    static synchronized JSONObject pendingOpen(Context context) {
        // Returns an empty object rather than null when no open key is recorded or it no longer
        // exists.
        JSONObject plan = read(context), item = item(context, plan.optString("open"));
        return item == null ? new JSONObject() : item;
    }
    static synchronized void open(Context context, String key) throws JSONException {
        JSONObject plan = read(context);
        // Unknown keys are ignored so "open" never points at a missing item.
        if (item(context, key) == null) return;
        write(context, plan.put("open", key));
    }
    static synchronized void clearOpen(Context context, String key) throws JSONException {
        JSONObject plan = read(context);
        // Clears only when the key matches, so acknowledging an older alarm does not clear a newer
        // pending one.
        if (key.equals(plan.optString("open"))) write(context, plan.put("open", ""));
    }
    static synchronized JSONObject fire(Context context, String key) throws JSONException {
        JSONObject plan = read(context), item = item(context, key);
        long now = now();
        // Null rejects the delivery: unknown, stopped or expired items, a delivery more than 1.5 s
        // before the scheduled time, or a repeat after the item already fired with no snooze
        // pending.
        if (item == null || item.optBoolean("stopped") || AlarmPolicy.expired(item.getLong("dueAt"), now)
                || item.optLong("nextAt", item.getLong("at")) > now + 1500L
                || (item.optBoolean("fired") && !item.has("nextAt"))) return null;
        item.put("fired", true).put("ringStarted", now);
        // Removing nextAt makes a second delivery of the same alarm hit the fired-without-nextAt
        // rejection above.
        item.remove("nextAt");
        plan.getJSONObject("items").put(key, item);
        plan.put("active", key);
        write(context, plan);
        return item;
    }
    static synchronized void pause(Context context, String key, boolean snooze,
            boolean missed) throws JSONException {
        JSONObject plan = read(context), item = item(context, key);
        if (item == null) return;
        long now = now();
        int round = item.optInt("round");
        long next = 0L;
        // A manual snooze gives now + 5 minutes, or stops the item when AlarmPolicy.expired
        // reports that time too late; a missed alarm takes its retry time from AlarmPolicy.retryAt
        // by round, except test items, which stop.
        if (snooze && !(missed && item.optBoolean("test"))) {
            if (missed) {
                next = AlarmPolicy.retryAt(item.getLong("dueAt"), now, round);
            } else {
                long due = item.getLong("dueAt");
                next = now + 300_000L;
                if (AlarmPolicy.expired(due, next)) next = 0L;
            }
        }
        if (missed) round++;
        // The item counts as stopped exactly when no next time was found; round advances only for
        // missed alarms.
        item.put("stopped", next == 0L).put("fired", true).put("round", round)
                .remove("nextAt");
        if (next > 0) item.put("nextAt", next);
        plan.getJSONObject("items").put(key, item);
        if (key.equals(plan.optString("active"))) plan.put("active", "");
        if (key.equals(plan.optString("open"))) plan.put("open", "");
        write(context, plan);
        // Cancels the old alarm before scheduling the next one under the same PendingIntent.
        cancel(context, key); if (next > 0) schedule(context, key, next);
        if (key.equals(AlarmService.ringingKey)) context.stopService(new Intent(context, AlarmService.class));
        // The reposted notification is not ongoing and shows the snooze action only when a next
        // time is pending.
        context.getSystemService(NotificationManager.class).notify(notificationId(key),
                notification(context, item, false));
        context.sendBroadcast(new Intent("app.prinedex.care.ALARM.UPDATED").setPackage(context.getPackageName()));
    }
    static synchronized void restore(Context context) throws JSONException {
        JSONObject plan = read(context), items = plan.optJSONObject("items");
        if (items == null) return;
        long now = now();
        String zone = TimeZone.getDefault().getID();
        // When the default time zone differs from the saved one, unfired non-test items get dueAt
        // recomputed from their stored local date and time, keeping the same lead: with dueAt - at
        // = 600000, the new at is the new due minus ten minutes.
        if (!zone.equals(plan.optString("zone", zone))) {
            JSONObject refreshed = new JSONObject();
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            local.setLenient(false);
            for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                String oldKey = it.next(); JSONObject item = items.getJSONObject(oldKey);
                String key = oldKey;
                if (!item.optBoolean("fired") && !item.optBoolean("test")) try {
                    long due = local.parse(item.getString("date") + " " + item.getString("time")).getTime();
                    long lead = item.getLong("dueAt") - item.getLong("at");
                    // The key embeds dueAt, so the item moves to a new key and the alarm under the
                    // old key is cancelled.
                    key = plan.optString("owner") + ":" + due; cancel(context, oldKey);
                    item.put("key", key).put("dueAt", due).put("at", due - lead);
                    if (due <= now) item.put("stopped", true);
                } catch (ParseException ignored) { item.put("stopped", true); }
                refreshed.put(key, item);
            }
            plan.put("items", refreshed);
            items = refreshed;
        }
        plan.put("zone", zone);
        // Active is cleared; the item that was ringing gets a nextAt below so it rings again.
        String active = plan.optString("active"); plan.put("active", "");
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String key = it.next(); JSONObject item = items.getJSONObject(key);
            if (item.optBoolean("stopped") || AlarmPolicy.expired(item.getLong("dueAt"), now)) continue;
            long next = item.optLong("nextAt", item.getLong("at"));
            if (!item.optBoolean("fired") || item.has("nextAt") || key.equals(active)) {
                // Each time is pushed at least five seconds ahead so alarms missed while the
                // process was down ring shortly after.
                item.put("nextAt", Math.max(now + 5000L, next));
            }
        }
        // The plan is saved before scheduling, so a failed write schedules nothing.
        write(context, plan);
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String key = it.next(); JSONObject item = items.getJSONObject(key);
            if (!item.optBoolean("stopped") && item.has("nextAt")
                    && !AlarmPolicy.expired(item.getLong("dueAt"), now)) {
                schedule(context, key, item.getLong("nextAt"));
            }
        }
    }
    /**
     * The mask keeps the hash non-negative and 30 bits wide, giving ids from 100000 to 1073841823.
     */
    static int notificationId(String key) { return 100_000 + (key.hashCode() & 0x3FFFFFFF); }
    /**
     * An active notification is ongoing and may open the alarm screen full screen; swiping any of
     * them away sends the same STOP broadcast as the stop button.
     */
    static Notification notification(Context context, JSONObject item, boolean active) {
        channel(context);
        String key = item.optString("key");
        String title = text(item, "Prinedex · время приёма", "Prinedex · дәрі қабылдау уақыты");
        String body = text(item, "Откройте дневник и отметьте приём. Выключение сигнала не создаёт отметку.",
                "Күнделікті ашып, қабылдауды белгілеңіз. Дыбысты өшіру белгі қоймайды.");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_prinedex).setColor(0xFF1646C8)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(screen(context, key)).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOngoing(active).setOnlyAlertOnce(true).setAutoCancel(false)
                .setDeleteIntent(broadcast(context, key, STOP))
                .addAction(0, text(item, "Открыть и отметить", "Ашып, белгілеу"), screen(context, key));
        if (active || item.has("nextAt")) {
            builder.addAction(0, text(item, "Отложить на 5 мин.", "5 минутқа шегеру"), broadcast(context, key, SNOOZE));
        }
        builder.addAction(0, text(item, "Выключить сигнал", "Дыбысты өшіру"), broadcast(context, key, STOP));
        if (active && fullScreen(context)) builder.setFullScreenIntent(screen(context, key), true);
        return builder.build();
    }
    /**
     * Adds a test item due five seconds ahead without replace's checks; the next replace drops and
     * cancels it because it is not in the new plan.
     */
    static synchronized void test(Context context, String language, boolean sound,
            boolean vibration) throws JSONException {
        JSONObject plan = read(context), items = plan.optJSONObject("items");
        if (items == null) { items = new JSONObject(); plan.put("items", items); }
        String key = "test:" + now(); long at = now() + 5000L;
        items.put(key, new JSONObject().put("key", key).put("test", true).put("at", at)
                .put("dueAt", at).put("language", language).put("sound", sound)
                .put("vibration", vibration));
        write(context, plan); schedule(context, key, at);
    }
    private AlarmStore() {}
}
