package kr.co.evnoto.smartonepass;

import android.view.View;
import android.widget.AdapterView;

/**
 * Swallows item clicks, because list rows have no action.
 */
public final class NoOpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(
            AdapterView<?> adapterView,
            View view,
            int i,
            long l
    ) {

    }
}
