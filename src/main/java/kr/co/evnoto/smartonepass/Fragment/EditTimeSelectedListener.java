/*
 * Applies the range returned by the edit dialog to the row it was opened for. With more than one
 * range stored, the edit is checked against the other row and accepted only if the two do not
 * overlap, after which the list is re-sorted by start time. An overlapping edit leaves the data
 * untouched, shows a popup and keeps the dialog open. With a single range the edit is applied
 * without checks, and every path that does not return ends with a redraw request.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.content.Intent;

import java.util.Collections;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;

public final class EditTimeSelectedListener implements TimeSettingFragment.TimeSettingListener {

    public final int position;
    public final TimeSettingFragment2.TimeSettingAdapter adapter;
    public final TimeSettingFragment dialog;

    public EditTimeSelectedListener(TimeSettingFragment2.TimeSettingAdapter adapter, int position, TimeSettingFragment dialog) {
        this.adapter = adapter;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void onTimeSet(TimeSettingItem item) {

        try {

            int timeCount = adapter.getOuter().timeItems.size();

            // The other range is index 1 when editing index 0 and index 0 otherwise, which relies
            // on the list holding no more than the two ranges the add button allows.
            if(timeCount > 1) {
                int newStartTime = app.api.AppUtil.toMinutes(item.getStartHour(), item.getStartMinutes());
                int newEndTime = app.api.AppUtil.toMinutes(item.getEndHour(), item.getEndMinutes());

                int otherStartTime = 0;
                int otherEndTime = 0;

                if(position == 0) {
                    if(adapter.getOuter().timeItems.size() == 1) {
                        return;
                    }

                    otherStartTime = app.api.AppUtil.toMinutes(
                            adapter.getOuter().timeItems
                                    .get(1)
                                    .getStartHour(),
                            adapter.getOuter().timeItems
                                    .get(1)
                                    .getStartMinutes()
                    );
                    otherEndTime = app.api.AppUtil.toMinutes(
                            adapter.getOuter().timeItems
                                    .get(1)
                                    .getEndHour(),
                            adapter.getOuter().timeItems
                                    .get(1)
                                    .getEndMinutes()
                    );
                } else {
                    otherStartTime = app.api.AppUtil.toMinutes(
                            adapter.getOuter().timeItems
                                    .get(0)
                                    .getStartHour(),
                            adapter.getOuter().timeItems
                                    .get(0)
                                    .getStartMinutes()
                    );
                    otherEndTime = app.api.AppUtil.toMinutes(
                            adapter.getOuter().timeItems
                                    .get(0)
                                    .getEndHour(),
                            adapter.getOuter().timeItems
                                    .get(0)
                                    .getEndMinutes()
                    );
                }

                // Same strict test as when adding, so the ranges must be separated: editing to
                // 10:00–11:00 next to a stored 11:00–12:00 fails both tests and shows the popup.
                if((otherEndTime < newStartTime) || (newEndTime < otherStartTime)) {
                    // Fields are copied into the stored item rather than replacing it, so the
                    // object at this index stays the same until the sort moves it.
                    adapter.getOuter().timeItems.get(position).setStartHour(item.getStartHour());
                    adapter.getOuter().timeItems.get(position).setStartMinutes(item.getStartMinutes());
                    adapter.getOuter().timeItems.get(position).setEndHour(item.getEndHour());
                    adapter.getOuter().timeItems.get(position).setEndMinutes(item.getEndMinutes());

                    // A new start time can change the order, so the row may no longer be at
                    // position after the sort.
                    Collections.sort(adapter.getOuter().timeItems, new EditTimeComparator());

                    // Dismissed only on success; on overlap the user stays in the dialog to pick
                    // another time.
                    dialog.dismiss();

                } else {
                    Intent intent = new Intent(adapter.getOuter().getActivity(), PopupActivity.class);
                    intent.putExtra("popup_mode", 2);
                    intent.putExtra("popup_body_text", "중복된 시간 설정은 할 수 없습니다.");
                    intent.putExtra("popup_ok_button_text", adapter.getOuter().getString(R.string.confirm));
                    adapter.getOuter().startActivity(intent);
                }

            } else {
                adapter.getOuter().timeItems.get(position).setStartHour(item.getStartHour());
                adapter.getOuter().timeItems.get(position).setStartMinutes(item.getStartMinutes());
                adapter.getOuter().timeItems.get(position).setEndHour(item.getEndHour());
                adapter.getOuter().timeItems.get(position).setEndMinutes(item.getEndMinutes());

                dialog.dismiss();
            }

            // Also reached after the overlap popup, when the list is unchanged.
            adapter.getOuter().adapter.notifyDataSetChanged();

        } catch (Exception e) {
            // Any failure, such as a get on an index the list no longer holds, is only logged, and
            // the dialog is left as it was.
            e.printStackTrace();
        }

    }

}
