/*
 * Turns the reply to a registration POST into a numeric result for an optional
 * HttpApi.ResultCallback: 0 carries the transaction, 1 is a connection failure, 2 is a rejection
 * or an incomplete reply, and 3 is a body that will not parse. When the listener is null, outcomes
 * are only logged or dropped.
 */
package app.api;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponseHandler implements Callback {
    public final HttpApi api;
    public final HttpApi.ResultCallback listener;

    public RegistrationResponseHandler(HttpApi api, HttpApi.ResultCallback listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e(this.api.logTag, "HttpApi.PostRegistration - onFailure()");
        HttpApi.ResultCallback apiCallback = this.listener;
        if (apiCallback != null) {
            apiCallback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpApi.ResultCallback apiCallback = this.listener;
        HttpApi api = this.api;
        try {
            if (response.code() == 200) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // Both keys must be present, but only transaction is passed on; the value of
                // expired-min is never read.
                if (jsonObject.has("transaction") && jsonObject.has("expired-min")) {
                    if (apiCallback != null) {
                        apiCallback.onResult(0, jsonObject.getString("transaction"));
                    }
                    return;
                } else {
                    if (apiCallback != null) {
                        apiCallback.onResult(2, "등록요청 중 오류가 발생하였습니다.");
                    }
                    return;
                }
            } else {
                // Error replies must also be JSON objects; when err or err.msg is missing, the
                // listener gets code 2 with an empty message.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String message = "";
                if (jsonObject.has("err")) {
                    JSONObject errObject = jsonObject.getJSONObject("err");
                    if (errObject.has("msg")) {
                        message = errObject.getString("msg");
                    }
                }
                Log.e(api.logTag, "PostRegistration MSG : " + message);
                if (apiCallback != null) {
                    apiCallback.onResult(2, message);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(api.logTag, "HttpApi.PostRegistration - onResponse() : JSONException");
            if (apiCallback != null) {
                apiCallback.onResult(3, "단지 정보 조회 중 오류가 발생하였습니다.");
                return;
            }
            return;
        }
    }

}
