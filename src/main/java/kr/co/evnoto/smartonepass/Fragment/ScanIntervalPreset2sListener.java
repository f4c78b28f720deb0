/*
 * Test preset that sets the ScanService loop interval to 2000 ms and the stop delay to 4000 ms,
 * then rewrites the shared title.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.view.View;
import android.widget.TextView;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class ScanIntervalPreset2sListener implements View.OnClickListener {

    public final TextView intervalText;

    public ScanIntervalPreset2sListener(TextView intervalText) {

        this.intervalText = intervalText;
    }

    @Override
    public void onClick(View v) {
        // Only static ScanService fields change and nothing here saves them. The title shows whole
        // seconds, here (2) and (4).
        ScanService.loopIntervalMs = 2000;
        ScanService.scanStopDelayMs = 4000;

        StringBuilder text = new StringBuilder()
                .append("모니터링 간격 테스트 검색(")
                .append(ScanService.loopIntervalMs / 1000)
                .append(")/대기(")
                .append(ScanService.scanStopDelayMs / 1000)
                .append(")");

        intervalText.setText(text);
    }
}
