/*
 * Opens the time dialog for one list row, prefilled with that row's stored start and end, and
 * hands the result to EditTimeSelectedListener for the same adapter and position.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.view.View;

public final class EditTimeClickListener implements View.OnClickListener {
    /**
     * Row index captured when the row was rendered; getView creates a fresh listener on every
     * render, so after a redraw it matches the current order.
     */
    public final int position;
    public final TimeSettingFragment2.TimeSettingAdapter adapter;
    public EditTimeClickListener(TimeSettingFragment2.TimeSettingAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        final TimeSettingFragment dialog = TimeSettingFragment.newInstance(
                adapter.getOuter().timeItems.get(position).getStartHour(),
                adapter.getOuter().timeItems.get(position).getStartMinutes(),
                adapter.getOuter().timeItems.get(position).getEndHour(),
                adapter.getOuter().timeItems.get(position).getEndMinutes()
        );
        dialog.listener = new EditTimeSelectedListener(adapter, position, dialog);
        dialog.show(adapter.getOuter().getFragmentManager(), dialog.getTag());
    }

}
