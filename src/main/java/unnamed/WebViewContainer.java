/*
 * Frame that keeps the main WebView at index 0, below any popup added later. setMainWebView
 * removes the old main view and inserts the new one at the bottom.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class WebViewContainer extends FrameLayout {
    public WebView mainWebView;
    public WebView popupWebView;
    public ErrorView errorView;

    public WebViewContainer(Context context) {
        super(context);
    }

    public void setMainWebView(WebView webView) {
        removeView(mainWebView);
        mainWebView = webView;
        addView(webView, 0);
    }
}
