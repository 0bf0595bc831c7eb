/*
 * Drives MainActivity under Robolectric through the static helpers of StartApp and judges each
 * behaviour by the URL the shadow WebView last loaded. The behaviours are the launch, club-switch
 * and notification intents, HTTP errors, the back button and pausing. Every test starts its own
 * activity, so no WebView history or intent state carries over between tests. The request-filter
 * test calls the activity's WebViewClient directly and runs a loopback HttpServer as the target of
 * Capacitor's proxy path.
 */
package net.bralarix.app;

import static net.bralarix.app.StartApp.launcher;
import static net.bralarix.app.StartApp.request;
import static net.bralarix.app.StartApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * SLUG and URL hold a space, slash, query, ampersand, fragment and colon, so the expected
     * notification URL shows that both values are percent-encoded on their own.
     */
    private static final String SLUG = "tus a/b";
    private static final String URL = "https://x.de/a?b=1&c#d:e";
    private static final String NOTIFICATION_URL =
        "https://localhost/#mitteilung=tus%20a%2Fb:https%3A%2F%2Fx.de%2Fa%3Fb%3D1%26c%23d%3Ae";

    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    /**
     * Idles the main looper first so that loads posted by the activity have run before the shadow
     * reports its last loaded URL.
     */
    private static String lastLoaded(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(controller)).getLastLoadedUrl();
    }

    /**
     * Goes through the OnBackPressedDispatcher, so callbacks the activity registered there run as
     * they would on a real back press.
     */
    private static void back(ActivityController<MainActivity> controller) {
        controller.get().getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void startLoadsTheLocalAppThroughTheAppClient() {
        ActivityController<MainActivity> controller = start(launcher());
        assertNotNull(controller.get().getBridge());
        // The start URL has no trailing slash.
        assertEquals("https://localhost", lastLoaded(controller));
        assertTrue(webView(controller).getWebViewClient() instanceof AppWebViewClient);
    }

    @Test
    public void onlyLocalHostRequestsReachCapacitorsServer() throws IOException {
        WebView webView = webView(start(launcher()));
        WebViewClient client = webView.getWebViewClient();
        // Both the root and index.html must yield the bundled page with its heading.
        for (String url : new String[] {"https://localhost/", "https://localhost/index.html"}) {
            String page = new String(
                client.shouldInterceptRequest(webView, request(url)).getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(url, page.contains("<h1>Bralarix</h1>"));
        }
        // A data: URL gives null, which leaves the request to the WebView itself.
        assertNull(client.shouldInterceptRequest(webView, request("data:text/html,hallo")));
        // Capacitor's server proxies this path on any host it is handed: only the local host, in any case, gets there.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with 200 and no body; port 0 above lets the system pick a free port,
        // which is read back below.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The target URL goes into the u parameter encoded, so its colons and slashes survive
            // as one query value.
            String proxied = "/_capacitor_http_interceptor_?u="
                + Uri.encode("http://localhost:" + server.getAddress().getPort() + "/");
            // The upper-case host still passes, so the host check ignores case.
            assertNotNull(client.shouldInterceptRequest(webView, request("https://LOCALHOST" + proxied)));
            assertNull(client.shouldInterceptRequest(webView, request("https://example.com" + proxied)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyServerErrorsLoadTheErrorPage() {
        ActivityController<MainActivity> controller = start(launcher());
        WebView webView = webView(controller);
        // A 404 must leave the loaded page as it was.
        webView.getWebViewClient().onReceivedHttpError(webView, request("https://localhost/"),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals("https://localhost", lastLoaded(controller));
        webView.getWebViewClient().onReceivedHttpError(webView, request("https://localhost/"),
            new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Collections.emptyMap(), null));
        // A 500 must load the bridge's error URL instead.
        assertEquals(controller.get().getBridge().getErrorUrl(), lastLoaded(controller));
    }

    @Test
    public void backGoesBackInHistoryOrMovesTheTaskToTheBack() {
        ActivityController<MainActivity> withHistory = start(launcher());
        ShadowWebView shadow = shadowOf(webView(withHistory));
        // Two history entries let back step back once without leaving the task.
        shadow.pushEntryToHistory("https://localhost/");
        shadow.pushEntryToHistory("https://localhost/#seite");
        back(withHistory);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(shadowOf(withHistory.get()).isTaskMovedToBack());

        ActivityController<MainActivity> noHistory = start(launcher());
        // Without history, back moves the task to the back but must not finish the activity.
        back(noHistory);
        assertTrue(shadowOf(noHistory.get()).isTaskMovedToBack());
        assertFalse(noHistory.get().isFinishing());

        ActivityController<MainActivity> onErrorPage = start(launcher());
        shadow = shadowOf(webView(onErrorPage));
        shadow.pushEntryToHistory("https://localhost/");
        // When the error page is the current entry, back must not return to the page that failed
        // but move the task to the back.
        shadow.pushEntryToHistory(onErrorPage.get().getBridge().getErrorUrl());
        back(onErrorPage);
        assertEquals(0, shadow.getGoBackInvocations());
        assertTrue(shadowOf(onErrorPage.get()).isTaskMovedToBack());
    }

    @Test
    public void switchActionLoadsTheClubSwitchAtStartAndAsNewIntent() {
        ActivityController<MainActivity> atStart = start(new Intent(MainActivity.ACTION_SWITCH_CLUB));
        assertEquals("https://localhost/#wechseln", lastLoaded(atStart));
        // Once handled, the action is rewritten to ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, atStart.get().getIntent().getAction());

        ActivityController<MainActivity> running = start(launcher());
        // An intent relaunched from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; it must
        // load nothing and keep its action.
        Intent fromHistory = new Intent(MainActivity.ACTION_SWITCH_CLUB)
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        running.newIntent(fromHistory);
        assertEquals("https://localhost", lastLoaded(running));
        assertEquals(MainActivity.ACTION_SWITCH_CLUB, fromHistory.getAction());
        Intent intent = new Intent(MainActivity.ACTION_SWITCH_CLUB);
        running.newIntent(intent);
        assertEquals("https://localhost/#wechseln", lastLoaded(running));
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
    }

    @Test
    public void notificationLoadsItsEncodedPageOnceBothExtrasAreGiven() {
        Intent intent = new Intent(MainActivity.ACTION_SWITCH_CLUB)
            .putExtra(MainActivity.EXTRA_CLUB_SLUG, SLUG).putExtra(MainActivity.EXTRA_URL, URL);
        ActivityController<MainActivity> controller = start(intent);
        assertEquals(NOTIFICATION_URL, lastLoaded(controller));
        assertFalse(controller.get().getIntent().hasExtra(MainActivity.EXTRA_CLUB_SLUG));
        assertFalse(controller.get().getIntent().hasExtra(MainActivity.EXTRA_URL));

        // A known page is loaded first so that intents that are ignored show up as no change.
        webView(controller).loadUrl("https://localhost/");
        // An empty slug counts as missing, so nothing loads and the extras stay on the intent.
        Intent emptySlug = new Intent().putExtra(MainActivity.EXTRA_CLUB_SLUG, "").putExtra(MainActivity.EXTRA_URL, URL);
        controller.newIntent(emptySlug);
        Intent fromHistory = new Intent().putExtra(MainActivity.EXTRA_CLUB_SLUG, SLUG)
            .putExtra(MainActivity.EXTRA_URL, URL).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        controller.newIntent(fromHistory);
        assertEquals("https://localhost/", lastLoaded(controller));
        assertTrue(emptySlug.hasExtra(MainActivity.EXTRA_CLUB_SLUG) && emptySlug.hasExtra(MainActivity.EXTRA_URL));
        assertTrue(fromHistory.hasExtra(MainActivity.EXTRA_CLUB_SLUG));
    }

    @Test
    public void pauseFlushesTheCookies() {
        int[] flushes = {0};
        // Swaps the instance that ShadowCookieManager hands out for one that counts flushes; the
        // count sits in an array because the anonymous class can only capture effectively final
        // locals.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        // setup() has resumed the activity, so pause() runs onPause, which must flush at least
        // once.
        start(launcher()).pause();
        assertTrue(flushes[0] > 0);
    }
}
