/*
 * Receives the range chosen in the add dialog and appends it to the fragment's list. When a range
 * already exists, the new one is accepted only if it lies wholly before or wholly after the first
 * stored range; otherwise the dialog stays open and an overlap popup is shown. An accepted range
 * closes the dialog, increments addedCount and asks the adapter to redraw.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.content.Intent;

import java.util.Collections;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;

public final class AddTimeSelectedListener implements TimeSettingFragment.TimeSettingListener {

    public final AddTimeClickListener clickListener;
    public final TimeSettingFragment dialog;

    public AddTimeSelectedListener(AddTimeClickListener clickListener, TimeSettingFragment dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onTimeSet(TimeSettingItem item) {
        // The add button opens the dialog only while addedCount is below two, so here there is one
        // stored range to test against, at index 0.
        if(clickListener.fragment.addedCount > 0) {
            int firstStartTime = app.api.AppUtil.toMinutes(
                    clickListener.fragment.timeItems
                            .get(0)
                            .getStartHour(),
                    clickListener.fragment.timeItems
                            .get(0)
                            .getStartMinutes()
            );
            int firstEndTime = app.api.AppUtil.toMinutes(
                    clickListener.fragment.timeItems
                            .get(0)
                            .getEndHour(),
                    clickListener.fragment.timeItems
                            .get(0)
                            .getEndMinutes()
            );

            int newStartTime = app.api.AppUtil.toMinutes(item.getStartHour(), item.getStartMinutes());
            int newEndTime = app.api.AppUtil.toMinutes(item.getEndHour(), item.getEndMinutes());

            // Strict comparisons make touching ranges count as overlapping: a stored 09:00–10:00
            // and a new 10:00–11:00 pass neither test, because the stored end equals the new
            // start.
            if((firstEndTime < newStartTime) || (newEndTime < firstStartTime)) {
                dialog.dismiss();

                clickListener.fragment.adapter.getOuter().timeItems.add(item);
                clickListener.fragment.adapter.getOuter().addedCount++;

                // Keeps the list ordered by start time, which makes "구간 1" the earlier range.
                Collections.sort(clickListener.fragment.timeItems, new StartTimeComparator());

                clickListener.fragment.adapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(clickListener.fragment.getActivity(), PopupActivity.class);
                intent.putExtra("popup_mode", 2);
                intent.putExtra("popup_body_text", "중복된 시간 설정은 할 수 없습니다.");
                intent.putExtra("popup_ok_button_text", clickListener.fragment.getString(R.string.confirm));
                clickListener.fragment.startActivity(intent);
            }
        } else {
            // First range: there is nothing to compare against, so it is accepted as is.
            dialog.dismiss();

            clickListener.fragment.adapter.getOuter().timeItems.add(item);
            clickListener.fragment.adapter.getOuter().addedCount++;

            clickListener.fragment.adapter.notifyDataSetChanged();
        }
    }

}
