package app.api;

import android.widget.Toast;

/**
 * Built inside run so the toast is made on the thread that runs it. 0 is Toast.LENGTH_SHORT.
 */
public final class StringRequestFailToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "문열림 요청 실패", 0).show();
    }

}
