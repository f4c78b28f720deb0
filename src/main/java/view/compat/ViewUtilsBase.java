package view.compat;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Base ViewUtils class that reaches hidden framework APIs and falls back where they are missing.
 */
public class ViewUtilsBase {

    public static boolean sTransitionAlphaSupported = true;

    public static boolean sViewFlagsFieldFetched;
    public static Field sViewFlagsField;

    @SuppressLint("NewApi")
    public float getTransitionAlpha(View view) {
        // A NoSuchMethodError on the first call turns this flag off for every instance, so later
        // calls go straight to the plain alpha without retrying the hidden method.
        if (sTransitionAlphaSupported) {
            try {
                return TransitionAlphaHelper.getTransitionAlpha(view);
            } catch (NoSuchMethodError e) {
                // Avoid further calls in the future
                sTransitionAlphaSupported = false;
                // Return the derived value from Views
                return view.getAlpha();
            }
        } else {
            // Return the derived value from Views
            return view.getAlpha();
        }
    }

    @SuppressLint("NewApi")
    public void setTransitionAlpha(View view, float alpha) {
        if (sTransitionAlphaSupported) {
            try {
                TransitionAlphaHelper.setTransitionAlpha(view, alpha);
                return;
            } catch (NoSuchMethodError e) {
                // Avoid further calls in the future
                sTransitionAlphaSupported = false;
            }
        }
        // Use instead as fallback
        view.setAlpha(alpha);
    }

    /**
     * The field lookup runs only once. If the field is missing, every later call does nothing. The
     * flags are ORed in unmasked, so callers must pass only bits inside the cleared mask.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public void setTransitionVisibility(View view, int flags) {
        if (!sViewFlagsFieldFetched) {
            try {
                sViewFlagsField = View.class.getDeclaredField("mViewFlags");
                sViewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }
            // Set even when the lookup failed, so a missing field is not looked up again.
            sViewFlagsFieldFetched = true;
        }

        if (sViewFlagsField != null) {
            try {
                int currentFlags = sViewFlagsField.getInt(view);
                // Replace the visibility bits (0x0C) of the view flags
                sViewFlagsField.setInt(view, flags | (currentFlags & ~0x0C));
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Kept separate so a missing method shows up as a NoSuchMethodError caught by the caller.
     */
    public static final class TransitionAlphaHelper {

        public static float getTransitionAlpha(View view) {
            return view.getTransitionAlpha();
        }

        public static void setTransitionAlpha(View view, float alpha) {
            view.setTransitionAlpha(alpha);
        }
    }
}
