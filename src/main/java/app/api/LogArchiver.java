/*
 * Collects diagnostic logs and packs them for upload. writeLog passes each entry to a
 * LogFileWriter running on a new thread and returns at once. zipDirectory walks a file or
 * directory tree and streams each file into a ZipOutputStream that the caller owns and closes,
 * naming each entry with the given path prefix.
 */
package app.api;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class LogArchiver {
    /**
     * Each call starts its own thread, so calls made close together can finish in any order. Only
     * a failure to start the thread is caught here.
     */
    public static void writeLog(Context context, String message, String logType, Beacon beacon) {
        try {
            (new Thread(new LogFileWriter(context, logType, message, beacon))).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * An entry name is path plus the name relative to dir2zip. Zipping a directory that holds
     * a.txt and sub/b.txt with path "" gives "a.txt" and "sub/b.txt". Directories get no entry of
     * their own, so an empty subdirectory leaves nothing in the archive.
     */
    public static void zipDirectory(String dir2zip, ZipOutputStream zos, String path) throws IOException {
        File d = new File(dir2zip);
        String[] fileList = d.list();
        byte[] buffer = new byte[1024];
        int length;
        if (!d.isDirectory()) {
            FileInputStream fis = new FileInputStream(d);

            try {
                ZipEntry ze = new ZipEntry(path + d.getName());
                // putNextEntry closes the entry that is still open, so no explicit closeEntry is
                // needed between files.
                zos.putNextEntry(ze);

                for(length = fis.read(buffer); length != -1; length = fis.read(buffer)) {
                    zos.write(buffer, 0, length);
                }
            } catch (Throwable e) {
                // A single file that cannot be added is skipped
                fis.close();
                return;
            }
            fis.close();

        } else {
            // In this branch an I/O error on one file closes its stream and propagates to the
            // caller, which ends the whole walk.
            for(int i = 0; i < fileList.length; ++i) {
                String filePath = fileList[i];
                File f = new File(d, filePath);
                if (f.isDirectory()) {
                    zipDirectory(f.getPath(), zos, path + f.getName() + "/");
                } else {
                    FileInputStream ins = new FileInputStream(f);

                    try {
                        ZipEntry ze = new ZipEntry(path + f.getName());
                        zos.putNextEntry(ze);

                        for(length = ins.read(buffer); length != -1; length = ins.read(buffer)) {
                            zos.write(buffer, 0, length);
                        }
                    } finally {
                        ins.close();
                    }
                }
            }
        }
    }
}
