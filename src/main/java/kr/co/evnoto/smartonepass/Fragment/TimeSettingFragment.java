/*
 * A bottom sheet that lets the user choose a start and an end time for a TimeSettingItem and
 * returns it through TimeSettingListener. newInstance packs the four time fields into arguments,
 * onCreate rebuilds the item from them, and onViewCreated loads it into two pickers and wires the
 * confirm and close buttons. Confirming compares the two picked times through AppUtil.toMinutes:
 * equal or reversed times open PopupActivity with a message, and only a start before the end
 * writes the picks back into the item and calls the listener.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.view.IntervalTimePicker;
import app.api.AppUtil;

public class TimeSettingFragment extends BottomSheetDialogFragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Built only in onCreate from arguments; a fragment made without newInstance leaves it null
     * and onViewCreated then throws.
     */
    public TimeSettingItem timeSetting;

    /**
     * Must be assigned by whoever shows this sheet before the confirm button is tapped, since the
     * click handler calls it without a null check.
     */
    public TimeSettingListener listener;

    public IntervalTimePicker startPicker;
    public IntervalTimePicker endPicker;

    public TextView actionText;

    public TimeSettingFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the four values under separate keys so they survive fragment recreation along with
     * the arguments.
     */
    public static TimeSettingFragment newInstance(int startHour, int startMinutes, int endHour, int endMinutes) {
        TimeSettingFragment fragment = new TimeSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, startHour);
        args.putInt(ARG_PARAM2, startMinutes);
        args.putInt(ARG_PARAM3, endHour);
        args.putInt(ARG_PARAM4, endMinutes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads back the keys in the same order newInstance wrote them: start hour, start
            // minutes, end hour, end minutes.
            timeSetting = new TimeSettingItem(
                    getArguments().getInt(ARG_PARAM1), getArguments().getInt(ARG_PARAM2),
                    getArguments().getInt(ARG_PARAM3), getArguments().getInt(ARG_PARAM4));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_time_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPicker = (IntervalTimePicker) view.findViewById(R.id.text_start); // 시작 시간
        endPicker = (IntervalTimePicker) view.findViewById(R.id.time_picker); // 종료 시간
        // Both pickers use the 12-hour display.
        startPicker.setIs24HourView(Boolean.FALSE);
        endPicker.setIs24HourView(Boolean.FALSE);
        // Marked not clickable; the values are still read from the pickers on confirm.
        startPicker.setClickable(false);
        endPicker.setClickable(false);
        // The item's stored values are loaded into the pickers as given, including the -1 start
        // hour of a new entry.
        startPicker.setHour(timeSetting.getStartHour());
        startPicker.setMinute(timeSetting.getStartMinutes());
        endPicker.setHour(timeSetting.getEndHour());
        endPicker.setMinute(timeSetting.getEndMinutes());
        actionText = (TextView) view.findViewById(R.id.click_text);
        // a start hour of -1 marks a new entry
        if (timeSetting.getStartHour() == -1) {
            actionText.setText("추가");
        } else {
            actionText.setText("수정");
        }
        RelativeLayout alertBtn = (RelativeLayout) view.findViewById(R.id.alert_btn);
        alertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both times are reduced to single values through AppUtil.toMinutes so the checks
                // below are plain integer comparisons.
                int startTimeMinutes = AppUtil.toMinutes(startPicker.getHour(), startPicker.getMinute());
                int endTimeMinutes = AppUtil.toMinutes(endPicker.getHour(), endPicker.getMinute());
                // Equal times are rejected with a popup; the sheet stays open and the item is
                // unchanged.
                if (startTimeMinutes == endTimeMinutes) {
                    Intent sendIntent = new Intent(getActivity(), PopupActivity.class);
                    sendIntent.putExtra("popup_mode", 2);
                    sendIntent.putExtra("popup_body_text", "시작/종료 시간을 다르게 설정해 주세요.");
                    sendIntent.putExtra("popup_ok_button_text", getString(R.string.err_img_pos_save_cancel));
                    startActivity(sendIntent);
                } else if (startTimeMinutes > endTimeMinutes) {
                    Intent sendIntent = new Intent(getActivity(), PopupActivity.class);
                    sendIntent.putExtra("popup_mode", 2);
                    sendIntent.putExtra("popup_body_text", "종료시간이 시작시간보다 이릅니다.");
                    sendIntent.putExtra("popup_ok_button_text", getString(R.string.err_img_pos_save_cancel));
                    startActivity(sendIntent);
                } else {
                    // Only the accepted case mutates timeSetting, and that same object is what the
                    // listener receives.
                    timeSetting.setStartHour(startPicker.getHour());
                    timeSetting.setStartMinutes(startPicker.getMinute());
                    timeSetting.setEndHour(endPicker.getHour());
                    timeSetting.setEndMinutes(endPicker.getMinute());
                    // The sheet is not dismissed here; closing after a save is left to the
                    // listener.
                    listener.onTimeSet(timeSetting);
                }
            }
        });
        // Closing discards the picker values, since timeSetting is only written on a valid
        // confirm.
        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Callback for a validated time range; it is called only when the start compares below the
     * end.
     */
    public interface TimeSettingListener {
        void onTimeSet(TimeSettingItem item);
    }
}
