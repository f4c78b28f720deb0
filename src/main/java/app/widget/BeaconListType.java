package app.widget;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * ClickTaskCallback passes its b field to gson.fromJson to read stored ArrayList<Beacon> lists.
 */
public final class BeaconListType extends x0.a_2<ArrayList<Beacon>> {
}
