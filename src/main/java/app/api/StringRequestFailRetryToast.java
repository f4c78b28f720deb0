package app.api;

import android.widget.Toast;

/**
 * Same text as StringRequestFailToast. HttpApi.context must be set.
 */
public final class StringRequestFailRetryToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "문열림 요청 실패", Toast.LENGTH_SHORT).show();
    }

}
