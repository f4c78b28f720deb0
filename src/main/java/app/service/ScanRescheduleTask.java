/*
 * Drives a repeating scan cycle on the service's mainHandler, where each task performs one step
 * and schedules the opposite one. Mode 0 stops the scan and queues mode 1 after scanStopDelayMs.
 * Any other mode starts the scan and queues mode 0 after loopIntervalMs. loopRunning is checked
 * both before the step and before the repost, so clearing it ends the chain at the next step.
 */
package app.service;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class ScanRescheduleTask implements Runnable {

    public final ScanService service;

    public final int mode; // 0 = schedule_stop, 1 = schedule_restart

    public ScanRescheduleTask(ScanService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
    @Override
    public final void run() {

        switch (mode) {
            case 0:
                // If the loop was cleared while this task waited in the queue, it does nothing and
                // schedules nothing.
                if (service.loopRunning) {
                    ScanService.stopScanInternal("scheduleStop:");
                    ScanService service = this.service;
                    if (service.loopRunning) {
                        service.mainHandler.postDelayed(new ScanRescheduleTask(service, 1), ScanService.scanStopDelayMs);
                    }
                }
                break;
            // Any mode other than 0 lands here and acts as a restart.
            default:
                if (service.loopRunning) {
                    service.startScanInternal("scheduleRestart:");
                    ScanService service = this.service;
                    if (service.loopRunning) {
                        service.mainHandler.postDelayed(new ScanRescheduleTask(service, 0), ScanService.loopIntervalMs);
                    }
                }
                break;
        }

    }
}
