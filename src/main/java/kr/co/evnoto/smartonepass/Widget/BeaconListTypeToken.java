package kr.co.evnoto.smartonepass.Widget;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

import reflection.GenericType;

/**
 * A subclass, so the ArrayList<Beacon> type argument survives erasure for gson.fromJson.
 */
public final class BeaconListTypeToken extends GenericType<ArrayList<Beacon>> {
}
