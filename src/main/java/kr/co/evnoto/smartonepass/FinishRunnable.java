/*
 * Runs on the popup's handler when its timeout fires: hides the shared progress dialog, then
 * finishes the popup with RESULT_OK and its launching intent as the result.
 */
package kr.co.evnoto.smartonepass;

import android.app.Activity;
import android.content.Intent;

import app.api.AppUtil;

public final class FinishRunnable implements Runnable {
    public final TimeoutTask task;

    public FinishRunnable(TimeoutTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        AppUtil.hideProgress();

        Intent intent = task.activity.getIntent();

        task.activity.setResult(Activity.RESULT_OK, intent);
        task.activity.finish();
    }
}
