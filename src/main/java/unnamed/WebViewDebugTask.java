/*
 * Turns off remote debugging of WebView contents for the whole process.
 */
package unnamed;

import android.webkit.WebView;

public final class WebViewDebugTask implements Runnable {
    public WebViewDebugTask(int unused) {
    }

    @Override
    public void run() {
        WebView.setWebContentsDebuggingEnabled(false);
    }
}
