/*
 * Posted by OpenDoorClickListener so that the door animation is hidden on the UI thread when the
 * button is pressed. Passing true also clears AccessFragment.animating.
 */
package kr.co.evnoto.smartonepass.Fragment;

final class StopAnimationRunnable implements Runnable {

    final OpenDoorClickListener clickListener;

    StopAnimationRunnable(OpenDoorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        AccessFragment.stopDoorAnimation(clickListener.fragment, true);
    }
}
