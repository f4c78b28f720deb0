package app.api;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The two views are never assigned here, so they stay null until set from outside. onStop adds
 * nothing to Dialog's.
 */
public final class ProgressDialog extends Dialog {
    public TextView messageView;
    public TextView titleView;

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
