/*
 * Supplies MainActivityTest with three static helpers: the launcher intent, an activity start that
 * first registers a WebView package, and a fake main-frame request. Its own test joins them,
 * taking the action and extras from system properties.
 */
package net.bralarix.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric: mvn test -Dtest=StartApp [-Daction=...] [-DclubSlug=... -Durl=...].
 * Prints the URL that the WebView shows and the page that the app's WebViewClient serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = launcher();
        // Each property applies only when set; with none set the intent stays the plain launcher
        // intent with no extras.
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        if (System.getProperty("clubSlug") != null) intent.putExtra(MainActivity.EXTRA_CLUB_SLUG, System.getProperty("clubSlug"));
        if (System.getProperty("url") != null) intent.putExtra(MainActivity.EXTRA_URL, System.getProperty("url"));
        WebView webView = start(intent).get().getBridge().getWebView();
        System.out.println(webView.getUrl());
        // The WebView fetches the URL without its fragment, and an empty path as "/".
        Uri shown = Uri.parse(webView.getUrl());
        String fetched = shown.buildUpon().fragment(null)
            .path(TextUtils.isEmpty(shown.getPath()) ? "/" : shown.getPath()).build().toString();
        System.out.println(new String(
            webView.getWebViewClient().shouldInterceptRequest(webView, request(fetched)).getData().readAllBytes(), UTF_8));
    }

    /** The intent that the launcher sends. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Does the device's part: a current WebView package, then the activity started and the main looper run. */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // This must be set before setup(), because the activity is created, started and resumed
        // inside that call.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work that setup posted to the main looper, so callers see the first load
        // already done.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A main-frame GET request for the URL, as the WebView makes it. */
    static WebResourceRequest request(String url) {
        // The values are fixed to those of a top-level navigation: main frame, no redirect, no
        // gesture, GET and no headers; the URL is parsed again on each call.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
