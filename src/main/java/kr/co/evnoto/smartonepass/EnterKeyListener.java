/*
 * Consumes every Enter key event, down and up alike, so the field never sees Enter; all other keys
 * pass through.
 */
package kr.co.evnoto.smartonepass;

import android.view.KeyEvent;
import android.view.View;

public final class EnterKeyListener implements View.OnKeyListener {
    @Override
    public final boolean onKey(
            View v,
            int keyCode,
            KeyEvent event
    ) {
        return keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
