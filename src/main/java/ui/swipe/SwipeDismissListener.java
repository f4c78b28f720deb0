package ui.swipe;

import B.E_2;
import B.N_2;

import C.g_2;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class SwipeDismissListener implements g_2 {
    public final SwipeDismissBehavior behavior;

    public SwipeDismissListener(SwipeDismissBehavior swipeDismissBehavior) {
        this.behavior = swipeDismissBehavior;
    }

    @Override
    public final boolean a(View view) {
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;

        if (swipeDismissBehavior.canSwipeDismissView(view)) {
            WeakHashMap<View, N_2> weakHashMap = E_2.a;

            boolean isRtl = false;
            if (view.getLayoutDirection() == 1) {
                isRtl = true;
            }
            // Move the view off screen toward the side it is dismissed to
            int direction = swipeDismissBehavior.swipeDirection;
            // Layout direction 1 is RTL. Example: width 300, left-to-right, direction 1 gives
            // -300, a move to the left. Direction 0 in RTL also moves left, and every other case
            // moves right.
            view.offsetLeftAndRight(((direction == 0 && isRtl) || (direction == 1 && !isRtl)) ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
            return true;
        }

        return false;
    }
}
