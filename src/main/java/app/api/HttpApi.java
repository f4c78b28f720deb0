/*
 * Logs a user in, keeps the session in static fields and PrefsStore, and talks to the site server
 * for door lists, parking info and door-open requests. postLogin either reuses a session that has
 * not expired or posts to the central login endpoint. On success, saveLoginInfo stores the site
 * URL, token and unit, then requests site info, and getDoorList rebuilds the local beacon table.
 * postOnePass and postOnePassWidget send door-open requests, write an InoutRecord for each outcome
 * and can post a notification. The beacon path also schedules a delayed resend through
 * retryOpenDoor on the instance's handler.
 */
package app.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import beacon.db.BeaconDao;
import beacon.db.DetailRecord;
import beacon.db.InoutRecord;
import beacon.db.ShortRecord;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives in static fields shared by every caller, and each request reads them when it
 * is built. Results go to ResultCallback with code 0 for success, 1 when the request's
 * onFailure(Call, IOException) runs, 2 for a non-200 reply carrying the server's err.msg, and 3
 * for a JSON or send error.
 */
public final class HttpApi {
    /**
     * Log tag read by every anonymous callback through the enclosing instance, so callbacks log
     * with the tag of the HttpApi that built them.
     */
    public String logTag;
    /**
     * Used for notifications only; it must be set before showOpenNotification or the success
     * branch of postOnePass runs, or getSystemService throws NullPointerException.
     */
    public static Context context;
    /**
     * postLogin calls getDoorList through this static rather than through this, so it must be set
     * before postLogin reaches its door-list steps.
     */
    public static HttpApi instance;

    /**
     * Sent as the Authorization header of the login request only; the site-server requests use
     * accessToken instead.
     */
    public static String authToken;
    public static String valleyName;
    /**
     * Base of every site-server URL and of the retry in retryOpenDoor; saveLoginInfo sets it from
     * the login reply.
     */
    public static String valleyUrl;
    public static String valleyCode;
    public static String dong;
    public static String ho;
    public static String nickname;
    /**
     * Read each time a request is built, not captured earlier, so a resend queued before a new
     * login goes out with the new token.
     */
    public static String accessToken;
    /**
     * Session length in minutes; with loginTime it sets the window postLogin checks, and 0 makes
     * every postLogin log in again.
     */
    public static int expiredMin;
    /**
     * Epoch milliseconds of the last login; the failed-login branch of postLogin resets it to 0,
     * which forces the next call to log in.
     */
    public static long loginTime;

    /**
     * retryOpenDoor schedules its resend here and does nothing while it is null.
     */
    public Handler handler;
    /**
     * Static, so it is shared by all instances: both door methods reset it to 0, and retryOpenDoor
     * raises it before it schedules anything.
     */
    public static int retryCount;

    // 로그인 정보 중 비어 있는 항목이 있는지 확인한다.
    public static boolean isLoginIncomplete() {
        // True as soon as any one of the six fields is empty; accessToken is not checked. The
        // fields start as null, so calling this before they are assigned throws
        // NullPointerException.
        return valleyName.isEmpty() || valleyUrl.isEmpty() || valleyCode.isEmpty() ||
                nickname.isEmpty() || dong.isEmpty() || ho.isEmpty();
    }

    // 버튼 위젯 문열림 결과에 대한 푸시알람 생성함수
    // ================== 알트 푸시알람 생성  ==================
    public static void showOpenNotification(HttpApi api, String title) {
        // Uses notification id 1, so each widget notification replaces the previous one. The
        // beacon path uses id 0, so the two kinds never replace each other.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId = 1;
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // The channel is created on every call; re-creating an existing channel with the same id
        // leaves it in place.
        NotificationChannel notificationChannel = new NotificationChannel("hdc_one_pass", "one pass", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "hdc_one_pass");
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The cast keeps only the low 32 bits of the clock, giving each PendingIntent its own
        // request code so FLAG_UPDATE_CURRENT does not overwrite an earlier one.
        int requestID = (int) System.currentTimeMillis ();
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added only
        // there.
        if (currentApiVersion > 30 ) {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(title);
        notificationBuilder.setAutoCancel(true);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(soundUri);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(icon);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notifyId, notificationBuilder.build());

    }

