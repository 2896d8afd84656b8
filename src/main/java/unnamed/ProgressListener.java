/*
 * Mirrors page progress onto the activity's progress bar, showing it below 100 and hiding it at
 * 100 or more.
 */
package unnamed;

import android.view.View;

import p4d.stev.apk_otp.MainActivity;

public final class ProgressListener {
    private final MainActivity activity;

    public ProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    public void invoke(int progress) {
        activity.progressBar.setProgress(progress);
        activity.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }
}
