/*
 * Reports page progress to the session and turns each page request for a new window into a popup
 * WebView. Each popup copies the opener's JavaScript, DOM storage, multiple-window and user-agent
 * settings and gets its own clients, so its own popups, errors and progress go through the same
 * session. The session's popup list is updated before reloadCallback runs on both opening and
 * closing, so the container always shows whichever popup is then last.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class ChromeClient extends WebChromeClient {
    private final WebSession session;
    private final WebView webView;

    public ChromeClient(WebSession session, WebView webView) {
        this.session = session;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        session.progressCallback.invoke(newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = new WebView(session.activity);
        WebSettings given = webView.getSettings();
        WebSettings settings = popup.getSettings();
        settings.setJavaScriptEnabled(given.getJavaScriptEnabled());
        settings.setDomStorageEnabled(given.getDomStorageEnabled());
        settings.setSupportMultipleWindows(given.supportMultipleWindows());
        settings.setUserAgentString(given.getUserAgentString());
        popup.setWebViewClient(new WebClient(session, popup, 0));
        popup.setWebChromeClient(new ChromeClient(session, popup));
        session.popupWebViews.add(popup);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        session.reloadCallback.run();
        // Returning true tells WebView that a window was created.
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Removed before the callback runs, so the older popup, if any, becomes the one shown.
        session.popupWebViews.remove(window);
        window.destroy();
        session.reloadCallback.run();
    }
}
