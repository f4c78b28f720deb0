/*
 * Packs the whole "logging" directory into one zip in the app's files directory and uploads it as
 * a multipart part, using site, dong and ho as path segments. run finishes and closes the zip
 * before it builds the request. The request is sent asynchronously, and UploadCallback deletes the
 * archive once the server answers or the call fails.
 */
package app.api;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class LogUploader implements Runnable {
    public final Activity activity;

    public final String site;
    public final String dong;
    public final String ho;

    public LogUploader(Activity activity, String site, String dong, String ho) {
        this.activity = activity;
        this.site = site;
        this.dong = dong;
        this.ho = ho;
    }

    @Override
    public final void run() {
        // This is the same directory that LogFileWriter writes its daily files to.
        File logDir = new File(this.activity.getFilesDir(), "logging");

        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);
        String nowDateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(nowDate);
        String osRelease = Build.VERSION.RELEASE;
        int androidVer = Build.VERSION.SDK_INT;
        String vender = Build.DEVICE;
        String model = Build.MODEL;

        // The archive sits in the files directory, outside "logging", so it is never zipped into
        // itself or removed by the week-old cleanup. Its name holds the timestamp to the second,
        // the OS release, the SDK level and the model.
        File file = new File(this.activity.getFilesDir().getAbsolutePath(), "LogFile_" + nowDateStr + "_AOS_" + osRelease + "(" + androidVer + ")" + "_" + "(" + model + ")" + ".zip");
        String logDirPath = logDir.getAbsolutePath();
        String zipFilePath = file.getAbsolutePath();
        File sourceDir = new File(logDirPath);
        File zipFile = new File(zipFilePath);
        // A leftover archive with the same name is removed, so the new zip starts empty.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        if (sourceDir.exists()) {
            try (FileOutputStream outputStream = new FileOutputStream(zipFile);
                 ZipOutputStream zipStream = new ZipOutputStream(outputStream)) {
                // The empty prefix names entries relative to the logging directory. Leaving this
                // try block closes the zip stream, which writes the archive's central directory.
                // That is why the upload comes after this block.
                LogArchiver.zipDirectory(sourceDir.getAbsolutePath(), zipStream, "");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("LogUtils", "압축 실패");
                // On an I/O error while zipping, the streams are closed, the partial archive is
                // removed and nothing is uploaded.
                zipFile.delete();
                return;
            }

            FileUploadBody body = new FileUploadBody();
            body.file = file;
            // A top-level type: the body reports it as "application/*".
            body.basePath = "application";

            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs the full request and response bodies, including the zipped log data.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Connecting, writing and reading are each limited to 30 seconds.
            httpBuilder.connectTimeout(30L, timeUnit);
            httpBuilder.writeTimeout(30L, timeUnit);
            httpBuilder.readTimeout(30L, timeUnit); // 연결 시간 설정

            httpBuilder.addInterceptor(httpLoggingInterceptor); // 로그 출력

            OkHttpClient httpClient = httpBuilder.build();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeSpecialFloatingPointValues();
            final Gson gson = gsonBuilder.create();
            // baseUrl requires a path ending in "/"; a bare host has the path "/".
            LogUploadApi logUploadApi = new Retrofit.Builder()
                    .baseUrl("https://upload-server.example")
                    .client(httpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(LogUploadApi.class);

            // The part's header reads form-data; name="logFile"; filename="<archive name>".
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("logFile", file.getName(), body);

            // request
            Call<Void> call = logUploadApi.uploadLog("OnePass", this.site, this.dong, this.ho, filePart);
            // Path slots are filled in order: vendor is the fixed "OnePass", then site, dong and ho.
            call.enqueue(new UploadCallback(file));
        } else {
            // Without a logging directory there is nothing to pack, so no archive is created and
            // no request is made.
            Log.d("LogUtils", "압축 실패");
        }
    }

    /**
     * Owns the archive on behalf of one call. Both callbacks delete it, so a failed upload is not
     * retried with the same file.
     */
    private static final class UploadCallback implements Callback<Void> {
        private final File file;

        public UploadCallback(File file) {
            this.file = file;
        }

        @Override
        public final void onResponse(Call<Void> call, Response<Void> response) {
            // The archive is deleted before the status is checked, so it is gone even after a 400
            // or a 500. Codes other than 200, 201, 400 and 500 are not logged.
            file.delete();
            switch (response.code()) {
                case 200:
                case 201:
                    Log.d("LogUtils", "업로드 성공");
                    return;
                case 400:
                    Log.d("LogUtils", "vendor가 맞지않음");
                    return;
                case 500:
                    Log.d("LogUtils", "S3 Storage 업로드 실패");
                    return;
            }
            return;
        }

        @Override
        public final void onFailure(Call<Void> call, Throwable error) {
            file.delete();
            Log.d("LogUtils", "업로드 실패");
        }
    }
}
