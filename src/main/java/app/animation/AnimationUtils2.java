/*
 * Shared interpolator instances and linear interpolation helpers for animations; clampedLerp and
 * lerpInt both build on lerp's start + (end - start) * x formula.
 */
package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public final class AnimationUtils2 {
   public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

   public static final FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
   public static final FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
   public static final LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();

   public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

   /**
    * The result is not clamped, so x outside 0..1 extrapolates: lerp(0, 100, 1.5) returns 150.
    */
   public static float lerp(float start, float end, float x) {
      return start + ((end - start) * x);
   }

   // Maps x from [start2, end2] onto [start, end], clamped at both ends.
   public static float clampedLerp(float start, float end, float start2, float end2, float x) {
      // Example: start2 10 and end2 20 with x 15 gives fraction 0.5, so start 0 and end 100 yield
      // 50. When start2 equals end2, one of the two guards always returns first, so the division
      // by zero is never reached.
      if (x <= start2) {
         return start;
      } else {
         return x >= end2 ? end : lerp(start, end, (x - start2) / (end2 - start2));
      }
   }

   /**
    * The scaled difference is rounded before start is added: lerpInt(10, 20, 0.26) rounds 2.6 to 3
    * and returns 13.
    */
   public static int lerpInt(int start, int end, float x) {
      return Math.round(x * (end - start)) + start;
   }
}
