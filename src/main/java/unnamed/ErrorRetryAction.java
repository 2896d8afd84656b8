/*
 * Removes the shared current error view from the root layout and clears it before choosing a path.
 * Any type other than WEBVIEW_LOAD, NONE included, reruns setup.
 */
package unnamed;

import android.view.View;

import p4d.stev.apk_otp.ErrorScreens;
import p4d.stev.apk_otp.MainActivity;

/** Leaves an error screen: a page-load error reloads the page, any other runs setup again. */
public final class ErrorRetryAction implements Runnable {
    private final ErrorType errorType;
    private final MainActivity activity;

    public ErrorRetryAction(ErrorType errorType, MainActivity activity) {
        this.errorType = errorType;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.rootLayout.removeView(ErrorScreens.currentErrorView);
        ErrorScreens.currentErrorView = null;
        if (errorType == ErrorType.WEBVIEW_LOAD) {
            activity.webViewContainer.setVisibility(View.VISIBLE);
            activity.webViewContainer.mainWebView.reload();
        } else {
            activity.showLoadingScreen();
            // Setup does network I/O, so it runs off the UI thread; InitTask posts its own result
            // back to the UI thread.
            new Thread(new InitTask(activity, 4)).start();
        }
    }
}
