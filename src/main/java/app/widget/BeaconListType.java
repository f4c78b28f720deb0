package app.widget;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * ClickTaskCallback passes its getType() to gson.fromJson to read stored ArrayList<Beacon> lists.
 */
public final class BeaconListType extends TypeToken<ArrayList<Beacon>> {
}
