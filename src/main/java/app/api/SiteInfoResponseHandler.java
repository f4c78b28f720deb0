/*
 * Handles the site-info reply. On 200 it stores site_lat and site_lng in PrefsStore when both are
 * present. It then reads site_special_func, a JSON text nested inside a string field, and reports
 * 46 when wireless_bell is true, or 47 when it is false or absent. Other status codes report 2
 * with err.msg, and connection failures report 1.
 */
package app.api;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getSiteInfo 응답 콜백. 성공 시 site_lat/site_lng 를 PrefsStore 에 저장한다.
 */
public final class SiteInfoResponseHandler implements Callback {
    public final HttpApi api;
    public final HttpApi.ResultCallback callback;

    public SiteInfoResponseHandler(HttpApi api, HttpApi.ResultCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e(this.api.logTag, "HttpApi.getSiteInfo - onFailure()");
        if (this.callback != null) {
            this.callback.onResult(1, "서버 연결중 오류가 발생하였습니다.");
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        HttpApi.ResultCallback apiCallback = this.callback;
        ResponseBody responseBody = response.body();
        try {
            if (code == 200) {
                String lat;
                String lng;
                JSONObject jsonObject = new JSONObject(responseBody.string());
                // The coordinates are stored together or not at all; if only one key is present,
                // neither preference changes.
                if (jsonObject.has("site_lat") && jsonObject.has("site_lng")) {
                    lat = jsonObject.getString("site_lat");
                    lng = jsonObject.getString("site_lng");
                    PrefsStore.putString("login_valley_lat", lat);
                    PrefsStore.putString("login_valley_lng", lng);
                }
                // When site_special_func is absent or empty, a 200 reply ends without any call to
                // the listener.
                if (jsonObject.has("site_special_func")) {
                    String specialFunc = jsonObject.getString("site_special_func");
                    if (!TextUtils.isEmpty(specialFunc)) {
                        // site_special_func 처리 중 오류는 기록만 하고 본문은 닫는다.
                        try {
                            // The field holds a JSON text inside a string, so a value of
                            // "{\"wireless_bell\":true}" reports 46 and "{}" reports 47.
                            JSONObject specialObject = new JSONObject(specialFunc);
                            if (specialObject.has("wireless_bell")) {
                                boolean wirelessBell = specialObject.getBoolean("wireless_bell");
                                if (!wirelessBell) {
                                    if (apiCallback != null) {
                                        apiCallback.onResult(47, "무선 비상벨 미지원 단지입니다.");
                                    }
                                } else if (apiCallback != null) {
                                    apiCallback.onResult(46, "무선 비상벨 지원 단지입니다.");
                                }
                            } else if (apiCallback != null) {
                                apiCallback.onResult(47, "무선 비상벨 미지원 단지입니다.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                JSONObject jsonObject = new JSONObject(responseBody.string());
                String message = "";
                if (jsonObject.has("err")) {
                    JSONObject errObject = jsonObject.getJSONObject("err");
                    if (errObject.has("msg")) {
                        message = errObject.getString("msg");
                    }
                }
                Log.e(this.api.logTag, "GetSiteInfo MSG : " + message);
                if (apiCallback != null) {
                    apiCallback.onResult(2, message);
                }
            }
            // Closes the body after either branch has read it.
            responseBody.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
