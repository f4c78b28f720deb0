/*
 * Fires on the Timer thread and only posts FinishRunnable to the popup's handler, which must
 * already exist.
 */
package kr.co.evnoto.smartonepass;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    public final PopupActivity activity;

    public TimeoutTask(PopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.post(new FinishRunnable(this));
    }
}
