package app.api;

import android.widget.Toast;

/**
 * Same text as StringRequestFailToast. 0 is Toast.LENGTH_SHORT, and HttpApi.context must be set.
 */
public final class StringRequestFailRetryToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "문열림 요청 실패", 0).show();
    }

}
