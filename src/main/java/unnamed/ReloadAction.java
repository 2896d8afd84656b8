package unnamed;

import android.webkit.WebView;

import java.util.ArrayList;

import p4d.stev.apk_otp.MainActivity;

/**
 * 1: shows the session's topmost popup over the main WebView, or none when it has none.
 * 0: shows the page-load error screen.
 */
public final class ReloadAction implements Runnable {
    private final MainActivity activity;
    private final int action;

    public ReloadAction(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) {
            activity.showErrorScreen(ErrorType.WEBVIEW_LOAD);
            return;
        }
        WebViewContainer container = activity.webViewContainer;
        ArrayList<WebView> popups = activity.webSession.popupWebViews;
        // The previous popup is dropped first, so the container holds at most one popup.
        container.removeView(container.popupWebView);
        // The last entry is the newest popup; closing it brings back the one opened before it.
        container.popupWebView = popups.isEmpty() ? null : ListUtils.last(popups);
        if (container.popupWebView != null) {
            // Added after the main WebView at index 0, so it draws on top.
            container.addView(container.popupWebView);
        }
    }
}
