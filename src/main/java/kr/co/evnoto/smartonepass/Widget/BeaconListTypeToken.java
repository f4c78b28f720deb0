package kr.co.evnoto.smartonepass.Widget;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

import com.google.gson.reflect.TypeToken;

/**
 * A subclass, so the ArrayList<Beacon> type argument survives erasure for gson.fromJson.
 */
public final class BeaconListTypeToken extends TypeToken<ArrayList<Beacon>> {
}
