/*
 * Saves each checkbox change under accept_policies in PrefsStore, so unchecking writes false.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.widget.CompoundButton;

public final class PolicyCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(
            CompoundButton buttonView,
            boolean checked
    ) {
        PrefsStore.putBoolean("accept_policies", checked);
    }
}
