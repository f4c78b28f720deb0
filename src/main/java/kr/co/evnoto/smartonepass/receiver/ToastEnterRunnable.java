/*
 * A runnable posted by the geofence receiver on entry. It shows a short toast using the context
 * captured at construction.
 */
package kr.co.evnoto.smartonepass.receiver;

import android.content.Context;
import android.widget.Toast;

public final class ToastEnterRunnable implements Runnable {
    public final Context context;

    public ToastEnterRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(context, "설정 단지에 진입", Toast.LENGTH_SHORT).show();
    }
}
