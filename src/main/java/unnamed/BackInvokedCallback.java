/*
 * Forwards each system back gesture to the activity's handleBack.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import p4d.stev.apk_otp.MainActivity;

public final class BackInvokedCallback implements OnBackInvokedCallback {
    private final MainActivity activity;

    /**
     * The int argument is never read.
     */
    public BackInvokedCallback(MainActivity activity, int unused) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
