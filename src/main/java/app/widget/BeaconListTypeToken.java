package app.widget;

import reflect.TypeCapture;

public final class BeaconListTypeToken extends TypeCapture {
   public BeaconListTypeToken() {
   }
}
