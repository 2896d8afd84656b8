/*
 * Reports only main-frame load errors to the session's error callback; errors for any other
 * request are ignored. The WebView and int arguments are not kept.
 */
package unnamed;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebClient extends WebViewClient {
    private final WebSession session;

    public WebClient(WebSession session, WebView webView, int unused) {
        this.session = session;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            session.errorCallback.run();
        }
    }
}
