/*
 * Extends TimePicker so that the minute spinner steps in multiples of minuteStep, which is read
 * from the first styled attribute and defaults to 1. The spinner holds an index rather than a
 * minute: getMinute multiplies the index back, setMinute divides with truncation, and listeners
 * are wrapped in IntervalTimeChangedListener.
 */
package kr.co.evnoto.smartonepass.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import picker.IntervalTimeChangedListener;

import kr.co.evnoto.smartonepass.AttrIds;

public class IntervalTimePicker extends TimePicker {
    public final int minuteStep;

    public IntervalTimePicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, AttrIds.ids);
        minuteStep = obtainStyledAttributes.getInt(0, 1);
        obtainStyledAttributes.recycle();
        // Show only every minuteStep-th minute in the system minute spinner
        NumberPicker numberPicker = findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (numberPicker != null) {
            // The current minute is turned into an index before the range shrinks. With a step of
            // 15, minute 40 becomes index 2 and shows as "30".
            numberPicker.setValue(numberPicker.getValue() / minuteStep);
            numberPicker.setMinValue(0);
            // A step of 15 gives 4 entries, labelled 00, 15, 30 and 45, with indexes 0 to 3.
            int count = 60 / minuteStep;
            numberPicker.setMaxValue(count - 1);
            String[] labels = new String[count];
            int index = 0;
            for (int minute = 0; minute < 60; minute += minuteStep) {
                labels[index] = String.format("%02d", minute);
                index++;
            }
            numberPicker.setDisplayedValues(labels);
        }
    }

    @Override
    public int getMinute() {
        return super.getMinute() * minuteStep;
    }

    @Override
    public void setMinute(int minute) {
        // Minutes that fall between steps round down. With a step of 15, setMinute(40) stores 2,
        // so getMinute then returns 30.
        super.setMinute(minute / minuteStep);
    }

    @Override
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        super.setOnTimeChangedListener(new IntervalTimeChangedListener(this, onTimeChangedListener));
    }
}
