/*
 * Runs setup on a background thread. It checks for a connected network, reads server_url and
 * app_id from the manifest metadata, probes the health endpoint, then reads the app record as
 * JSON. The record's url becomes the site, and versionName and downloadUrl fill an UpdateInfo. On
 * the UI thread the loading screen is hidden, then either the error screen for the step that
 * failed is shown, or the site is stored as baseUrl and shown, followed by the update check.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import p4d.stev.apk_otp.MainActivity;

/** Setup: the network, then the server's health and app record (manifest settings server_url, app_id). */
public final class InitTask implements Runnable {
    private final MainActivity activity;

    public InitTask(MainActivity activity, int unused) {
        this.activity = activity;
    }

    /**
     * Makes a request with HttpURLConnection's default GET and returns the body stream for the
     * caller to close. Any status other than 200, a redirect included, throws IOException with the
     * url and code.
     */
    static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    @Override
    public void run() {
        UpdateInfo info = new UpdateInfo();
        String url = null;
        // Each step sets the error that its own failure means.
        ErrorType error = ErrorType.NO_INTERNET;
        try {
            NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // With no connected network the try ends with url still null, so the screen shown is
            // NO_INTERNET.
            if (network != null && network.isConnected()) {
                Bundle settings = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                String server = settings.getString("server_url");
                error = ErrorType.HEALTH_CHECK;
                open(server + "/health").close();
                error = ErrorType.INVALID_APP_ID;
                try (Scanner body = new Scanner(open(server + "/apps/" + settings.getString("app_id")), "UTF-8")) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token.
                    JSONObject record = new JSONObject(body.useDelimiter("\\A").next());
                    info.versionName = record.optString("versionName", null);
                    info.downloadUrl = record.optString("downloadUrl", null);
                    // getString throws when url is missing, leaving url null with the error at
                    // INVALID_APP_ID. The two optional fields fall back to null.
                    url = record.getString("url");
                }
            }
        } catch (Exception e) {
            Log.e("InitTask", "Setup failed", e);
        }
        // Copied into final locals so the lambda can capture them.
        final String site = url;
        final ErrorType failure = error;
        activity.runOnUiThread(() -> {
            activity.loadingScreen.setVisibility(View.GONE);
            // A null site means a step failed. For example, a refused health probe leaves failure
            // at HEALTH_CHECK.
            if (site == null) {
                activity.showErrorScreen(failure);
                return;
            }
            activity.baseUrl = site;
            activity.webViewContainer.setVisibility(View.VISIBLE);
            activity.showWebView(site);
            activity.checkForUpdate(info);
        });
    }
}
