/*
 * Relays Animatable2 start and end events, with their drawable, to the wrapped AnimationCallbacks.
 */
package anim.callback;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

public final class AnimationCallbackAdapter extends Animatable2.AnimationCallback {
    /**
     * Receives both events; a null value makes each callback throw.
     */
    public final AnimationCallbacks callbacks;

    public AnimationCallbackAdapter(AnimationCallbacks callbacks) {
        super();
        this.callbacks = callbacks;
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        callbacks.onEnd(drawable);
    }

    @Override
    public final void onAnimationStart(Drawable drawable) {
        callbacks.onStart(drawable);
    }
}
