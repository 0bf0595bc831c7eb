package net.bralarix.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

// Kapselt die WebView-Regeln der App:
// - Interceptet wird nur der lokale Host; alle anderen Anfragen gehen direkt
//   an die WebView.
// - Nur Server-Fehler (5xx) werden an die Basisklasse weitergereicht.
public class AppWebViewClient extends BridgeWebViewClient {

    /**
     * Only this exact host is handled by the base class; the comparison ignores case.
     */
    private static final String LOCAL_HOST = "localhost";

    public AppWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Nur Anfragen an den lokalen Host werden von der Basisklasse aufgelöst.
        if (!LOCAL_HOST.equalsIgnoreCase(request.getUrl().getHost())) {
            // Returning null lets the WebView load the URL itself. URLs without a host, such as
            // data: or about:, have a null host and also end up here.
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Client-Fehler (4xx) werden ignoriert, nur Server-Fehler gehen an die Basisklasse.
        if (errorResponse.getStatusCode() >= 500) {
            // Every code from 500 upward reaches the base class.
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
