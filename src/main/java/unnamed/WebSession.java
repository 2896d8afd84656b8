/*
 * State of one web session that the clients and actions share: the main WebView, a stack of
 * popups, back-press timing, and the callbacks for progress, popup changes and load errors.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;

import p4d.stev.apk_otp.MainActivity;

public final class WebSession {
    public final Activity activity;
    public final String url;
    public final String appVersion;
    public WebView mainWebView;
    /**
     * The newest popup is last, and ReloadAction shows only that one.
     */
    public final ArrayList<WebView> popupWebViews = new ArrayList<>();
    /**
     * Time of the previous back press, compared against backPressInterval.
     */
    public long lastBackPressTime;
    /** A second back press within this many milliseconds closes a popup. */
    public long backPressInterval = 2000L;
    public ProgressListener progressCallback;
    public ReloadAction reloadCallback;
    public ReloadAction errorCallback;

    public WebSession(MainActivity activity, String url, String appVersion) {
        this.activity = activity;
        this.url = url;
        this.appVersion = appVersion;
    }
}
