package ui;

import android.view.View;
import android.widget.TextView;

import kr.co.evnoto.smartonepass.DoorOpenCallback;
import kr.co.evnoto.smartonepass.R;

/**
 * Runs on the UI thread after a diagnose-screen door opened: the row's open button shows the
 * opened state, and the row's opening flag stays set so the list's refreshes keep that text.
 */
public final class OpenResultRunnable implements Runnable {
    public final DoorOpenCallback callback;
    public final int position;
    public final View view;

    public OpenResultRunnable(DoorOpenCallback callback, int position, View view) {
        this.callback = callback;
        this.position = position;
        this.view = view;
    }

    @Override
    public final void run() {
        callback.adapter.getActivity().openingFlags.set(position, true);
        ((TextView) view.findViewById(R.id.door_open_btn)).setText("문열림");
    }
}
