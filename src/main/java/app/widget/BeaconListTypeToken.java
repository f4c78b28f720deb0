/*
 * Gson type token recording ArrayList<Beacon>, keeping its element type despite erasure.
 */
package app.widget;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class BeaconListTypeToken extends TypeToken<ArrayList<Beacon>> {
   /**
    * Public, since TypeToken's own no-argument constructor is protected.
    */
   public BeaconListTypeToken() {
   }
}
