/*
 * Redraws the access screen on the UI thread in one of two modes. Mode 0, posted by updateStatus,
 * shows either the unregistered layout or the registered layout with the user line. When
 * ScanService.lastTargetBeacon exists, it also shows the door name, the button and the signal
 * levels, and starts the frame animation and a slide of animationLayout. That start schedules a
 * mode-1 instance 720 ms later, which only calls stopDoorAnimation(owner, false). Any mode other
 * than 0 behaves like mode 1.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;

import app.api.HttpApi;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

final class StatusRunnable implements Runnable {

    final int mode;
    final AccessFragment owner;

    StatusRunnable(AccessFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public void run() {

        switch (mode) {
            case 0: {
                AccessFragment f = this.owner;
                Log.w(f.tag, "call updateStatus()");
                if (HttpApi.isLoginIncomplete()) {
                    f.notRegisteredLayout.setVisibility(View.VISIBLE);
                    f.registeredLayout.setVisibility(View.INVISIBLE);
                } else {
                    f.notRegisteredLayout.setVisibility(View.INVISIBLE);
                    f.registeredLayout.setVisibility(View.VISIBLE);
                    f.userInfoText.setText(HttpApi.dong + f.getString(R.string.suffix_dong) + " " + HttpApi.ho + f.getString(R.string.suffix_ho) + " " + HttpApi.nickname);

                    // Because this clears animating, the !animating check below always passes. So
                    // every mode-0 run with a beacon restarts the animation and schedules another
                    // stop.
                    AccessFragment.stopDoorAnimation(f, true);

                    Beacon b = ScanService.lastTargetBeacon;
                    if (b != null) {
                        f.beaconText.setText(b.getName());
                        f.beaconDetailText.setVisibility(View.VISIBLE);
                        f.openDoorButton.setVisibility(View.VISIBLE);
                        // A found beacon always gives levels 0, 1 and 2, whatever its signal; no
                        // beacon gives 0, 0 and 0.
                        f.signalIcon1.setImageLevel(0);
                        f.signalIcon2.setImageLevel(1);
                        f.signalIcon3.setImageLevel(2);
                        f.doorIconAnim.setVisibility(View.GONE);

                        if (!AccessFragment.animating) {
                            AccessFragment.animating = true;

                            f.doorIconAnim.setVisibility(View.VISIBLE);
                            // Start the animation
                            AnimationDrawable frameAnimation = (AnimationDrawable) f.doorIconAnim.getBackground();
                            if (frameAnimation.isRunning())
                                frameAnimation.stop();
                            frameAnimation.start();

                            // Handler() binds to the current thread's looper, here the UI thread.
                            // The stop therefore runs there after 720 ms, the same length as the
                            // slide below.
                            new Handler().postDelayed(new StatusRunnable(f,1), 720);

                            // The layout moves from its own position to 1100 pixels right, with no
                            // vertical change, over 720 ms.
                            TranslateAnimation anim = new TranslateAnimation(0, 1100, 0, 0);
                            anim.setDuration(720);
                            f.animationLayout.setAnimation(anim);
                            f.animationLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        f.beaconText.setText(f.getString(R.string.access_no_door));
                        f.beaconDetailText.setVisibility(View.INVISIBLE);
                        f.openDoorButton.setVisibility(View.INVISIBLE);
                        f.signalIcon1.setImageLevel(0);
                        f.signalIcon2.setImageLevel(0);
                        f.signalIcon3.setImageLevel(0);
                    }
                }
            }
                break;
            default:
                AccessFragment.stopDoorAnimation(owner, false);
                break;
        }
    }
}
