package app.api;

import android.app.Activity;
import android.graphics.Typeface;

import font.FontLoader;
import typeface.FontHolder;

// kind 가 0 이면 Activity 와 문자열을 AppUtil 에 넘기고, 그 외에는 FontCallback 에 Typeface 를 전달한다.
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kind 0 needs an Activity target and a String argument. Any other kind needs a
        // FontHolder.FontRequest target and a Typeface argument, or the casts throw
        // ClassCastException.
        switch (kind) {
            case 0:
                AppUtil.showMessage((Activity) target, (String) argument);
                return;
            default:
                FontHolder.FontRequest request =
                        (FontHolder.FontRequest) (com.google.android.play.core.appupdate.d_2) target;
                FontLoader.FontCallback callback = request.fontCallback;
                // A request without a callback is silently skipped.
                if (callback != null) {
                    callback.onTypefaceLoaded((Typeface) argument);
                }
                return;
        }
    }
}
