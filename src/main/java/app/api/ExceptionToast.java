package app.api;

import android.widget.Toast;

/**
 * Built inside run so the toast is made on the thread that runs it.
 */
public final class ExceptionToast implements Runnable {
    @Override
    public final void run() {
        Toast toast = Toast.makeText(HttpApi.context, "Exception 오류", Toast.LENGTH_SHORT);
        toast.show();
    }
}
