package app.api;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner between a title and a message. Both views start hidden; AppUtil.showProgress fills and
 * shows them. The dialog cannot be cancelled: it closes through AppUtil.hideProgress. onStop adds
 * nothing to Dialog's.
 */
public final class ProgressDialog extends Dialog {
    public TextView messageView;
    public TextView titleView;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setVisibility(View.GONE);
        layout.addView(titleView);
        layout.addView(new ProgressBar(context));
        layout.addView(messageView);
        setContentView(layout);
        setCancelable(false);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
