package app.widget;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListenerB implements AdapterView.OnItemClickListener {
   public NoOpItemClickListenerB() {
   }

   @Override
   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
   }
}
