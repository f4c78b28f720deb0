package app.api;

import android.app.Activity;

// kind 가 0 이면 Activity 와 문자열을 AppUtil 에 넘긴다. 그 외의 kind 는 아무것도 하지 않는다.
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
        // Kind 0 needs an Activity target and a String argument, or the casts throw
        // ClassCastException.
        switch (kind) {
            case 0:
                AppUtil.showMessage((Activity) target, (String) argument);
                return;
        }
    }
}
