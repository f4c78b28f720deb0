package app.api;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.connection.RealCall;
import util.LogUtils;

import java.util.concurrent.TimeUnit;

/**
 * 서버로 GET/POST 요청을 보내는 정적 메서드 모음.
 */
public final class ApiRequests {

    /**
     * For example, target "doors" posts an empty body to siteUrl + "/v2/api/onepass/doors/apply".
     */
    public static void sendApply(String siteUrl, String[] header, String target, Callback callback) {
        String path = "v2/api/onepass/" + target + "/apply";
        sendPost(siteUrl + '/' + path, header, "", callback);
    }

    /**
     * For example, id 7 posts to siteUrl + "/v2/api/onepass/doors/7/apply".
     */
    public static void sendDoorApply(String siteUrl, String[] head, int id, String alias,
                                     HttpApi.DoorCallback listener) {
        String format = String.format("v2/api/onepass/doors/%d/apply", id);
        // alias is inserted as is, so a quote or backslash in it would break the JSON body.
        sendPost(siteUrl + '/' + format, head,
                LogUtils.concat("{\"appname\":\"onepass\",\"alias\":\"", alias, "\"}"), listener);
    }

    /**
     * head must hold at least two entries: head[0] is the header name and head[1] its value.
     */
    public static void fetchValley(String url, String[] head, Callback callback) {
        MediaType.Companion.b("application/json; charset=utf-8");
        // A new client is built for every call, with the same 10 second value set on three builder
        // fields.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = 10;
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.r = d1.b_2.b(timeout, unit);
        clientBuilder.t = d1.b_2.b(timeout, unit);
        clientBuilder.s = d1.b_2.b(timeout, unit);
        OkHttpClient client = new OkHttpClient(clientBuilder);
        Request request;
        // Only valley lookups on the v3 path get the extra X-API-KEY header.
        if (url.contains("v3/auth/valley")) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.f(url);
            requestBuilder.method("GET", null);
            requestBuilder.a(head[0], head[1]);
            requestBuilder.a("X-API-KEY", "YOUR_API_KEY");
            request = requestBuilder.b();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.f(url);
            requestBuilder.method("GET", null);
            requestBuilder.a(head[0], head[1]);
            request = requestBuilder.b();
        }
        // enqueue returns at once. The callback runs later on an OkHttp worker thread, not the
        // main thread.
        new RealCall(client, request).enqueue(callback);
    }

    public static void sendPost(String url, String[] head, String postStr, Callback callback) {
        MediaType MEDIA_TYPE_JSON = MediaType.Companion.b("application/json; charset=utf-8");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = 10;
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.r = d1.b_2.b(timeout, unit);
        clientBuilder.t = d1.b_2.b(timeout, unit);
        clientBuilder.s = d1.b_2.b(timeout, unit);
        OkHttpClient client = new OkHttpClient(clientBuilder);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, postStr);
        Request request;
        // The registration check needs a slash before v3, while the other three match without one.
        // Only these auth paths get X-API-KEY and X-UA.
        if (!url.contains("/v3/auth/registration")
                && !url.contains("v3/auth/verify")
                && !url.contains("v3/auth/login")
                && !url.contains("v3/auth/logout")) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.f(url);
            // head must hold at least two entries, or this throws ArrayIndexOutOfBoundsException.
            requestBuilder.a(head[0], head[1]);
            requestBuilder.method("POST", requestBody);
            request = requestBuilder.b();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.f(url);
            requestBuilder.a(head[0], head[1]);
            requestBuilder.a("X-API-KEY", "YOUR_API_KEY");
            requestBuilder.a("X-UA", "onepass");
            requestBuilder.method("POST", requestBody);
            request = requestBuilder.b();
        }
        new RealCall(client, request).enqueue(callback);
    }
}
