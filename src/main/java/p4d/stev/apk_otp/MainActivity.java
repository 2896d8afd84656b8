/*
 * Runs a full-screen WebView app shell. onCreate sets up an edge-to-edge layout, swaps the
 * layout's placeholder frame for a WebViewContainer, shows a loading screen and starts InitTask on
 * a background thread. Later, showWebView builds a WebSession with a configured main WebView and
 * hands it to the container, and showErrorScreen swaps in one of four error layouts with a retry
 * button. Below API 33, back presses go through handleBack, which walks the session's popup stack,
 * then the main WebView's history, and finally sends the task to the background. onDestroy tears
 * down the session's WebViews, the container's children and the statically held error view.
 */
package p4d.stev.apk_otp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;

import unnamed.BackCompat;
import unnamed.StringUtils;
import unnamed.ReloadAction;
import unnamed.ErrorRetryAction;
import unnamed.InitTask;
import unnamed.ListUtils;
import unnamed.WebViewDebugTask;
import unnamed.BackInvokedCallback;
import unnamed.UpdateInfo;
import unnamed.UpdateChecker;
import unnamed.ErrorView;
import unnamed.UrlUtils;
import unnamed.ProgressListener;
import unnamed.InsetsListener;
import unnamed.RetryClickListener;
import unnamed.ErrorType;
import unnamed.WebViewContainer;
import unnamed.WebClient;
import unnamed.UnknownErrorException;
import unnamed.ChromeClient;
import unnamed.StringCrypt;
import unnamed.WebSession;

public final class MainActivity extends Activity {
    /**
     * Created in onCreate before any other method reads it; onResume, onPause and onDestroy use it
     * without a null check.
     */
    public WebViewContainer webViewContainer;
    /**
     * Stays null until showWebView runs; while it is null, handleBack finishes the activity and
     * onDestroy skips session cleanup.
     */
    public WebSession webSession;
    public String baseUrl = "";
    public ProgressBar progressBar;
    public View loadingScreen;
    /**
     * Only set on API 33 and above, where onCreate registers it and onDestroy unregisters and
     * clears it.
     */
    public BackInvokedCallback backCallback;
    public ViewGroup rootLayout;

    /**
     * Passed as the selector argument to BackInvokedCallback and to one ReloadAction.
     */
    public static final int zero = 0;

