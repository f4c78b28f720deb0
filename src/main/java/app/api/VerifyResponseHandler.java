/*
 * Handles the reply to a verification POST. A 200 reply stores the current local time in
 * PrefsStore under reg_date_time and reports 0. Any other status reports 2 with err.msg, a
 * connection failure reports 1, and an error body that will not parse reports 3.
 */
package app.api;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyResponseHandler implements Callback {
    public final HttpApi api;
    public final HttpApi.ResultCallback listener;

    public VerifyResponseHandler(HttpApi httpApi, HttpApi.ResultCallback listener) {
        this.api = httpApi;
        this.listener = listener;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e(this.api.logTag, "HttpApi.PostVerify - onFailure()");
        if (this.listener != null) {
            this.listener.onResult(1, "서버 연결중 오류가 발생하였습니다.");
        }
    }

    /**
     * On 200 the body is only closed, not read. Other replies are parsed for err.msg.
     */
    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpApi.ResultCallback apiCallback;
        apiCallback = this.listener;
        try {
            if (response.code() == 200) {
                response.body().close();
                // The timestamp has minute precision and uses 24-hour HH in the device's default
                // locale and time zone, so it is written only after a 200 reply.
                PrefsStore.putString("reg_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
                if (apiCallback != null) {
                    apiCallback.onResult(0, "등록이 완료되었습니다.");
                    return;
                }
                return;
            }
            // When err or err.msg is missing, the listener gets code 2 with an empty message.
            JSONObject jsonObject = new JSONObject(response.body().string());
            String message = "";
            if (jsonObject.has("err")) {
                JSONObject errObject = jsonObject.getJSONObject("err");
                if (errObject.has("msg")) {
                    message = errObject.getString("msg");
                }
            }
            Log.e(this.api.logTag, "PostVerify MSG : " + message);
            if (apiCallback != null) {
                apiCallback.onResult(2, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(this.api.logTag, "HttpApi.PostVerify - onResponse() : JSONException");
            if (apiCallback != null) {
                apiCallback.onResult(3, "단지 정보 조회 중 오류가 발생하였습니다.");
            }
        }
    }

}
