/*
 * Starts the activity under Robolectric and waits for the loading screen to hide. It then prints
 * the loaded URL and user agent, or the tag of the error screen shown. Last, it waits for the next
 * started activity, such as the installer, and prints it.
 */
package p4d.stev.apk_otp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host's part under Robolectric, printing what the app shows (README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleUntil runs the main looper for up to 5 s while setup finishes on its thread.
        MainActivityTest.idleUntil(() -> activity.loadingScreen.getVisibility() == View.GONE);
        WebView webView = activity.webViewContainer.mainWebView;
        System.out.println(webView != null
                ? "WebView: " + webView.getUrl() + "\nUser agent: " + webView.getSettings().getUserAgentString()
                : "Screen: " + (ErrorScreens.currentErrorView == null ? "loading_screen" : ErrorScreens.currentErrorView.getTag()));
        // Gives up after 5 s; the line below then prints null.
        MainActivityTest.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("Started: " + shadowOf(activity).peekNextStartedActivity());
    }
}
