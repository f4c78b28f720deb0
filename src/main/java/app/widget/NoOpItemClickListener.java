/*
 * Item click listener with an empty handler, so taps on the list rows have no effect.
 */
package app.widget;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListener implements AdapterView.OnItemClickListener {
   public NoOpItemClickListener() {
   }

   @Override
   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
   }
}
