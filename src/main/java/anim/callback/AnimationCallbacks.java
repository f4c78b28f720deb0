package anim.callback;

import android.graphics.drawable.Drawable;

/**
 * Subclasses override only the events they need, since both default to doing nothing.
 */
public abstract class AnimationCallbacks {
    public AnimationCallbackAdapter adapter;

    /**
     * Called when animation starts playing.
     *
     * @param drawable Drawable on which animations is running.
     */
    public void onStart(Drawable drawable) {
    }

    /**
     * Called when animation stops playing.
     *
     * @param drawable Drawable on which animations is stopped.
     */
    public void onEnd(Drawable drawable) {
    }

}
