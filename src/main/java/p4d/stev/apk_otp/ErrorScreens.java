/*
 * The error screen view now shown; retry removes it from the root layout and resets this to null.
 */
package p4d.stev.apk_otp;

import android.view.View;

public final class ErrorScreens {
    public static View currentErrorView;
}
