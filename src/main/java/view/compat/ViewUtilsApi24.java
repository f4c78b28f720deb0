/*
 * Adds a guarded call that sets a view's four bounds at once, with its own static flag that turns
 * false after the first NoSuchMethodError so later calls do nothing.
 */
package view.compat;

import android.annotation.SuppressLint;
import android.view.View;

public class ViewUtilsApi24 extends ViewUtilsApi23 {

    public static boolean sLeftTopRightBottomSupported = true;


    @SuppressLint("NewApi")
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // After a failure the view's bounds are left unchanged; nothing falls back to separate
        // setters.
        if (sLeftTopRightBottomSupported) {
            try {
                BoundsHelper.setLeftTopRightBottom(view, left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                sLeftTopRightBottomSupported = false;
            }
        }
    }


    public static final class BoundsHelper {

        public static void setLeftTopRightBottom(
                View view,
                int left,
                int top,
                int right,
                int bottom
        ) {
            view.setLeftTopRightBottom(left, top, right, bottom);
        }

    }
}
