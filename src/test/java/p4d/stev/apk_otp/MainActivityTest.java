/*
 * Drives MainActivity under Robolectric against a local server on port 8765, checking setup, error
 * screens and retry, progress, popups, back handling, updates and lifecycle. Each test launches a
 * fresh activity and waits until setup has hidden the loading screen. On success it also waits
 * until the update installer has started, so no download outlives the test. Static state, namely
 * the current error view and FileProvider's cache, is reset before each test, since it outlives
 * the activity.
 */
package p4d.stev.apk_otp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.UpdateChecker;
import unnamed.UpdateInfo;
import unnamed.WebViewContainer;

/** Needs the server stand-in on port 8765 (README). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so lifecycle tests can pause, resume, stop and destroy the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Idles the main looper until done holds, for 5 s at most. */
    static boolean idleUntil(BooleanSupplier done) {
        // Checks done up to 100 times, parking 50 ms before each idle: 100 × 50 ms = 5 s. The
        // pause lets background threads such as setup and downloads post their results before the
        // looper runs them.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(50_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition met on the final idle still returns true.
        return done.getAsBoolean();
    }

    @Before
    public void setUp() {
        // As the manifest asks, and as a new process would leave FileProvider.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // Empties FileProvider's static cache, so the content URI is built for this test's cache
        // directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A view left by an earlier test would mislead the null checks and retry.
        ErrorScreens.currentErrorView = null;
    }

    /**
     * Builds and fully starts the activity, then fails unless setup hides the loading screen
     * within 5 s.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(idleUntil(() -> activity.loadingScreen.getVisibility() == View.GONE));
        if (activity.webSession != null) { // the update, so that no download outlives the test
            // Only peeks, so the update tests can still take the intent with
            // getNextStartedActivity.
            assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        }
    }

    /**
     * Edits the installed package's metadata in place. InitTask reads it fresh on each run, so a
     * change applies to the next retry.
     */
    private static void setting(String name, String value) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("p4d.stev.apk_otp").applicationInfo.metaData.putString(name, value);
    }

    /**
     * Robolectric's connectivity service, whose active network the tests swap out.
     */
    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * Checks the shown error screen by its tag and that the web container is hidden, then clicks
     * retry and checks the error view has left its parent.
     */
    private void retry(String errorLayout) {
        View errorView = ErrorScreens.currentErrorView;
        assertEquals(errorLayout, errorView.getTag());
        assertEquals(View.GONE, activity.webViewContainer.getVisibility());
        errorView.findViewById(R.id.retryButton).performClick();
        assertNull(errorView.getParent());
    }

    private WebView main() {
        return activity.webSession.mainWebView;
    }

    /**
     * Plays WebView's part in window.open: a transport message aimed at the main looper goes
     * through the main chrome client, and the popup it was handed is returned. The message is only
     * delivered when the looper next idles.
     */
    private WebView openPopup() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = main().new WebViewTransport();
        assertTrue(shadowOf(main()).getWebChromeClient().onCreateWindow(main(), false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    /**
     * Calls the topmost registered back callback, as a system back gesture would.
     */
    private void back() {
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback()
                .onBackInvoked();
    }

    @Test
    public void launchPadsTheRootAndOpensTheSiteFromTheAppRecordBehindTheLoadingScreen() {
        launch();
        View root = activity.rootLayout;
        assertSame(root, activity.loadingScreen.getParent());
        // Insets of left 1, top 2, right 3 and bottom 4 must become the root's padding in that
        // order.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4),
                List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
        assertSame(main(), activity.webViewContainer.mainWebView);
        assertEquals(View.VISIBLE, activity.webViewContainer.getVisibility());
        // The site comes from the url field of the server's app record.
        assertEquals("http://localhost:8765", shadowOf(main()).getLastLoadedUrl());
        assertTrue(main().getSettings().getUserAgentString().endsWith("1.0"));
    }

    @Test
    public void eachSetupFailureShowsItsScreenAndRetrySetsUpAgain() {
        // Saved so the network can be restored before the first retry.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        launch();
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // With this server the retried setup must fail at the health probe, as the next retry
        // expects.
        setting("server_url", "http://localhost:1");
        retry("error_no_internet");
        // Retry shows the loading screen at once, before InitTask reports back.
        assertEquals(View.VISIBLE, activity.loadingScreen.getVisibility());
        assertTrue(idleUntil(() -> ErrorScreens.currentErrorView != null));
        setting("server_url", "http://localhost:8765");
        // Server reachable but the app id unknown, so the next setup fails on the app record.
        setting("app_id", "unknown");
        retry("error_health_check");
        assertTrue(idleUntil(() -> ErrorScreens.currentErrorView != null));
        setting("app_id", "demo");
        retry("error_invalid_app_id");
        // A known id lets setup finish and create the web session.
        assertTrue(idleUntil(() -> activity.webSession != null));
    }

    @Test
    public void mainFramePageErrorShowsItsScreenAndRetryReloads() {
        launch();
        WebViewClient client = shadowOf(main()).getWebViewClient();
        // An error on a request that is not the main frame must leave no error screen.
        client.onReceivedError(main(), request(false), null);
        assertNull(ErrorScreens.currentErrorView);
        client.onReceivedError(main(), request(true), null);
        retry("error_webview_load");
        assertEquals(View.VISIBLE, activity.webViewContainer.getVisibility());
        // Retry after a page error reloads the page exactly once instead of rerunning setup.
        assertEquals(1, shadowOf(main()).getReloadInvocations());
    }

    /**
     * A proxy whose every method returns mainFrame; WebClient only calls isForMainFrame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void progressBarFollowsThePageAndHidesAt100() {
        launch();
        WebChromeClient chrome = shadowOf(main()).getWebChromeClient();
        chrome.onProgressChanged(main(), 40);
        // At 40 the bar is visible and holds 40.
        assertEquals(List.of(View.VISIBLE, 40), List.of(activity.progressBar.getVisibility(), activity.progressBar.getProgress()));
        chrome.onProgressChanged(main(), 100);
        // At 100 the bar hides.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void onlyTheTopmostPopupShowsOverThePageUntilItCloses() {
        launch();
        WebViewContainer container = activity.webViewContainer;
        WebView first = openPopup();
        // Each popup copies the opener's user agent.
        assertEquals(main().getSettings().getUserAgentString(), first.getSettings().getUserAgentString());
        WebView second = openPopup();
        // The main view stays at index 0, and only the newest popup is added above it.
        assertEquals(List.of(main(), second), List.of(container.getChildAt(0), container.getChildAt(1)));
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        // Closing the newer popup brings the older one back into the container.
        assertSame(container, first.getParent());
        shadowOf(first).getWebChromeClient().onCloseWindow(first);
        assertNull(container.popupWebView);
        // With no popups left, only the main view remains.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void backInAPopupGoesBackThenHintsThenClosesItOnASecondPressInTime() {
        launch();
        WebView popup = openPopup();
        shadowOf(popup).setCanGoBack(true);
        back();
        // A popup with history goes back in it first.
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        back();
        assertEquals("7668221821275696492", ShadowToast.getTextOfLatestToast());
        // Moving the last press back by the full interval (2000 ms) puts it outside the window.
        // The next press then only hints again instead of closing.
        activity.webSession.lastBackPressTime -= activity.webSession.backPressInterval;
        back();
        // That press only hinted, so the popup is still shown.
        assertSame(popup, activity.webViewContainer.popupWebView);
        // This press comes within the interval of the previous one, so the popup closes and is
        // destroyed.
        back();
        assertNull(activity.webViewContainer.popupWebView);
        assertTrue(activity.webSession.popupWebViews.isEmpty() && shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void backInTheMainWebViewStopsAtTheHomeUrlThenMovesTheTaskBack() {
        launch();
        shadowOf(main()).setCanGoBack(true);
        // Off the home URL, back goes back in the history.
        main().loadUrl("http://localhost:8765/health");
        back();
        // The home URL in other letter case still counts as home. Back then moves the task to the
        // background instead of going back or finishing.
        main().loadUrl("HTTP://LOCALHOST:8765");
        back();
        assertEquals(1, shadowOf(main()).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack() && !activity.isFinishing());
    }

    @Test
    public void newerVersionOpensTheInstallerOnTheDownloadAndAFailedDownloadStartsNothing() throws Exception {
        launch();
        // Takes the installer intent that launch waited for.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The cache file is served under the updates path of the FileProvider authority.
        assertEquals("content://p4d.stev.apk_otp.fileprovider/updates/update.apk", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The downloaded file must match the server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/app.apk")),
                Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        // Run directly on the test thread. The missing file gets a non-200 answer, so the download
        // fails and nothing starts.
        new UpdateChecker("http://localhost:8765/missing.apk", activity, 3).run();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionOrNoDownloadUrlDownloadsNothing() {
        launch();
        // Drops the installer intent from launch, so only new starts are seen.
        shadowOf(activity).getNextStartedActivity();
        UpdateInfo info = new UpdateInfo();
        // A version name equal to the running app's must download nothing.
        info.versionName = "1.0";
        info.downloadUrl = "/app.apk";
        activity.checkForUpdate(info);
        info.versionName = "1.1";
        // A newer version with no download URL must also download nothing.
        info.downloadUrl = null;
        activity.checkForUpdate(info);
        // assertFalse makes idleUntil wait the full 5 s, showing that no installer ever starts.
        assertFalse(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
    }

    @Test
    public void pauseAndResumeReachTheWebViewsAndDestroyFreesThem() {
        launch();
        List<WebView> webViews = List.of(main(), openPopup());
        // Pause and resume must reach the main WebView and the popup.
        controller.pause().resume();
        // The error screen this raises must be cleared by destroy.
        shadowOf(main()).getWebViewClient().onReceivedError(main(), request(true), null);
        controller.pause().stop().destroy();
        assertNull(ErrorScreens.currentErrorView);
        for (WebView webView : webViews) {
            assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled()
                    && shadowOf(webView).wasDestroyCalled());
        }
        // Destroy empties the popup list and clears every WebView reference below.
        assertTrue(activity.webSession.popupWebViews.isEmpty());
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(activity.webSession.mainWebView,
                activity.webViewContainer.mainWebView, activity.webViewContainer.popupWebView));
    }
}
