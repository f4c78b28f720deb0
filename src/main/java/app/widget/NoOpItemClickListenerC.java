package app.widget;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListenerC implements AdapterView.OnItemClickListener {
   public NoOpItemClickListenerC() {
   }

   @Override
   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
   }
}
