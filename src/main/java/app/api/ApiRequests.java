/*
 * Builds requests to the server with OkHttp and queues them, so each method returns at once and
 * the caller's Callback gets the outcome. sendApply and sendDoorApply build paths under
 * v2/api/onepass and hand a JSON body to sendPost, while fetchValley sends GETs. Every call builds
 * its own client with 10 second connect, read and write timeouts, so no client state is shared
 * between calls. The head array must carry a header name at index 0 and its value at index 1. URLs
 * for certain auth endpoints get extra key headers.
 */
package app.api;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 서버로 GET/POST 요청을 보내는 정적 메서드 모음.
 */
public final class ApiRequests {

    /**
     * Posts an empty body, so target "doors" gives siteUrl + "/v2/api/onepass/doors/apply"; a
     * siteUrl ending in a slash would produce a double slash.
     */
    public static void sendApply(String siteUrl, String[] header, String target, Callback callback) throws IOException {
        String path = "v2/api/onepass/" + target + "/apply";
        sendPost(siteUrl + '/' + path, header, "", callback);
    }

    public static void sendDoorApply(String siteUrl, String[] head, int id, String alias,
                                     Callback listener) throws IOException {
        // %d formats the numeric id, so id 12 gives "v2/api/onepass/doors/12/apply".
        String format = String.format("v2/api/onepass/doors/%d/apply", id);
        // alias is quoted as a JSON string, so a quote or backslash in it stays part of the alias.
        sendPost(siteUrl + '/' + format, head,
                "{\"appname\":\"onepass\",\"alias\":" + JSONObject.quote(alias) + "}", listener);
    }

    public static void fetchValley(String url, String[] head, Callback callback) throws IOException {
        // A new client is built for every call, with the same 10 second connect, read and write
        // timeouts.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = 10;
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.connectTimeout(timeout, unit);
        clientBuilder.writeTimeout(timeout, unit);
        clientBuilder.readTimeout(timeout, unit);
        OkHttpClient client = clientBuilder.build();
        Request request;
        // The only difference between the branches is that URLs containing v3/auth/valley also get
        // the X-API-KEY header.
        if (url.contains("v3/auth/valley")) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            // head needs at least two elements, or indexing it throws
            // ArrayIndexOutOfBoundsException.
            requestBuilder.addHeader(head[0], head[1]);
            requestBuilder.addHeader("X-API-KEY", "YOUR_API_KEY");
            request = requestBuilder.build();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            requestBuilder.addHeader(head[0], head[1]);
            request = requestBuilder.build();
        }
        // enqueue runs the call in the background and invokes the callback from an OkHttp thread,
        // so UI work in the callback must be moved to the main thread.
        client.newCall(request).enqueue(callback);
    }

    public static void sendPost(String url, String[] head, String postStr, Callback callback) throws IOException {
        // This JSON content type is sent even when postStr is the empty string that sendApply
        // passes.
        MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = 10;
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.connectTimeout(timeout, unit);
        clientBuilder.writeTimeout(timeout, unit);
        clientBuilder.readTimeout(timeout, unit);
        OkHttpClient client = clientBuilder.build();
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, postStr);
        Request request;
        // The match is by substring, so any URL containing one of these four auth paths takes the
        // else branch and also gets the X-API-KEY and X-UA headers.
        if (!url.contains("/v3/auth/registration")
                && !url.contains("v3/auth/verify")
                && !url.contains("v3/auth/login")
                && !url.contains("v3/auth/logout")) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.addHeader(head[0], head[1]);
            requestBuilder.method("POST", requestBody);
            request = requestBuilder.build();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.addHeader(head[0], head[1]);
            requestBuilder.addHeader("X-API-KEY", "YOUR_API_KEY");
            requestBuilder.addHeader("X-UA", "onepass");
            requestBuilder.method("POST", requestBody);
            request = requestBuilder.build();
        }
        client.newCall(request).enqueue(callback);
    }
}
