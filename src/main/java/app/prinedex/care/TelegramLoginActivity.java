/*
 * Runs a Telegram login inside WebViews and hands its outcome back to the calling activity.
 * onCreate builds a vertical layout with a cancel button above a main WebView and loads the
 * origin's Telegram auth page in Kazakh or Russian. Every WebView made by createWindow sends its
 * navigations to navigate, which allows only https loads on the origin host and the two Telegram
 * hosts, and finishes the activity once the origin root is reached. A user-started popup gets its
 * own WebView and hides its opener until the popup closes. The windows list holds every live view
 * so that onDestroy can destroy them all.
 */
package app.prinedex.care;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TelegramLoginActivity extends Activity {
    private static final String ORIGIN = BuildConfig.PRINEDEX_API_ORIGIN;
    private WebView main;
    private LinearLayout layout;
    private final List<WebView> windows = new ArrayList<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the login pages out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        main = createWindow();
        setContentView(layout);
        // Any extra other than "kk", including a missing one, falls back to "ru"; for example "en"
        // loads with lang=ru.
        String language = "kk".equals(getIntent().getStringExtra("prinedexLanguage")) ? "kk" : "ru";
        main.loadUrl(ORIGIN + "/api/auth/telegram/page?reauth=1&lang=" + language);
    }

    /**
     * Returns true to block a load. Only https pages on the origin's host, oauth.telegram.org and
     * telegram.org may load. Non-https and other hosts are blocked.
     */
    private boolean navigate(WebView view, Uri url) {
        String host = url.getHost();
        if ("https".equals(url.getScheme()) && Uri.parse(ORIGIN).getHost().equals(host)) {
            // Only the site root ends the login flow; other pages load normally
            if (!"/".equals(url.getPath()) && !"".equals(url.getPath())) {
                // Returning false lets the WebView load other pages on the origin itself.
                return false;
            }
            String result = url.getQueryParameter("telegram");
            // Flushing first writes out cookies set by the login pages before getCookie reads them
            // back.
            CookieManager.getInstance().flush();
            String language = getIntent().getStringExtra("prinedexLanguage");
            String cookies = CookieManager.getInstance().getCookie(ORIGIN);
            // A prinedex_language cookie set during login overrides the intent extra. If several are
            // present, the last one wins. The result is always "kk" or "ru".
            if (cookies != null) for (String part : cookies.split(";")) {
                part = part.trim();
                if ("prinedex_language=kk".equals(part)) language = "kk";
                else if ("prinedex_language=ru".equals(part)) language = "ru";
            }
            // A root URL without a telegram query parameter is reported as "cancelled".
            setResult(RESULT_OK, new Intent()
                .putExtra("result", result == null ? "cancelled" : result)
                .putExtra("language", "kk".equals(language) ? "kk" : "ru"));
            finish();
            return true;
        }
        return !"https".equals(url.getScheme()) || (!"oauth.telegram.org".equals(host) && !"telegram.org".equals(host));
    }

    private WebView createWindow() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(view, request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String address) {
                return navigate(view, Uri.parse(address));
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean user, Message message) {
                // Because windows also holds main, the size limit allows only one popup at a time,
                // and popups not started by a user gesture are refused.
                if (!user || windows.size() >= 2) return false;
                WebView popup = createWindow();
                ((WebView.WebViewTransport)message.obj).setWebView(popup);
                message.sendToTarget();
                // Hiding the opener lets the popup take the full weighted space below the cancel
                // button.
                source.setVisibility(View.GONE);
                return true;
            }
            @Override public void onCloseWindow(WebView closed) {
                // When script closes main, the activity finishes without setResult, so the caller
                // gets RESULT_CANCELED.
                if (closed == main) {
                    finish();
                    return;
                }
                layout.removeView(closed);
                windows.remove(closed);
                closed.destroy();
                // Restores main, which onCreateWindow hid when the popup opened.
                main.setVisibility(View.VISIBLE);
            }
        });
        windows.add(view);
        // Zero height with weight 1 makes the visible WebViews share the space below the cancel
        // button.
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return view;
    }

    @Override protected void onDestroy() {
        for (WebView view : windows) {
            layout.removeView(view);
            view.destroy();
        }
        windows.clear();
        super.onDestroy();
    }
}