    // ================== call from PostLogin PostOnePass GetDoorList GetParkinfo ==================
    public interface ResultCallback {
        /**
         * Besides codes 0 to 3, saveLoginInfo sends 44 once the login data is stored, so a login
         * caller receives 44 before 0.
         */
        void onResult(int code, String message);
    }

    // 비콘 문열림 요청을 보내고, 응답을 받으면 retryOpenDoor()로 재요청을 예약한다.
    public final void postOnePass(Beacon beacon, ResultCallback resultCallback) {
        // Resets the shared counter so the retryOpenDoor call made from the reply resends exactly
        // once: the counter becomes 1 before the 3-second check.
        retryCount = 0;

        try {
            Callback anonymous = new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(logTag, "HttpApi.PostOnePass - onFailure()");

                    Calendar inout = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, so 1 is added; a March request is stored as
                    // month 3. The false flag marks the attempt as not opened.
                    BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
                    if (resultCallback != null) {
                        resultCallback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
                    }
                    // Unlike the other failure branches, a transport failure schedules no
                    // retryOpenDoor.
                    new Handler(Looper.getMainLooper()).postDelayed(new StringRequestFailToast(), 0L);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int responseCode;
                    try {
                        responseCode = response.code();
                        if (responseCode == 200) {
                            ResponseBody responseBody = response.body();
                            byte[] responseBytes = responseBody.bytes();
                            // Decodes with the platform default charset, which is UTF-8 on
                            // Android.
                            String responseText = new String (responseBytes);
                            JSONObject responseJson = new JSONObject(responseText);
                            // A 200 reply whose result is anything other than "ok" writes no
                            // record, calls no callback and posts no notification.
                            if (responseJson.has("result")) {
                                Log.w(logTag, "문열림 결과 / " + responseJson.getString("result"));
                                if (responseJson.getString("result").equals("ok")) {
                                    Calendar inout = Calendar.getInstance();
                                    BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), true, 2));
                                    // Success also schedules the 3-second resend, so an opened
                                    // door gets one more open request with the same body.
                                    retryOpenDoor(beacon.getRequestBody());
                                    if (resultCallback != null) {
                                        Log.w(logTag, "출입문을 정상적으로 열었습니다. / " + beacon.getDescription());
                                        resultCallback.onResult(0, "출입문을 정상적으로 열었습니다.");
                                    }
                                    // The alarm preference defaults to true, so the notification
                                    // shows unless the user has turned it off.
                                    if (PrefsStore.getBoolean("alarm", true)) {
                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        int notifyId = 0;
                                        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
                                        NotificationChannel notificationChannel = new NotificationChannel("hdc_one_pass", "one pass", NotificationManager.IMPORTANCE_HIGH);
                                        notificationManager.createNotificationChannel(notificationChannel);

                                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "hdc_one_pass");
                                        Intent notificationIntent = new Intent(context, MainActivity.class);
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        int requestID = (int) System.currentTimeMillis ();
                                        PendingIntent pendingIntent;
                                        if (currentApiVersion > 30 ) {
                                            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        } else {
                                            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        }
                                        String contentText = beacon.getName() + " 문열림요청 승인";
                                        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                                        notificationBuilder.setContentText(contentText);
                                        notificationBuilder.setAutoCancel(true);
                                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        notificationBuilder.setSound(soundUri);
                                        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                                        notificationBuilder.setLargeIcon(icon);
                                        notificationBuilder.setContentIntent(pendingIntent);
                                        notificationManager.notify(notifyId, notificationBuilder.build());
                                    }
                                }
                            } else {
                                // A 200 reply without "result" only shows a toast; no record is
                                // written and the callback is not called.
                                new Handler(Looper.getMainLooper()).postDelayed(new StringRequestErrorToast(), 0L);
                            }
                        } else {
                            ResponseBody responseBody = response.body();
                            // A non-200 body that is not JSON throws JSONException here, so the
                            // catch below records, retries and reports 3 instead of 2.
                            String responseText = responseBody.string();
                            JSONObject responseJson = new JSONObject(responseText);

                            String msg = "";
                            if (responseJson.has("err")) {
                                JSONObject subJson = responseJson.getJSONObject("err");
                                if (subJson.has("msg")) {
                                    msg = subJson.getString("msg");
                                }
                            }
                            Log.e(logTag, "PostOnePass MSG : " + msg);

                            Calendar inout = Calendar.getInstance();
                            BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
                            // A rejected request is also resent once after 3 seconds.
                            retryOpenDoor(beacon.getRequestBody());
                            if (resultCallback != null) {
                                resultCallback.onResult(2, msg);
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new StringRequestErrorRetryToast(), 0L);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, "HttpApi.PostOnePass - onResponse() : JSONException");
                        Calendar inout = Calendar.getInstance();
                        BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
                        retryOpenDoor(beacon.getRequestBody());
                        if (resultCallback != null) {
                            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new ExceptionToast(), 0L);
                    }
                }
            };
            String[] requestHeaders = new String[] {"access-token", HttpApi.accessToken};
            String baseUrl = valleyUrl;
            // Posts an empty body to the beacon's own path segment ("doors/<id>"). The widget path
            // sends the door id and nickname in its body instead.
            ApiRequests.sendApply(baseUrl, requestHeaders, beacon.getRequestBody(), anonymous);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(logTag, "HttpApi.PostOnePass - onResponse() : IOException");
            Calendar inout = Calendar.getInstance();
            BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
            retryOpenDoor(beacon.getRequestBody());
            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
        } catch (Exception exception) {
            exception.printStackTrace();
            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
        }
    }

    public final void postOnePassWidget(Beacon beacon, ResultCallback resultCallback) {
        // Resets the shared counter, but none of this method's reply branches call retryOpenDoor;
        // only the IOException catch below does.
        retryCount = 0;

        try {
            Callback anonymous = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(logTag, "HttpApi.PostOnePass - onFailure()");
                    Calendar inout = Calendar.getInstance();
                    BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
                    if (resultCallback != null) {
                        resultCallback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
                    }
                    // The widget path shows its own failure toast and schedules no resend.
                    new Handler(Looper.getMainLooper()).postDelayed(new StringRequestFailRetryToast(), 0L);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        int responseCode = response.code();
                        if (responseCode == 200) {
                            ResponseBody responseBody = response.body();
                            byte[] responseBytes = responseBody.bytes();
                            String responseText = new String(responseBytes);
                            JSONObject responseJson = new JSONObject(responseText);
                            // The title ends in 성공 when result is "ok", 실패 for any other result,
                            // and 오류 when result is missing. Beacon "A" with result "ok" gives "A
                            // 문열림 성공".
                            String title = "";
                            if (responseJson.has("result")) {
                                Log.w(logTag,"위젯 문열림 결과 / " + responseJson.getString("result"));
                                // As in postOnePass, only the "ok" branch writes an InoutRecord
                                // and calls the callback. The other results only change the title.
                                if (responseJson.getString("result").equals("ok")) {
                                    Calendar inout = Calendar.getInstance();
                                    BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), true, 2));
                                    if (resultCallback != null) {
                                        Log.w(logTag,"출입문을 정상적으로 열었습니다. / " + beacon.getDescription());
                                        resultCallback.onResult(0, "출입문을 정상적으로 열었습니다.");
                                    }

                                    title = beacon.getName() + " 문열림 성공";
                                } else {
                                    title = beacon.getName() + " 문열림 실패";
                                }
                            } else {
                                title = beacon.getName() + " 문열림 오류";
                            }

                            // The widget alarm defaults to false, unlike the "alarm" preference
                            // read by postOnePass.
                            if(PrefsStore.getBoolean("alarm_widget", false)) {
                                showOpenNotification(HttpApi.this, title);
                            }
                        } else {
                            // A non-200 reply writes no record and calls no callback; it only
                            // notifies (if enabled) and logs the body.
                            String title = beacon.getName() + " 문열림 오류";
                            if(PrefsStore.getBoolean("alarm_widget", false)) {
                                showOpenNotification(HttpApi.this, title);
                            }

                            ResponseBody responseBody = response.body();
                            String responseText = responseBody.string();
                            Log.e(logTag, "PostOnePass response.body().string() : " + responseText);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, "HttpApi.PostOnePass - onResponse() : JSONException");
                        Calendar inout = Calendar.getInstance();
                        BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
                        if (resultCallback != null) {
                            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
                        }
                        // Shows the retry variant of the exception toast, but no resend is
                        // scheduled here.
                        new Handler(Looper.getMainLooper()).postDelayed(new ExceptionRetryToast(), 0L);
                    }
                }
            };

            String[] requestHeaders = new String[] {"access-token", HttpApi.accessToken};
            String baseUrl = valleyUrl;
            // The widget path sends the beacon's new id and the stored nickname in the body,
            // through a separate sender from the beacon path.
            ApiRequests.sendDoorApply(baseUrl, requestHeaders, beacon.getNewId(), nickname, anonymous);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(logTag, "HttpApi.PostOnePass - onResponse() : IOException");
            Calendar inout = Calendar.getInstance();
            BeaconDao.insertInoutRecord(new InoutRecord(inout.get(Calendar.YEAR), (inout.get(Calendar.MONTH) + 1), inout.get(Calendar.DAY_OF_MONTH), inout.get(Calendar.HOUR_OF_DAY), inout.get(Calendar.MINUTE), beacon.getName(), false, 2));
            // The resend uses the beacon's request body through sendApply, the beacon path's
            // sender, not sendDoorApply.
            retryOpenDoor(beacon.getRequestBody());
            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
        } catch (Exception exception) {
            exception.printStackTrace();
            resultCallback.onResult(3, "출입문 열림 중 오류가 발생하였습니다.");
        }
    }

    // 3초 후 같은 요청으로 문열림을 다시 보낸다.
    public final void retryOpenDoor(final String requestBody) {
        // The counter is raised before scheduling, and the queued run later compares it against 1.
        retryCount++;
        if (handler != null) {
            // Drops any resend still pending, so only the newest request body is ever queued.
            handler.removeCallbacksAndMessages(null);
            Runnable anonymous = new Runnable() {
                @Override
                public void run() {
                    try {
                        // valleyUrl and accessToken are read when the runnable runs, 3 seconds
                        // later, not when the resend is scheduled.
                        ApiRequests.sendApply(valleyUrl, new String[]{"access-token", HttpApi.accessToken}, requestBody, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(logTag, "HttpApi.retryOpenDoor - onFailure()");
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                int responseCode = response.code();
                                if (responseCode != 200) {
                                    Log.e(logTag, "HttpApi.retryOpenDoor - not HTTP_OK");
                                }
                                // The body is not read, so it is closed to give the connection
                                // back.
                                response.body().close();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(logTag, "HttpApi.retryOpenDoor - onResponse() : IOException");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a door request, retryCount is already 1 here, so no further resend is
                    // queued. It can be 0 only when a new door request reset it after this run was
                    // scheduled and before that request's reply came back.
                    if (retryCount < 1) {
                        retryOpenDoor(requestBody);
                    } else {
                        BluetoothAdapter bluetoothAdapter = ScanService.bluetoothAdapter;
                    }
                }
            };
            // The resend runs on the handler's thread after a fixed 3000 ms.
            handler.postDelayed(anonymous, 3000L);
        }
    }
    // ================== Online API Interface Methods ==================
    //로그인한 사용자의 계정정보 및 밸리정보를 가져온다.
    public final void postLogin(ResultCallback resultCallback) {

        // The session counts as valid while loginTime is inside the last expiredMin minutes. With
        // expiredMin 30 and a login at 10:00, calls until 10:30 take this branch. The product is
        // int arithmetic, so it is exact only for expiredMin up to 35791.
        if (loginTime > (System.currentTimeMillis() - (expiredMin * 60 * 1000))) {
            // resultCallback must be non-null here, since this path calls it without a check.
            resultCallback.onResult(0, "이미 로그인 중입니다."); // 이미 로그인 중입니다.

            //도어리스트 초기화가 되지 않았을 경우 서버에서 가져옴
            ArrayList<Beacon> beaconList = BeaconDao.getAllBeacons();
            // The door list is fetched only when the local beacon table is empty; otherwise the
            // stored beacons are kept as they are.
            if (beaconList.size() == 0) {
                ArrayList<DetailRecord> doorList = new ArrayList<>();

                // doorList is only a scratch buffer: the callback empties it whatever the result,
                // and the beacons persist through BeaconDao inside getDoorList.
                HttpApi.ResultCallback emptyCallback = new ListClearCallback(doorList);
                instance.getDoorList(doorList, emptyCallback);
            }
            beaconList.clear();
        } else {
            try {
                String anonymous = "https://center.portal.example/v3/auth/login";
                // The login request carries authToken as Authorization and goes out through
                // sendPost with an empty body.
                String[] requestHeaders = new String[] {"Authorization", HttpApi.authToken};
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(logTag, "HttpApi.PostLogin - onFailure()");
                        if (resultCallback != null) {
                            resultCallback.onResult(1, "서버와 연결이 되지 않습니다."); // 서버와 연결이 되지 않습니다.
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            int responseCode = response.code();
                            if (responseCode == 200) {
                                JSONObject json = new JSONObject(response.body().string());
                                // org.json's isNull is also true for a missing key, so a field
                                // that is absent or null becomes "" (or 0 for expired-min).
                                String site = json.isNull("site") ? "" : json.getString("site");
                                String siteName = json.isNull("site_name") ? "" : json.getString("site_name");
                                String url = json.isNull("url") ? "" : json.getString("url");
                                String identifier = json.isNull("identifier") ? "" : json.getString("identifier");
                                String alias = json.isNull("alias") ? "" : json.getString("alias");
                                String accessToken = json.isNull("access-token") ? "" : json.getString("access-token");
                                int expiredMin;
                                // A missing expired-min stores 0, which makes the next postLogin
                                // log in again at once.
                                if (json.isNull("expired-min")) {
                                    expiredMin = 0;
                                } else {
                                    expiredMin = json.getInt("expired-min");
                                }
                                // The identifier must contain "/": "101/1203" gives dong "101" and
                                // ho "1203". One without "/" throws
                                // ArrayIndexOutOfBoundsException, which the JSONException catch
                                // does not handle. saveLoginInfo calls resultCallback
                                // unconditionally, so it must be non-null here. The login time is
                                // stored 100 ms early.
                                Log.w(HttpApi.this.logTag, "url :" + url + " / identifier : " + identifier);

                                //계정정보 및 밸리정보를 저장한다.완료되면 콜백함수를 호출한다.
                                saveLoginInfo(
                                        site,
                                        siteName,
                                        url,
                                        identifier.split("/")[0],
                                        identifier.split("/")[1],
                                        alias,
                                        accessToken,
                                        expiredMin,
                                        System.currentTimeMillis() - 100L,
                                        resultCallback
                                );

                                // saveLoginInfo has already reported 44 through the same callback,
                                // so the caller sees 44 and then 0.
                                if (resultCallback != null) {
                                    resultCallback.onResult(0, "성공적으로 로그인 되었습니다."); // 성공적으로 로그인 되었습니다.
                                }

                                //로그인 성공후 도어리스트를 가져온다.
                                ArrayList<DetailRecord> doorList = new ArrayList<>();
                                // Behaves like ListClearCallback: the list is cleared whatever
                                // code comes back.
                                HttpApi.ResultCallback clearCallback = new HttpApi.ResultCallback() {
                                    @Override
                                    public void onResult(int code, String message) {
                                        doorList.clear();
                                    }
                                };
                                // Must come after saveLoginInfo, because getDoorList builds its
                                // URL and header from the static fields that call has just set.
                                instance.getDoorList(doorList, clearCallback);

                            } else {
                                // 실패 처리
                                JSONObject json = new JSONObject(response.body().string());
                                // On a rejected login, err.msg is passed on with code 2; it stays
                                // "" when the body has no err or msg.
                                String msg = "";
                                if (json.has("err")) {
                                    JSONObject subJson = json.getJSONObject("err");
                                    if (subJson.has("msg")) {
                                        msg = subJson.getString("msg");
                                    }
                                    Log.e(logTag, "PostLogin MSG : " + msg);
                                }

                                // Clears the stored session so the next postLogin starts a fresh
                                // login instead of reusing a stale token.
                                PrefsStore.putString("login_access_token", "");
                                // PrefsStore.putInt takes the value before the key, as in
                                // saveLoginInfo.
                                PrefsStore.putInt(0, "login_expired_min");
                                PrefsStore.setLoginStartTime(0L);
                                // These names refer to the static fields, because the locals with
                                // the same names exist only inside the 200 branch.
                                accessToken = "";
                                expiredMin = 0;
                                loginTime = 0L;
                                if (resultCallback != null) {
                                    resultCallback.onResult(2, msg); // 로그인 실패 → 실패 메시지 사용
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(logTag, "HttpApi.PostLogin - onResponse() : JSONException");
                            if (resultCallback != null) {
                                resultCallback.onResult(3, "로그인 중 오류가 발생하였습니다."); // 로그인 중 오류가 발생하였습니다.
                            }
                        }
                    }
                };
                // Only the send happens here; the result arrives later through callback, and the
                // return skips the catch blocks below.
                ApiRequests.sendPost(anonymous, requestHeaders, "", callback);
                return;
            } catch (IOException e) {
                // Catches an IOException thrown while the login request is sent. resultCallback is
                // called without a null check here.
                e.printStackTrace();
                Log.e(logTag, "HttpApi.PostLogin - onResponse() : IOException");
                resultCallback.onResult(3, "로그인 중 오류가 발생하였습니다.");
            } catch (Exception exception) {
                exception.printStackTrace();
                resultCallback.onResult(3, "로그인 중 오류가 발생하였습니다.");
            }
        }
    }

    //로그인성공한 사용자로부터 밸리서버로 부터 호출된 도어리스트를 가져온다.
    public final void getDoorList(ArrayList<DetailRecord> doorList, ResultCallback resultCallback) {
        try {
            // URL and token are read from the static fields now, so they must already hold the
            // values saveLoginInfo stored.
            String url = valleyUrl + "//v2/api/onepass/doors";
            String[] requestHeaders = new String[] {"access-token", HttpApi.accessToken};

            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(HttpApi.this.logTag, "HttpApi.GetDoorList - onFailure()");
                    if (resultCallback != null) {
                        resultCallback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        int responseCode = response.code();
                        if (responseCode == 200) {
                            // The beacon table is emptied before parsing, so a JSON error partway
                            // through leaves only the beacons inserted before it.
                            BeaconDao.deleteAllBeacons(); // 비콘 목록 초기화
                            JSONArray jsonArray = new JSONArray(response.body().string());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // JSONObject에서 필요한 데이터 추출
                                String dongCode = jsonObject.isNull("dong_code") ? "" : jsonObject.getString("dong_code");
                                String lobbyId = jsonObject.isNull("lobby_id") ? "" : jsonObject.getString("lobby_id");
                                String lobbyIpaddr = jsonObject.isNull("lobby_ipaddr") ? "" : jsonObject.getString("lobby_ipaddr");
                                String lobbyName = jsonObject.isNull("lobby_name") ? "" : jsonObject.getString("lobby_name");
                                // A missing or null id is stored as 0.
                                int id = jsonObject.isNull("id") ? 0 : jsonObject.getInt("id");

                                // doorList에 DetailRecord 객체 추가
                                DetailRecord record = new DetailRecord();
                                // Maps dong code to major, lobby id to minor, lobby IP address to
                                // location, lobby name to name and id to type.
                                record.major = dongCode;
                                record.minor = lobbyId;
                                record.location = lobbyIpaddr;
                                record.name = lobbyName;
                                record.type = id;
                                doorList.add(record);

                                // 로그 출력
                                Log.w(logTag, "onePassDoor : " + lobbyId + " / " + lobbyName + " / " + lobbyIpaddr + "/" + dongCode);

                                // Falls back to a fixed default when no login has stored a site
                                // code.
                                String loginValleyCode = PrefsStore.getString("login_valley_code", "00000000");
                                // dong_code is read again as an int and zero-padded to at least
                                // four digits, so 12 becomes "0012" and 12345 stays "12345". A
                                // non-numeric value throws JSONException, which ends up as code 3.
                                String dongCodeStr = String.format("%04d", new Object[]{jsonObject.isNull("dong_code") ? 0 : jsonObject.getInt("dong_code")});
                                String lobbyIdStr = String.format("%04d", new Object[]{jsonObject.isNull("lobby_id") ? 0 : jsonObject.getInt("lobby_id")});

                                // BeaconDao를 사용하여 비콘 조회 및 삽입
                                if (BeaconDao.findBeaconByUuid(Beacon.buildUuid(loginValleyCode, dongCodeStr, lobbyIdStr, "10")) == null) {
                                    BeaconDao.insertBeacon(new Beacon(
                                            Beacon.buildUuid(loginValleyCode, dongCodeStr, lobbyIdStr, "10"),
                                            1,
                                            1,
                                            0,
                                            jsonObject.isNull("lobby_name") ? "" : jsonObject.getString("lobby_name"),
                                            jsonObject.isNull("lobby_ipaddr") ? "" : jsonObject.getString("lobby_ipaddr"),
                                            jsonObject.isNull("id") ? 0 : jsonObject.getInt("id")
                                    ));
                                }
                            }
                            // Reported once, after every entry has been added to doorList and the
                            // table.
                            if (resultCallback != null) {
                                resultCallback.onResult(0, "출입 가능한 문을 조회 하였습니다."); // 출입 가능한 문을 조회 하였습니다.
                            }
                        } else {
                            // A non-200 reply is read as JSON for err.msg; a body that is not JSON
                            // goes to the code 3 path.
                            JSONObject json = new JSONObject(response.body().string());
                            String msg = "";
                            if (json.has("err")) {
                                JSONObject subJson = json.getJSONObject("err");
                                if (subJson.has("msg")) {
                                    msg = subJson.getString("msg");
                                }
                            }
                            Log.e(logTag, "GetDoorList MSG : " + msg);
                            if (resultCallback != null) {
                                resultCallback.onResult(2, msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(HttpApi.this.logTag, "HttpApi.GetDoorList - onResponse() : JSONException");
                        // 도어리스트 조회 실패 → 실패 처리
                        if (resultCallback != null) {
                            resultCallback.onResult(3, "출입문 정보 조회 중 오류가 발생하였습니다."); // 출입문 정보 조회 중 오류가 발생하였습니다.
                        }
                    }
                }
            };
            // Only the request is sent here; the table is rebuilt later, when the reply arrives.
            ApiRequests.fetchValley(url, requestHeaders, callback);
        } catch (IOException e) {
            // Catches an IOException thrown while sending. resultCallback is called without a null
            // check here.
            e.printStackTrace();
            Log.e(HttpApi.this.logTag, "HttpApi.GetDoorList - onResponse() : IOException");
            // 도어리스트 조회 실패 → 실패 처리
            resultCallback.onResult(3, "출입문 정보 조회 중 오류가 발생하였습니다."); // 출입문 정보 조회 중 오류가 발생하였습니다.
        }
    }

    //로그인성공한 사용자의 밸리서버로부터 주차정보를 가져온다.
    public final void getParkInfo(ArrayList<ShortRecord> parkList, ResultCallback resultCallback) {

        try {
            // Uses the static site URL and token, so it needs a completed login like getDoorList.
            String anonymous = valleyUrl + "//v2/api/onepass/parkinfo";
            String[] requestHeaders = new String[] {"access-token", HttpApi.accessToken};

            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(logTag, "HttpApi.GetParkInfo - onFailure()");
                    if (resultCallback != null) {
                        resultCallback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        int responseCode = response.code();
                        if (responseCode == 200) {
                            // Entries are appended and parkList is never cleared here, so a list
                            // reused across calls keeps the older entries.
                            JSONArray jsonArray = new JSONArray(response.body().string());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // JSONObject에서 필요한 데이터 추출
                                String cardNum = jsonObject.isNull("card_num") ? "" : jsonObject.getString("card_num");
                                String cardUid = jsonObject.isNull("card_uid") ? "" : jsonObject.getString("card_uid");
                                String sn = jsonObject.isNull("sn") ? "" : jsonObject.getString("sn");
                                String cardType = jsonObject.isNull("card_type") ? "" : jsonObject.getString("card_type");
                                String time = jsonObject.isNull("time") ? "" : jsonObject.getString("time");
                                String vehicleInfo = jsonObject.isNull("vehicle_info") ? "" : jsonObject.getString("vehicle_info");
                                String locationText = jsonObject.isNull("location_text") ? "" : jsonObject.getString("location_text");

                                // parkList에 ShortRecord 객체 추가
                                ShortRecord record = new ShortRecord();
                                // Only card_num, time and location_text reach the record; the
                                // other fields parsed above are only logged or not used.
                                record.carId = cardNum;
                                record.reportTime = time;
                                record.location = locationText;
                                parkList.add(record);

                                // 로그 출력
                                Log.w(logTag, "GetParkInfo : " + cardNum + " / " + cardUid + " / " + time);
                            }
                            if (resultCallback != null) {
                                resultCallback.onResult(0, "주차정보를 조회 했습니다."); // 주차정보를 조회 했습니다.
                            }
                        } else {
                            JSONObject json = new JSONObject(response.body().string());
                            String msg = "";
                            if (json.has("err")) {
                                JSONObject subJson = json.getJSONObject("err");
                                if (subJson.has("msg")) {
                                    msg = subJson.getString("msg");
                                }
                            }
                            Log.e(logTag, "GetParkInfo MSG : " + msg);
                            if (resultCallback != null) {
                                resultCallback.onResult(2, msg);
                            }
                        }
                        // Reached on both the 200 and the non-200 path, after the body has been
                        // read.
                        response.body().close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, "HttpApi.GetParkInfo - onResponse() : JSONException");
                        // 주차정보 조회 실패 → 실패 처리
                        if (resultCallback != null) {
                            resultCallback.onResult(3, "주차정보 조회 중 오류가 발생하였습니다."); // 주차정보 조회 중 오류가 발생하였습니다.
                        }
                    }
                }
            };
            ApiRequests.fetchValley(anonymous, requestHeaders, callback);
        } catch (IOException e) {
            // Catches an IOException thrown while sending; it reports code 3 without a null check.
            e.printStackTrace();
            Log.e(logTag, "HttpApi.GetParkInfo - onResponse() : IOException");
            // 주차정보 조회 실패 → 실패 처리
            resultCallback.onResult(3, "주차정보 조회 중 오류가 발생하였습니다."); // 주차정보 조회 중 오류가 발생하였습니다.
        } catch (Exception exception) {
            // Any other exception while the request is built also reports code 3.
            exception.printStackTrace();
            resultCallback.onResult(3, "주차정보 조회 중 오류가 발생하였습니다.");
        }
    }

    // ================== saveLoginInfo ==================
    //로그인한 사용자의 계정정보 및 밸리정보를 저장한 뒤 사이트 정보를 요청한다.
    public final void saveLoginInfo(
            String site,
            String siteName,
            String url,
            String dong,
            String ho,
            String nickname,
            String accessToken,
            int expiredMin,
            long loginTime,
            HttpApi.ResultCallback callback
    ) {
        // Persists the login first, so the stored session and the static fields below hold the
        // same values.
        PrefsStore.putString("login_valley_code", site);
        PrefsStore.putString("login_valley_name", siteName);
        PrefsStore.putString("login_valley_url", url);
        PrefsStore.putString("login_valley_dong", dong);
        PrefsStore.putString("login_valley_ho", ho);
        PrefsStore.putString("login_nickname", nickname);
        PrefsStore.putString("login_access_token", accessToken);
        PrefsStore.putInt(expiredMin, "login_expired_min");
        PrefsStore.setLoginStartTime(loginTime);
        // Reset to false before the site info reply; WirelessBellCallback sets it true when it
        // receives code 46.
        PrefsStore.putBoolean("wireless_bell", false);

        // The statics are set before the site request is built, so that request and any later one
        // use the new URL and token.
        HttpApi.valleyCode = site;
        HttpApi.valleyUrl = url;
        HttpApi.valleyName = siteName;
        HttpApi.accessToken = accessToken;
        HttpApi.expiredMin = expiredMin;
        HttpApi.dong = dong;
        HttpApi.ho = ho;
        HttpApi.nickname = nickname;
        HttpApi.loginTime = loginTime;
        // Code 44 tells the caller the data is stored. The site request after it reports only to
        // bellCallback, not to this callback.
        callback.onResult(44, "");

        String[] requestHeaders = new String[] {"access-token", HttpApi.accessToken};
        // Updates wireless_bell and advertising_tx_power_level when code 46 or 47 reaches it;
        // other codes leave the preferences unchanged.
        WirelessBellCallback bellCallback = new WirelessBellCallback();
        try {
            // Site info path under the newly stored site URL; its reply is handled by
            // SiteInfoResponseHandler with bellCallback.
            String siteUrl = valleyUrl + "/v2/api/refs/site";

            SiteInfoResponseHandler responseHandler = new SiteInfoResponseHandler(HttpApi.this, bellCallback);
            ApiRequests.fetchValley(siteUrl, requestHeaders, responseHandler);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(logTag, "HttpApi.GetSiteInfo - onResponse() : IOException");
        }
    }

}
