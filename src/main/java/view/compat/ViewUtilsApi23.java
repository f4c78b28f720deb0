/*
 * Calls View's matrix transforms through a helper class and records, in static flags shared by
 * every instance, when the method is missing at run time. Once a call throws NoSuchMethodError its
 * flag turns false and later calls return at once, leaving the matrix unchanged.
 */
package view.compat;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

public class ViewUtilsApi23 extends ViewUtilsBase {
    public static boolean sTransformMatrixToGlobalSupported = true;
    public static boolean sTransformMatrixToLocalSupported = true;



    @SuppressLint("NewApi")
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        if (sTransformMatrixToGlobalSupported) {
            try {
                MatrixHelper.transformMatrixToGlobal(view, matrix);
            } catch (NoSuchMethodError e) {
                sTransformMatrixToGlobalSupported = false;
            }
        }
    }

    @SuppressLint("NewApi")
    public void transformMatrixToLocal(View view, Matrix matrix) {
        if (sTransformMatrixToLocalSupported) {
            try {
                MatrixHelper.transformMatrixToLocal(view, matrix);
            } catch (NoSuchMethodError e) {
                sTransformMatrixToLocalSupported = false;
            }
        }
    }

    /**
     * Holds each direct View call in one place, so a missing method surfaces as NoSuchMethodError
     * at that call, where the callers above catch it.
     */
    public static final class MatrixHelper {

        public static void setAnimationMatrix(View view, Matrix animationMatrix) {
            view.setAnimationMatrix(animationMatrix);
        }

        public static void transformMatrixToGlobal(View view, Matrix matrix) {
            view.transformMatrixToGlobal(matrix);
        }

        public static void transformMatrixToLocal(View view, Matrix matrix) {
            view.transformMatrixToLocal(matrix);
        }
    }
}
