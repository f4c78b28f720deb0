/*
 * Item click listener that ignores every click, used to make list rows respond to taps without
 * doing anything.
 */
package kr.co.evnoto.smartonepass;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // do nothing
    }
}
