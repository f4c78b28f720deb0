package app.service;

import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.gson.internal.g_2;

import java.util.logging.Level;

import kr.co.evnoto.smartonepass.DoorDiagnoseActivity;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.bluetooth.AdvertiserService;

/**
 * One Runnable for several unrelated jobs. kind picks the branch and fixes the type target is cast
 * to. A mismatched target throws ClassCastException.
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AdvertiserService service = (AdvertiserService) target;
                Log.d("AdvertiserService", "AdvertiserService has reached timeout of " + service.timeoutMs + " milliseconds, stopping advertising.");
                Intent intent = new Intent();
                // Setting the package limits the advertising-failed broadcast, with failureCode 6,
                // to this app. The service stops only after it is sent.
                intent.setPackage(service.getPackageName());
                intent.setAction("kr.co.evnoto.controller.advertising_failed");
                intent.putExtra("failureCode", 6);
                service.sendBroadcast(intent);
                service.stopSelf();
                break;
            case 1:
                // Runs queued tasks one after another, timing each when FINE logging is enabled
                while (true) {
                    f1.a_2 task;
                    // c() is called while holding target's monitor. A null result ends the loop,
                    // and the task itself runs outside the lock.
                    synchronized (target) {
                        task = ((f1.d_2) target).c();
                    }
                    if (task == null) {
                        return;
                    }

                    f1.c_2 taskQueue = task.a;
                    if (taskQueue == null) {
                        break;
                    }
                    // Timing is only read when FINE is loggable. Otherwise startTime stays -1 and
                    // is never used.
                    boolean loggable = f1.d_2.i.isLoggable(Level.FINE);
                    long startTime;
                    if (loggable) {
                        startTime = taskQueue.e.g.nanoTime();
                        g_2.a(task, taskQueue, "starting");
                    } else {
                        startTime = -1L;
                    }
                    try {
                        try {
                            f1.d_2.a((f1.d_2) target, task);
                        } catch (Throwable ex) {
                            // Hand this runnable back to the backend before the failure propagates
                            ((f1.d_2) target).g.execute(this);
                            throw ex;
                        }
                        z0.g_2 result = z0.g_2.a;
                    } catch (Throwable ex) {
                        if (loggable) {
                            g_2.a(task, taskQueue, "failed a run in ".concat(g_2.g(taskQueue.e.g.nanoTime() - startTime)));
                        }
                        throw ex;
                    }
                    if (loggable) {
                        g_2.a(task, taskQueue, "finished run in ".concat(g_2.g(taskQueue.e.g.nanoTime() - startTime)));
                    }
                }
                L0.h_2.j();
                throw null;
            case 2:
                ((DoorDiagnoseActivity) target).leScanner.stopScan(((DoorDiagnoseActivity) target).scanCallback);
                ((DoorDiagnoseActivity) target).restartScan();
                break;
            default:
                // Any kind other than 0 to 2 lands here. It hides the view only when it is VISIBLE
                // (0), setting it to GONE (8).
                LinearLayout linearLayout = ((MainActivity) target).findViewById(2131296755);
                if (linearLayout.getVisibility() == 0) {
                    linearLayout.setVisibility(8);
                    return;
                }
                break;
        }

    }
}
