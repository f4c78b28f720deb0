package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    /** Runs r on a worker thread (as an OkHttp callback does), then lets the UI thread run what it posted. */
    private static void onWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressShowsAndHidesFromAWorkerThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.hideProgress(); // nothing shows

        onWorker(() -> AppUtil.showProgress(activity, "", "출입문 조회 중"));
        ProgressDialog shown = AppUtil.dialog;
        assertTrue(shown.isShowing());
        assertEquals("출입문 조회 중", shown.messageView.getText().toString());

        onWorker(AppUtil::hideProgress);
        assertFalse(shown.isShowing());
        assertNull(AppUtil.dialog);
        onWorker(AppUtil::hideProgress); // nothing shows
    }
}
