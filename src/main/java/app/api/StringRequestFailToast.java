package app.api;

import android.widget.Toast;

/**
 * Built inside run so the toast is made on the thread that runs it.
 */
public final class StringRequestFailToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "문열림 요청 실패", Toast.LENGTH_SHORT).show();
    }

}
