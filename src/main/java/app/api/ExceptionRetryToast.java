package app.api;

import android.widget.Toast;

/**
 * Same text as ExceptionToast. HttpApi.context must be set.
 */
public final class ExceptionRetryToast implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(HttpApi.context, "Exception 오류", Toast.LENGTH_SHORT).show();
    }

}
