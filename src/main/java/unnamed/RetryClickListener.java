/*
 * Runs its ErrorRetryAction on each click of the view it is set on.
 */
package unnamed;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    private final ErrorRetryAction action;

    public RetryClickListener(ErrorRetryAction action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
