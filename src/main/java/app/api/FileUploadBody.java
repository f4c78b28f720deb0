package app.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;

/**
 * 파일 내용을 요청 본문으로 기록하는 RequestBody 서브타입.
 */
public final class FileUploadBody extends RequestBody {

    public File file;
    public ProgressListener listener;
    public String basePath;

    @Override
    public final MediaType contentType() {
        String s = this.basePath + "/*";
        return MediaType.get(s);
    }

    /**
     * 파일을 8KB 단위로 읽어 sink 로 전송하고, 읽을 때마다 메인 스레드로 진행률을 전달한다.
     * @throws IOException 파일 읽기 또는 네트워크 전송 오류 시
     */
    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        File localFile = this.file;
        // For an empty file the loop never runs, so no progress is posted and no division by zero
        // can happen.
        long fileSize = localFile.length();

        byte[] buffer = new byte[8192];

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(localFile));
            long uploadedBytes = 0;
            int readLen;
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // EOF(-1)를 만날 때까지 스트리밍 전송
            while ((readLen = bis.read(buffer)) != -1) {
                // Each value counts this chunk, so 20000 bytes gives 8192, 16384 and 20000, which
                // is 40, 81 and 100 percent.
                mainHandler.post(new ProgressRunnable(uploadedBytes + readLen, fileSize));
                uploadedBytes += readLen;
                sink.write(buffer, 0, readLen);
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
    }

    public final class ProgressRunnable implements Runnable {
        public final long fileSent;
        public final long fileSize;

        public ProgressRunnable(long fileSent, long fileSize) {
            this.fileSent = fileSent;
            this.fileSize = fileSize;
        }

        @Override
        public final void run() {
            long sent = this.fileSent;
            long total = this.fileSize;
            // Multiplying first keeps the integer result: 100 * 8192 / 20000 = 40.
            int percentage = (int) ((100L * sent) / total);

            Log.d("LogUtils", "percentage : " + percentage);
        }
    }


    public interface ProgressListener {
    }
}
