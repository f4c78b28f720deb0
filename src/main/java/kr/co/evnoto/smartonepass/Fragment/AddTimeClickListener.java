/*
 * Handles the add button of the time-range list. While fewer than two ranges exist, it opens an
 * empty time dialog whose result goes to AddTimeSelectedListener; otherwise it shows a one-button
 * popup saying at most two ranges are allowed.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.content.Intent;
import android.view.View;

import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;

public final class AddTimeClickListener implements View.OnClickListener {
    public final TimeSettingFragment2 fragment;
    public AddTimeClickListener(TimeSettingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // addedCount enforces the two-range cap here, before any dialog opens;
        // AddTimeSelectedListener raises it and a confirmed delete lowers it.
        if(fragment.addedCount < 2) {
            final TimeSettingFragment dialog = TimeSettingFragment.newInstance(
                    -1,
                    -1,
                    -1,
                    -1
            );
            dialog.listener = new AddTimeSelectedListener(this, dialog);
            dialog.show(fragment.getFragmentManager(), dialog.getTag());
        } else {
            Intent intent = new Intent(fragment.getActivity(), PopupActivity.class);
            intent.putExtra("popup_mode", 2);
            intent.putExtra("popup_body_text", "구간 설정 시간은 최대 2개까지 가능합니다.");
            intent.putExtra("popup_ok_button_text", fragment.getString(R.string.confirm));
            fragment.startActivity(intent);
        }
    }

}
