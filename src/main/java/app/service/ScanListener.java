package app.service;

/**
 * ScanService.beaconSink: hears each newly matched door beacon (ScanService.lastTargetBeacon) and
 * each door the scan loop opened.
 */
public interface ScanListener {
    void onScanUpdate();
}
