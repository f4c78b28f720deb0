/*
 * Overrides the guarded and reflective versions from the parent classes with direct View calls, so
 * no support flag is read or set and no NoSuchMethodError is caught here.
 */
package view.compat;

import android.graphics.Matrix;
import android.view.View;

public final class ViewUtilsApi29 extends ViewUtilsApi24 {

    @Override
    public final float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public final void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public final void setTransitionVisibility(View view, int visibility) {
        // Uses the View method in place of writing the mViewFlags field by reflection, so the base
        // class's field lookup never runs through this class.
        view.setTransitionVisibility(visibility);
    }

    @Override
    public final void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public final void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public final void setLeftTopRightBottom(View view,
                                            int left,
                                            int top,
                                            int right,
                                            int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }
}
