/*
 * Tests PrinedexApi.login through the bridge. The call starts the login screen for a result and
 * stays unanswered until that result comes back. open() checks the request and builds the screen
 * from the recorded intent. finish() hands the screen's result code and intent back to
 * MainActivity through receiveResult, then waits for the call's answer.
 */
package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own started MainActivity.
     */
    private final MainActivity app = App.start();

    /** Starts a login and, as Android would, the screen that it asks for. */
    private TelegramLoginActivity open(CompletableFuture<JSObject> login, String language) {
        // peek leaves the request recorded, so finish() can later take the same one with getNext.
        ShadowActivity.IntentForResult started = shadowOf(app).peekNextStartedActivityForResult();
        assertEquals(TelegramLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The requested language travels to the screen as the prinedexLanguage extra. A call
        // without a language sends ru, as the cancel test shows.
        assertEquals(language, started.intent.getStringExtra("prinedexLanguage"));
        assertFalse(login.isDone());
        return Robolectric.buildActivity(TelegramLoginActivity.class, started.intent).setup().get();
    }

    /** Android hands the screen's result back to the activity that started it. */
    private JSObject finish(TelegramLoginActivity screen, CompletableFuture<JSObject> login) throws Exception {
        assertTrue(screen.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return App.answer(login);
    }

    @Test
    public void theOriginsRootEndsTheLoginWithItsResultAndTheCookiesLanguage() throws Exception {
        CompletableFuture<JSObject> login = app.call("PrinedexApi", "login", new JSObject().put("language", "kk"));
        TelegramLoginActivity screen = open(login, "kk");
        // Only one login may be pending, so a second call is rejected at once.
        assertEquals("Login already in progress", assertThrows(PluginCall.Rejection.class,
                () -> App.call(app, "PrinedexApi", "login", new JSObject())).getMessage());
        // The screen's root layout holds the cancel button at index 0 and the WebView at index 1.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // An https page on the OAuth host loads inside the WebView. Plain http and any other host
        // are intercepted without ending the login.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://oauth.telegram.org/auth?bot_id=1"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://oauth.telegram.org/auth"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        assertFalse(screen.isFinishing());
        // The language cookie on the API origin decides the result's language. Here it gives ru
        // although kk was requested.
        CookieManager.getInstance().setCookie(BuildConfig.PRINEDEX_API_ORIGIN, "prinedex_language=ru");
        // Reaching the origin's root over https with a telegram query ends the screen, and the
        // query value becomes the result.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://" + URI.create(BuildConfig.PRINEDEX_API_ORIGIN).getHost() + "/?telegram=success"));
        JSObject result = finish(screen, login);
        assertEquals("success", result.getString("result"));
        assertEquals("ru", result.getString("language"));
    }

    @Test
    public void theCancelButtonResolvesCancelledAndFreesTheNextLogin() throws Exception {
        CompletableFuture<JSObject> login = app.call("PrinedexApi", "login", new JSObject());
        TelegramLoginActivity screen = open(login, "ru");
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("cancelled", finish(screen, login).getString("result"));
        // After a cancelled login, a new login opens a screen again instead of being rejected as
        // already in progress.
        open(app.call("PrinedexApi", "login", new JSObject().put("language", "kk")), "kk");
    }
}
