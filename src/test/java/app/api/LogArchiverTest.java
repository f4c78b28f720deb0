/*
 * Checks LogArchiver.writeLog, which runs on its own thread: the test plants a log file dated
 * eight days back, writes one message, then polls until today's file has its end marker. It then
 * expects the block's start marker and typed message in today's file, and expects the old file to
 * be gone.
 */
package app.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.evnoto.smartonepass.Home;

@RunWith(RobolectricTestRunner.class)
public class LogArchiverTest {

    @Test
    public void writeLogLeavesItsBlockInTheDaysFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "logging");
        dir.mkdirs();
        File old = new File(dir, "20000101.txt");
        Files.writeString(old.toPath(), "old");
        // 8 * 24 * 3600 * 1000L is 691,200,000 ms, eight days, past the week after which files are
        // pruned.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        // Today's file name is the date in yyyyMMdd form plus .txt, the same pattern as
        // 20000101.txt.
        File day = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");

        LogArchiver.writeLog(app, "문열림 성공", "ScanService", null); // on its own thread
        // The poll waits for the end marker and not only for the file, because the file can exist
        // before its block is complete.
        Home.idleUntil(() -> {
            try {
                return day.exists() && Files.readString(day.toPath()).contains("OnePass LOG END");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        String text = Files.readString(day.toPath());
        assertTrue(text, text.startsWith("OnePass Log START") && text.contains("[Type:ScanService / Message:문열림 성공]"));
        assertFalse(old.exists()); // a week old: pruned
    }
}
