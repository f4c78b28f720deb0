package picker;

import android.widget.TimePicker;

import kr.co.evnoto.smartonepass.view.IntervalTimePicker;

/**
 * IntervalTimePicker's minute spinner reports a step index. This wrapper hands the listener the
 * minutes instead, e.g. index 3 with step 15 as 45.
 */
public final class IntervalTimeChangedListener implements TimePicker.OnTimeChangedListener {
    public final IntervalTimePicker picker;
    public final TimePicker.OnTimeChangedListener listener;

    public IntervalTimeChangedListener(IntervalTimePicker picker, TimePicker.OnTimeChangedListener listener) {
        this.picker = picker;
        this.listener = listener;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // A null listener (clearing it) is passed in wrapped, so there may be no one to tell.
        if (listener != null) {
            listener.onTimeChanged(view, hourOfDay, minute * picker.minuteStep);
        }
    }
}
