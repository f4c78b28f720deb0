/*
 * Refreshes the test screen's beacon list from the scan service's shared static targetBeacons
 * list. It marks every listed beacon as unseen, copies live readings onto the entries that match a
 * scanned beacon, then asks the adapter to redraw.
 */
package kr.co.evnoto.smartonepass;

import android.util.Log;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class BeaconStatusUpdater implements Runnable {

    public final TestBeaconActivity activity;

    public BeaconStatusUpdater(TestBeaconActivity act) { activity = act; }

    @Override
    public final void run() {
        Log.w(activity.TAG, "call updateStatus()");

        ArrayList<Beacon> targets = ScanService.targetBeacons;
        // Reset first so that a beacon missing from this scan shows RSSI -999 and classification 0
        // rather than stale values.
        for (int i=0; i<activity.adapter.beacons.size(); i++) {
            activity.adapter.beacons.get(i).setRssi(-999);
            activity.adapter.beacons.get(i).setClassification(0);
        }
        if (targets != null && targets.size() > 0) {
            for (Beacon curItem : targets) {
                for (int i=0; i<activity.adapter.beacons.size(); i++) {
                    // Matching uses Beacon.equals; a scanned beacon with no equal entry in the
                    // adapter list is not added to it.
                    if (curItem.equals(activity.adapter.beacons.get(i))) {
                        activity.adapter.beacons.get(i).setRssi(curItem.getRssi());
                        activity.adapter.beacons.get(i).setClassification(curItem.getClassification());
                        activity.adapter.beacons.get(i).setDistance(curItem.getDistance());
                    }
                }
            }
        }
        activity.adapter.notifyDataSetChanged();
    }
}
