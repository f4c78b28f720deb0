package app.api;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import B.InsetsSpec;

/**
 * Zips files/logging into one archive beside it and uploads that archive as a multipart part. The
 * archive is deleted once the call reports back.
 */
public final class LogUploader implements Runnable {
    public final Activity activity;

    public final String logType;
    public final String message;
    public final String ho;

    public LogUploader(Activity activity, String logType, String message, String ho) {
        this.activity = activity;
        this.logType = logType;
        this.message = message;
        this.ho = ho;
    }

    @Override
    public final void run() {
        File logDir = new File(this.activity.getFilesDir(), "logging");

        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);
        String nowDateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(nowDate);
        String osRelease = Build.VERSION.RELEASE;
        int androidVer = Build.VERSION.SDK_INT;
        String vender = Build.DEVICE;
        String model = Build.MODEL;

        // The name follows LogFile_<yyyyMMdd_HHmmss>_AOS_<release>(<sdk>)_(<model>).zip; release
        // 14 on SDK 34 gives "_AOS_14(34)_". The archive sits in the files dir, outside logging,
        // so zipping that folder never picks it up.
        File file = new File(this.activity.getFilesDir().getAbsolutePath(), "LogFile_" + nowDateStr + "_AOS_" + osRelease + "(" + androidVer + ")" + "_" + "(" + model + ")" + ".zip");
        String logDirPath = logDir.getAbsolutePath();
        String zipFilePath = file.getAbsolutePath();
        File sourceDir = new File(logDirPath);
        File zipFile = new File(zipFilePath);
        // A leftover archive of the same name, from a run within the same second, is replaced.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        if (sourceDir.exists()) {
            try {
                FileOutputStream outputStream = new FileOutputStream(zipFile);
                ZipOutputStream zipStream = new ZipOutputStream(outputStream);
                LogArchiver.zipDirectory(sourceDir.getAbsolutePath(), zipStream, "");
                zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("LogUtils", "압축 실패");
                // On an I/O error while zipping, nothing is uploaded.
                return;
            }

            InsetsSpec listener = new InsetsSpec(9);
            FileDownloadBody body = new FileDownloadBody();
            body.file = file;
            body.listener = listener;
            body.contentType = "multipart/form-data";

            o1.a_2 httpLoggingInterceptor = new o1.a_2();
            httpLoggingInterceptor.b = o1.a_2.a_3.BODY;


            c1.r_2.a_2 httpBuilder = new c1.r_2.a_2();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            L0.h_2.g(timeUnit, "unit");
            // TimeUnit is SECONDS, so each of the three durations set here is 30 seconds.
            httpBuilder.r = d1.b_2.b(30L, timeUnit);
            httpBuilder.t = d1.b_2.b(30L, timeUnit);
            httpBuilder.s = d1.b_2.b(30L, timeUnit); // 연결 시간 설정

            List list = httpBuilder.c; // 로그 출력
            list.add(httpLoggingInterceptor);

            c1.r_2 httpClient = new c1.r_2(httpBuilder);
            r1.r_2 platform = r1.r_2.c;
            ArrayList callAdapterBuilder = new ArrayList<>();
            ArrayList converterBuilder = new ArrayList<>();

            c1.n_2.l.getClass();

            c1.n_2.a_2 urlBuilder = new c1.n_2.a_2();
            urlBuilder.b(null, "https://upload-server.example");

