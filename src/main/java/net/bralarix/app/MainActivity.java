package net.bralarix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Aktion für den Vereinswechselbildschirm.
    static final String ACTION_SWITCH_CLUB = "net.bralarix.app.WECHSELN";

    // Ziel beim Öffnen des Vereinswechsels.
    static final String SWITCH_URL = "https://localhost/#wechseln";

    // Extras, mit denen eine Benachrichtigung ihr Ziel übergibt.
    static final String EXTRA_CLUB_SLUG = "clubSlug";
    static final String EXTRA_URL = "url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Siehe AppWebViewClient:
        // es wird nur der eigene Host interzeptiert,
        // bei 4xx wird nicht an die Basisklasse weitergereicht.
        getBridge().setWebViewClient(new AppWebViewClient(getBridge()));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                // A null URL counts as not being on the error page.
                boolean onErrorPage =
                    webView.getUrl() != null && webView.getUrl().equals(getBridge().getErrorUrl());
                if (!webView.canGoBack() || onErrorPage) {
                    // Task in den Hintergrund schieben statt die Activity zu beenden.
                    moveTaskToBack(true);
                } else {
                    webView.goBack();
                }
            }
        });
        handleSwitchIntent(getIntent());
        // The switch intent is handled first. If one intent carries both, the notification load is
        // posted later and so becomes the page shown.
        handleNotificationIntent(getIntent());
    }

    // Schreibt die Cookies aus dem Speicher dauerhaft weg.
    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSwitchIntent(intent);
        handleNotificationIntent(intent);
    }

    // Starts aus dem Verlauf (Letzte Apps) dürfen die Umleitung nicht erneut ausführen.
    private static boolean launchedFromHistory(Intent intent) {
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    private void handleSwitchIntent(Intent intent) {
        if (intent == null || !ACTION_SWITCH_CLUB.equals(intent.getAction())) return;
        if (launchedFromHistory(intent)) return;
        // Aktion zurücksetzen, damit der Intent nicht erneut ausgewertet wird.
        intent.setAction(Intent.ACTION_MAIN);
        final WebView webView = getBridge().getWebView();
        // post() runs the load later on the UI thread, outside the current lifecycle callback.
        webView.post(() -> webView.loadUrl(SWITCH_URL));
    }

    private void handleNotificationIntent(Intent intent) {
        if (intent == null) return;
        if (launchedFromHistory(intent)) return;
        String clubSlug = intent.getStringExtra(EXTRA_CLUB_SLUG);
        String url = intent.getStringExtra(EXTRA_URL);
        // Both extras must be non-empty, otherwise the intent stays unchanged and keeps its
        // extras.
        if (clubSlug == null || clubSlug.isEmpty() || url == null || url.isEmpty()) return;
        // Extras entfernen, damit die Benachrichtigung nicht erneut geöffnet wird.
        intent.removeExtra(EXTRA_CLUB_SLUG);
        intent.removeExtra(EXTRA_URL);
        final WebView webView = getBridge().getWebView();
        webView.post(() -> webView.loadUrl(notificationUrl(clubSlug, url)));
    }

    static String notificationUrl(String clubSlug, String url) {
        return "https://localhost/#mitteilung="
            + Uri.encode(clubSlug) + ":" + Uri.encode(url);
    }
}
