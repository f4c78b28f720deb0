/*
 * A runnable posted by the geofence receiver on exit. It shows a short toast using the context
 * captured at construction.
 */
package kr.co.evnoto.smartonepass.receiver;

import android.content.Context;
import android.widget.Toast;

public final class ToastExitRunnable implements Runnable {
    public final Context context;

    public ToastExitRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(context, "설정 단지에서 벚어남", Toast.LENGTH_SHORT).show();
    }
}