    /**
     * Does nothing when either version is unknown or the two strings match. Any difference counts
     * as an update, so 1.2 against 1.10, or a remote version older than the installed one, both
     * proceed.
     */
    public final void checkForUpdate(UpdateInfo updateInfo) {
        String currentVersion = null;
        try {
            // A failed lookup leaves currentVersion null, which stops the update check below.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        String remoteVersion = updateInfo.versionName;
        boolean hasUpdate = currentVersion != null && remoteVersion != null && !currentVersion.equals(remoteVersion);
        if (!hasUpdate) return;

        String downloadUrl = updateInfo.downloadUrl;
        if (downloadUrl == null) return;

        String resolvedBaseUrl = baseUrl;
        if (!StringUtils.startsWith(baseUrl, "http://", false) && !StringUtils.startsWith(baseUrl, "https://", false)) {
            resolvedBaseUrl = "https://" + baseUrl;
        }

        String fullDownloadUrl;
        if (StringUtils.startsWith(downloadUrl, "/", false)) {
            fullDownloadUrl = UrlUtils.concat(resolvedBaseUrl, downloadUrl);
        } else {
            fullDownloadUrl = resolvedBaseUrl + "/" + downloadUrl;
        }

        new Thread(new UpdateChecker(fullDownloadUrl, this, 3)).start();
    }

    @Override
    public final void onBackPressed() {
        // Below API 33 the legacy callback routes into handleBack; on newer versions the default
        // is kept, because onCreate registers backCallback instead.
        if (Build.VERSION.SDK_INT < 33) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resolves one back press in priority order: popup history, closing the popup on a quick
     * second press, main WebView history, then moving the task to the background rather than
     * finishing it.
     */
    public final void handleBack() {
        WebSession session = this.webSession;
        if (session == null) {
            finish();
            return;
        }
        String homeUrl = this.baseUrl;
        Activity activity = session.activity;
        ArrayList<WebView> popups = session.popupWebViews;
        // The last element of popupWebViews is treated as the topmost popup.
        if (!popups.isEmpty()) {
            WebView popup = ListUtils.last(popups);
            if (popup.canGoBack()) {
                popup.goBack();
                // Resetting the timestamp to 0 makes the next press count as a first press,
                // because now minus 0 exceeds the interval.
                session.lastBackPressTime = 0L;
                return;
            }
            // With an interval of 2000 ms, a press at 10000 stores the time and shows a toast, and
            // a press at 11500 closes the popup because 1500 is below 2000.
            long now = System.currentTimeMillis();
            // A second back press within the interval closes the topmost popup
            if (now - session.lastBackPressTime < session.backPressInterval) {
                popups.remove(ListUtils.lastIndex(popups));
                popup.stopLoading();
                popup.destroy();
                // After the popup is gone, the progress callback gets the main WebView's progress,
                // or 100 when there is no main WebView, and then the reload callback runs.
                ProgressListener progressCallback = session.progressCallback;
                if (progressCallback != null) {
                    WebView mainWebView = session.mainWebView;
                    progressCallback.invoke(mainWebView != null ? mainWebView.getProgress() : 100);
                }
                ReloadAction reloadCallback = session.reloadCallback;
                if (reloadCallback != null) {
                    reloadCallback.run();
                }
                session.lastBackPressTime = 0L;
                return;
            }
            session.lastBackPressTime = now;
            Toast.makeText(activity, StringCrypt.decode(7668221821275696492L), Toast.LENGTH_SHORT).show();
            return;
        }
        WebView mainWebView = session.mainWebView;
        if (mainWebView != null) {
            String url = mainWebView.getUrl();
            // A null URL is replaced by a decoded fallback, so equalsIgnoreCase is never called on
            // null.
            String currentUrl = url == null ? StringCrypt.decode(7668221688131710316L) : url;
            // History navigation stops at the home URL, so pressing back on the home page
            // backgrounds the app instead of going further back.
            if (mainWebView.canGoBack() && !currentUrl.equalsIgnoreCase(homeUrl)) {
                mainWebView.goBack();
                return;
            }
        }
        if (activity != null) {
            activity.moveTaskToBack(true);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back key-down events below API 33 are consumed here. Returning true keeps the
        // framework from also reaching onBackPressed, so handleBack runs once per press.
        if (Build.VERSION.SDK_INT < 33 &&
                (keyCode == KeyEvent.KEYCODE_BACK &&
                        event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN)) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // WebView content debugging is switched off before any WebView is created; a failure
            // here is only logged, so startup continues.
            WebView.setWebContentsDebuggingEnabled(false);
            new Handler(getMainLooper()).post(new WebViewDebugTask(0));
        } catch (Exception e) {
            Log.e("MainActivity", "WebView initialization warning: " + e.getMessage());
        }

        // Content draws behind the system bars, and light bar appearance is requested so the bar
        // icons stay dark.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }
        rootLayout = findViewById(R.id.main);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new InsetsListener(4));

        progressBar = findViewById(R.id.progressBar);

        // Replace the layout's placeholder frame with the custom WebView container
        FrameLayout oldLayout = findViewById(R.id.webViewContainerFrame);
        // If the placeholder has no ViewGroup parent, the container is created but never attached.
        ViewParent parent = oldLayout.getParent();
        ViewGroup viewGroup;
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        } else {
            viewGroup = null;
        }
        ViewGroup.LayoutParams layoutParams = oldLayout.getLayoutParams();
        webViewContainer = new WebViewContainer(this);
        // The container takes over the placeholder's id and layout params, so it fills the same
        // slot.
        webViewContainer.setId(R.id.webViewContainerFrame);
        webViewContainer.setLayoutParams(layoutParams);
        if (viewGroup != null) {
            viewGroup.removeView(oldLayout);
            viewGroup.addView(webViewContainer);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = new BackInvokedCallback(this, zero);
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            BackCompat.registerBackCallback(dispatcher, backCallback);
        }

        // The loading screen is shown before InitTask starts, so the container stays hidden while
        // initialisation runs off the main thread.
        showLoadingScreen();
        new Thread(new InitTask(this, 4)).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Lifecycle events are forwarded to both WebViews the container holds, so each is paused
        // and resumed with the activity.
        WebView mainWebView = webViewContainer.mainWebView;
        if (mainWebView != null) {
            mainWebView.onResume();
        }
        WebView popupWebView = webViewContainer.popupWebView;
        if (popupWebView != null) {
            popupWebView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        WebView mainWebView = webViewContainer.mainWebView;
        if (mainWebView != null) {
            mainWebView.onPause();
        }
        WebView popupWebView = webViewContainer.popupWebView;
        if (popupWebView != null) {
            popupWebView.onPause();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 33) {
            if (backCallback != null) {
                OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
                dispatcher.unregisterOnBackInvokedCallback(backCallback);
            }
            backCallback = null;
        }

        // Popups are destroyed and the list cleared before the main WebView is destroyed, and the
        // references are nulled so no destroyed WebView is reused.
        if (webSession != null) {
            ArrayList<WebView> popups = webSession.popupWebViews;
            int size = popups.size();
            for (int i = 0; i < size; i++) {
                popups.get(i).destroy();
            }
            popups.clear();
            WebView mainWebView = webSession.mainWebView;
            if (mainWebView != null) {
                mainWebView.destroy();
            }
            webSession.mainWebView = null;
        }

        WebView popupWebView = webViewContainer.popupWebView;
        if (popupWebView != null) {
            webViewContainer.removeView(popupWebView);
            webViewContainer.popupWebView = null;
        }
        ErrorView errorView = webViewContainer.errorView;
        if (errorView != null) {
            webViewContainer.removeView(errorView);
            webViewContainer.errorView = null;
        }
        webViewContainer.mainWebView = null;
        // The error view is held in a static field, so clearing it here keeps it from outliving
        // this activity.
        ErrorScreens.currentErrorView = null;
    }

    /**
     * The loading screen is inflated at most once and reused. It is inflated with attachToRoot
     * false and then added once with addView.
     */
    public final void showLoadingScreen() {
        if (loadingScreen == null) {
            loadingScreen = LayoutInflater.from(this).inflate(R.layout.loading_screen, rootLayout, false);
            rootLayout.addView(loadingScreen);
        }
        if (loadingScreen != null) {
            loadingScreen.setVisibility(View.VISIBLE);
        }
        webViewContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public final void showErrorScreen(ErrorType errorType) {
        webViewContainer.setVisibility(View.GONE);

        ErrorRetryAction retryAction = new ErrorRetryAction(errorType, this);
        // Any earlier error screen is removed first, so at most one is attached through this path.
        View previousErrorView = ErrorScreens.currentErrorView;
        if (previousErrorView != null) {
            rootLayout.removeView(previousErrorView);
            ErrorScreens.currentErrorView = null;
        }
        int layoutId;
        // Ordinals 0 to 3 pick a layout. Ordinal 4 returns after the container is hidden and any
        // previous error is removed, leaving nothing shown. Any other ordinal throws.
        switch (errorType.ordinal()) {
            case 0:
                layoutId = R.layout.error_no_internet;
                break;
            case 1:
                layoutId = R.layout.error_invalid_app_id;
                break;
            case 2:
                layoutId = R.layout.error_health_check;
                break;
            case 3:
                layoutId = R.layout.error_webview_load;
                break;
            case 4:
                return;
            default:
                throw new UnknownErrorException();
        }
        View errorView = LayoutInflater.from(rootLayout.getContext()).inflate(layoutId, rootLayout, false);
        // The retry button is optional in each layout; when it is present, it runs the
        // ErrorRetryAction built for this error type.
        Button retryButton = errorView.findViewById(R.id.retryButton);
        if (retryButton != null) {
            retryButton.setOnClickListener(new RetryClickListener(retryAction));
        }
        rootLayout.addView(errorView);
        ErrorScreens.currentErrorView = errorView;
    }

    public final void showWebView(String appUrl) {
        // If the version lookup fails, the session is created with a null version.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        WebSession session = new WebSession(this, appUrl, appVersion);

        // The callbacks are set before the clients are built from the session and before the first
        // load starts.
        session.progressCallback = new ProgressListener(this);
        session.reloadCallback = new ReloadAction(this, 1);
        session.errorCallback = new ReloadAction(this, zero);

        WebView webView = new WebView(session.activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Script-opened windows and multiple windows are both enabled, so pages can request new
        // windows through the chrome client.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // The user agent is a decoded prefix followed by the app version.
        settings.setUserAgentString(StringCrypt.decode(7668221911470009708L) + session.appVersion);
        settings.setDatabaseEnabled(true);
        // Cached content is used whenever it exists, even if expired; the network is used only
        // when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Compatibility mode lets an HTTPS page load some insecure subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebClient(session, webView, 0));
        webView.setWebChromeClient(new ChromeClient(session, webView));
        webView.loadUrl(session.url);
        session.mainWebView = webView;

        webViewContainer.setMainWebView(webView);

        // The session is published last, so handleBack and onDestroy only see it once its main
        // WebView is set.
        webSession = session;
    }
}