            c1.n_2 httBaseUrl = urlBuilder.a();
            List<String> list2 = httBaseUrl.g;
            // Per the message, an empty last path segment means the base URL ends in "/".
            // Otherwise this throws before any request exists.
            if (!"".equals(list2.get(list2.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + httBaseUrl);
            } else {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.l = true;
                final Gson gson = gsonBuilder.create();
                converterBuilder.add(new t1.c_2());
                converterBuilder.add(new s1.a_2(gson));
                Executor callbackExecutor = platform.a();
                List adapters = new ArrayList(callAdapterBuilder);
                r1.h_2 callAdapter = new r1.h_2(callbackExecutor);
                adapters.addAll(platform.a ? Arrays.asList(new r1.c_2.a_2[]{r1.e_2.a, callAdapter}) : Collections.singletonList(callAdapter));

                // The capacity counts exactly what is added below: the options entry, each
                // converter, and one more when platform.a is set. With the two converters that is
                // 3 or 4.
                ArrayList call = new ArrayList(converterBuilder.size() + 1 + (platform.a ? 1 : 0));
                r1.a_2 options = new r1.a_2();
                options.a = true;

                call.add(options);
                call.addAll(converterBuilder);
                call.addAll(platform.a ? Collections.singletonList(r1.o_2.a) : Collections.emptyList());

                r1.w_2 serviceMethodFactory = new r1.w_2(httpClient, httBaseUrl, Collections.unmodifiableList(call), Collections.unmodifiableList(adapters));
                // Proxy.newProxyInstance accepts only interfaces, so a class is rejected here
                // first with a clearer message.
                if (!LogUploadApi.class.isInterface()) {
                    throw new IllegalArgumentException("API declarations must be interfaces.");
                } else {
                    // The service interface and all its super-interfaces must not declare type parameters
                    ArrayDeque interfaceQueue = new ArrayDeque(1);
                    // Walks LogUploadApi and every super-interface breadth-first. When the
                    // offender is a super-interface, the message also names LogUploadApi.
                    interfaceQueue.add(LogUploadApi.class);

                    while (!interfaceQueue.isEmpty()) {
                        Class currentInterface = (Class) interfaceQueue.removeFirst();
                        if (currentInterface.getTypeParameters().length != 0) {
                            StringBuilder errorBuilder = new StringBuilder("Type parameters are unsupported on ");
                            errorBuilder.append(currentInterface.getName());
                            if (currentInterface != LogUploadApi.class) {
                                errorBuilder.append(" which is an interface of ");
                                errorBuilder.append(LogUploadApi.class.getName());
                            }

                            throw new IllegalArgumentException(errorBuilder.toString());
                        }

                        Collections.addAll(interfaceQueue, currentInterface.getInterfaces());
                    }

                    if (serviceMethodFactory.f) {
                        r1.r_2 currentPlatform = r1.r_2.c;
                        Method[] methods = LogUploadApi.class.getDeclaredMethods();
                        int methodCount = methods.length;

                        for (int methodIndex = 0; methodIndex < methodCount; ++methodIndex) {
                            Method method = methods[methodIndex];
                            // Default methods are skipped when currentPlatform.a is set; static
                            // methods are always skipped.
                            if (!currentPlatform.a || !method.isDefault()) {
                                if (!Modifier.isStatic(method.getModifiers())) {
                                    serviceMethodFactory.b(method);
                                }
                            }
                        }
                    }


                    // A JDK dynamic proxy implements LogUploadApi, and every interface call goes
                    // to the handler built on serviceMethodFactory.
                    LogUploadApi logUploadApi = (LogUploadApi) Proxy.newProxyInstance(LogUploadApi.class.getClassLoader(), new Class[]{LogUploadApi.class}, new r1.v_2(serviceMethodFactory));

                    String filename = file.getName();
                    c1.q_2.c_2.c.getClass();

                    // The header value reads form-data; name= then logFile, followed by ;
                    // filename= and the archive name.
                    StringBuilder all = new StringBuilder();
                    all.append("form-data; name=");
                    c1.p_2 formMediaType = c1.q_2.f;
                    c1.q_2.b_2.a(all, "logFile");
                    if (filename != null) {
                        all.append("; filename=");
                        c1.q_2.b_2.a(all, filename);
                    }

                    String aa = all.toString();
                    L0.h_2.b(aa, "StringBuilder().apply(builderAction).toString()");

                    c1.m_2.a_2 headersBuilder = new c1.m_2.a_2();
                    c1.m_2.b.getClass();
                    c1.m_2.b_2.a("Content-Disposition");
                    headersBuilder.b("Content-Disposition", aa);

                    c1.m_2 aheaders = headersBuilder.c();
                    c1.q_2.c_2 filePart = c1.q_2.c_2.a_2.a(aheaders, body);

                    // request
                    r1.b_2<Void> call2 = logUploadApi.uploadLog("OnePass", this.logType, this.message, this.ho, filePart);
                    // Path slots are filled in order: vendor is the fixed "OnePass", site gets
                    // logType, dong gets message and ho gets ho.
                    call2.m(new UploadCallback(file));
                }
            }
        } else {
            // Without a logging folder, nothing is zipped or uploaded, and the same message as a
            // zip failure is logged.
            Log.d("LogUtils", "압축 실패");
        }
    }

    /**
     * Both methods delete the archive first, so every upload attempt rebuilds it from the logging
     * folder.
     */
    private static final class UploadCallback implements r1.d_2<Void> {
        private final File file;

        public UploadCallback(File file) {
            this.file = file;
        }

        @Override
        public final void a(r1.b_2<Void> call, r1.u_2<Void> response) {
            file.delete();
            // Only 200, 201, 400 and 500 are logged. Any other value returns silently.
            switch (response.a.d) {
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
        public final void b(r1.b_2<Void> call, Throwable error) {
            file.delete();
            Log.d("LogUtils", "업로드 실패");
        }
    }
}
