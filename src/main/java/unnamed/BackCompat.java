package unnamed;

import android.window.OnBackInvokedDispatcher;

/**
 * Registers a back callback at default priority with the given dispatcher, so system back gestures
 * reach that callback.
 */
public final class BackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
