/*
 * Gives the web layer native access to the configured server and to device features: an intro
 * sound, reminder notification channels, external links, proxied API requests and a login screen
 * started for a result. API requests run on a small thread pool and take cookies from the WebView
 * cookie store, writing any Set-Cookie replies back, so native requests and the WebView share
 * session cookies. handleOnDestroy releases the intro player and stops the pool.
 */
package app.prinedex.care;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exposed to the web layer as "PrinedexApi". Every network method here refuses to run when ORIGIN is
 * empty.
 */
@CapacitorPlugin(name = "PrinedexApi")
public class PrinedexApiPlugin extends Plugin {
    /**
     * Requests append their path to this value and compare hosts against it; configuration()
     * reports whether it is set.
     */
    static final String ORIGIN = BuildConfig.PRINEDEX_API_ORIGIN;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the cap on both a decoded request body and an
     * accumulated response body.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024;
    private final ExecutorService requests = Executors.newFixedThreadPool(4);
    /**
     * True from launching the login activity until loginResult runs; while set, further login
     * calls are rejected.
     */
    private boolean loginPending;
    private MediaPlayer introPlayer;

    @PluginMethod
    public void playIntroSound(PluginCall call) {
        try {
            if (introPlayer != null) {
                introPlayer.release();
                introPlayer = null;
            }
            // create returns null when the raw resource cannot be prepared, which is reported the
            // same way as an exception.
            MediaPlayer player = MediaPlayer.create(getContext(), R.raw.prinedex_intro);
            if (player == null) {
                call.reject("Intro audio unavailable");
                return;
            }
            introPlayer = player;
            player.setOnCompletionListener(completedPlayer -> {
                completedPlayer.release();
                // The field is cleared only if it still points at this player, so a finished older
                // player never drops a newer one.
                if (introPlayer == completedPlayer) introPlayer = null;
            });
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                failedPlayer.release();
                if (introPlayer == failedPlayer) introPlayer = null;
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                return true;
            });
            player.start();
            call.resolve();
        } catch (Exception audioUnavailable) {
            call.reject("Intro audio unavailable");
        }
    }

    @PluginMethod
    public void configuration(PluginCall call) {
        JSObject value = new JSObject();
        value.put("enabled", !ORIGIN.isEmpty());
        call.resolve(value);
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        if (ORIGIN.isEmpty()) {
            call.reject("Server is not connected");
            return;
        }
        try {
            // Any app able to view the URL handles the download; if none can, startActivity throws
            // and the rejection is in Kazakh for "kk" and Russian otherwise.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/downloads/prinedex.apk"));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception failure) {
            call.reject("kk".equals(call.getString("language", "ru"))
                    ? "APK жүктеуін ашу мүмкін болмады."
                    : "Не удалось открыть загрузку APK.");
        }
    }

    @PluginMethod
    public void reminderChannels(PluginCall call) {
        boolean kk = "kk".equals(call.getString("language", "ru"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            // Four channels, one per sound and vibration combination. Each id encodes both flags,
            // for example "prinedex-v4-silent-vibrate".
            for (boolean sound : new boolean[] { true, false })
                for (boolean vibration : new boolean[] { true, false }) {
                    String id = "prinedex-v4-" + (sound ? "sound" : "silent")
                            + "-" + (vibration ? "vibrate" : "still");
                    String name = "Prinedex · " + (sound
                            ? kk ? "Prinedex дыбысы" : "звук Prinedex"
                            : kk ? "дыбыссыз" : "без звука")
                            + (vibration ? kk ? ", діріл" : ", вибрация" : "");
                    String description = kk
                            ? "Кестеңіз бойынша дәрі қабылдауды еске салу"
                            : "Напоминания о приёмах по вашему расписанию";
                    // An existing channel only gets its name and description refreshed, so a
                    // language switch renames it while importance, sound and vibration stay as the
                    // user left them.
                    NotificationChannel existing = manager.getNotificationChannel(id);
                    if (existing != null) {
                        existing.setName(name);
                        existing.setDescription(description);
                        manager.createNotificationChannel(existing);
                        continue;
                    }
                    NotificationChannel channel = new NotificationChannel(id, name,
                            sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(description);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    channel.enableVibration(vibration);
                    // Pattern in milliseconds: no delay, vibrate 180, pause 90, vibrate 180.
                    if (vibration) channel.setVibrationPattern(new long[] { 0, 180, 90, 180 });
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    // Sounding channels play the packaged prinedex_message resource; silent ones
                    // get a null URI, so the attributes built above have nothing to play.
                    channel.setSound(sound
                            ? Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/prinedex_message")
                            : null, attrs);
                    manager.createNotificationChannel(channel);
                }
        }
        call.resolve();
    }

    @PluginMethod
    public void openDeveloperChannel(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception failure) {
            call.reject("kk".equals(call.getString("language", "ru"))
                    ? "Telegram ашылмады. Браузер арқылы кіріп көріңіз."
                    : "Не удалось открыть Telegram. Попробуйте через браузер.");
        }
    }

    @PluginMethod
    public void request(final PluginCall call) {
        if (ORIGIN.isEmpty()) {
            call.reject("Prinedex server is not connected");
            return;
        }
        final String path = call.getString("path", "");
        final String method = call.getString("method", "GET");
        // Rejects relative paths, "//host" paths that would change the host once appended,
        // backslashes and fragments; matches needs the whole method string to be one of five
        // verbs, so "get" fails.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\") || path.contains("#") ||
                !method.matches("GET|POST|PUT|PATCH|DELETE")) {
            call.reject("Invalid API request"); return;
        }
        requests.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The /api/ check uses the normalized path while the connection uses uri as
                // written: "/api/../admin" normalizes to "/admin" and is refused,
                // "/api/v1/../items" becomes "/api/items" and passes.
                URI uri = new URI(ORIGIN + path);
                // Only paths under /api/ on the configured host are forwarded
                if (!URI.create(ORIGIN).getHost().equals(uri.getHost()) || !uri.normalize().getPath().startsWith("/api/"))
                    throw new IllegalArgumentException("Invalid API path");
                String cookieUrl = uri.toASCIIString();
                connection = (HttpURLConnection) uri.toURL().openConnection();
                // Redirects are not followed: a 3xx comes back to the caller as its status and the
                // connection never leaves the checked host.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(80000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("X-Prinedex-Attachments", "1");
                connection.setRequestProperty("Accept", "application/json, application/pdf");
                connection.setRequestProperty("X-Prinedex-Language",
                        "kk".equals(call.getString("language", "ru")) ? "kk" : "ru");
                String accountId = call.getString("accountId");
                // An account id is forwarded only when it is 1 to 128 letters, digits or hyphens;
                // any other value is dropped silently rather than failing the request.
                if (accountId != null && accountId.matches("[A-Za-z0-9-]{1,128}"))
                    connection.setRequestProperty("X-Prinedex-Account", accountId);
                CookieManager cookies = CookieManager.getInstance();
                String cookie = cookies.getCookie(cookieUrl);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                String body = call.getString("bodyBase64");
                if (body != null) {
                    // Base64 that cannot be decoded throws IllegalArgumentException, which ends in
                    // the NETWORK_ERROR rejection.
                    byte[] data = Base64.decode(body, Base64.NO_WRAP);
                    if (data.length > MAX_BYTES) throw new IllegalArgumentException("Request too large");
                    connection.setRequestProperty("Content-Type", call.getString("contentType", "application/json"));
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = connection.getOutputStream()) { out.write(data); }
                }
                // getResponseCode sends the request and waits for the status; 4xx and 5xx statuses
                // are still resolved normally with their body.
                int status = connection.getResponseCode();
                // The status line appears with a null key, which equalsIgnoreCase treats as no
                // match, and each Set-Cookie value is stored separately.
                for (Map.Entry<String, List<String>> header :
                        connection.getHeaderFields().entrySet())
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                        for (String value : header.getValue()) cookies.setCookie(cookieUrl, value);
                cookies.flush();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Statuses of 400 and above read the error stream, which can be null; the returned
                // body is then empty.
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    if (in != null) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // The size is checked before each write, so a body over the cap fails
                            // as NETWORK_ERROR; for example, 52,425,000 bytes held plus an
                            // 8192-byte read makes 52,433,192 and stops.
                            if (bytes.size() + read > MAX_BYTES) throw new IllegalArgumentException("Response too large");
                            bytes.write(buffer, 0, read);
                        }
                    }
                }
                JSObject value = new JSObject();
                value.put("status", status);
                value.put("contentType", connection.getContentType() == null ?
                        "application/octet-stream" : connection.getContentType());
                value.put("bodyBase64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                call.resolve(value);
            } catch (Exception failure) {
                // Every failure, from a path refused above to a timeout or an oversized body,
                // reaches the web layer with this one message and code.
                call.reject("Prinedex server is unavailable", "NETWORK_ERROR");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (ORIGIN.isEmpty()) {
            call.reject("Prinedex server is not connected");
            return;
        }
        if (loginPending) {
            call.reject("Login already in progress"); return;
        }
        loginPending = true;
        Intent intent = new Intent(getContext(), TelegramLoginActivity.class)
                .putExtra("prinedexLanguage", "kk".equals(call.getString("language", "ru")) ? "kk" : "ru");
        // Capacitor keeps the call and, when the activity finishes, passes it and the result to
        // loginResult, the method named here.
        startActivityForResult(call, intent, "loginResult");
    }

    @ActivityCallback
    private void loginResult(PluginCall call, ActivityResult result) {
        // The flag is cleared before the null check so that a lost call still lets the next login
        // start.
        loginPending = false;
        // call is null when Capacitor could not recover the saved call; there is nothing to
        // resolve then.
        if (call == null) return;
        Intent data = result.getData();
        JSObject value = new JSObject();
        // No result data means "cancelled" with language "ru"; otherwise both extras are passed on
        // as the login activity set them, possibly null.
        value.put("result", data == null ? "cancelled" : data.getStringExtra("result"));
        value.put("language", data == null ? "ru" : data.getStringExtra("language"));
        call.resolve(value);
    }

    @Override
    protected void handleOnDestroy() {
        if (introPlayer != null) {
            introPlayer.release();
            introPlayer = null;
        }
        // shutdownNow drops queued requests and interrupts running ones.
        requests.shutdownNow();
    }
}
