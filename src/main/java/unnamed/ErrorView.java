/*
 * A plain View subclass that adds nothing beyond the Context constructor.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class ErrorView extends View {
    public ErrorView(Context context) {
        super(context);
    }
}
