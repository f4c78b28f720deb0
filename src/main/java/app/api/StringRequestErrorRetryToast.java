package app.api;

import android.widget.Toast;

/**
 * Same text as StringRequestErrorToast. HttpApi.context must be set.
 */
public final class StringRequestErrorRetryToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "문열림 요청 오류", Toast.LENGTH_SHORT).show();
    }

}
