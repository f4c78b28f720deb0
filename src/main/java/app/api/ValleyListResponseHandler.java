/*
 * Parses a JSON array of site records into LongRecord objects and appends them to the list the
 * caller passed in, then reports 0 to the optional listener. The status code is never checked, so
 * any reply body is parsed as an array. A connection failure reports 1, and a body that fails to
 * parse reports 3.
 */
package app.api;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import beacon.db.LongRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValleyListResponseHandler implements Callback {
    public final HttpApi api;
    public final HttpApi.ResultCallback listener;
    public final ArrayList valleys;

    public ValleyListResponseHandler(HttpApi api, HttpApi.ResultCallback listener, ArrayList valleys) {
        this.api = api;
        this.listener = listener;
        this.valleys = valleys;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e(this.api.logTag, "HttpApi.GetVelley - onFailure()");
        HttpApi.ResultCallback apiCallback = this.listener;
        if (apiCallback != null) {
            apiCallback.onResult(1, "서버와 연결중 오류가 발생하였습니다.");
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpApi.ResultCallback apiCallback = this.listener;
        Log.w(this.api.logTag, "HttpApi.GetVelley - onResponse()");
        try {
            String bodyStr = response.body().string();
            // An error reply whose body is a JSON object, not an array, fails here and leads to
            // code 3.
            JSONArray jsonArray = new JSONArray(bodyStr);
            // Records are appended to whatever the list already holds, so repeated calls
            // accumulate entries unless the caller empties the list first.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // that field as "".
                String address = obj.isNull("address") ? "" : obj.getString("address");
                String code = obj.isNull("code") ? "" : obj.getString("code");
                String location = obj.isNull("location") ? "" : obj.getString("location");
                String name = obj.isNull("name") ? "" : obj.getString("name");
                String url = obj.isNull("url") ? "" : obj.getString("url");
                String vendor = obj.isNull("vendor") ? "" : obj.getString("vendor");
                LongRecord registered = new LongRecord();
                registered.address = address;
                registered.code = code;
                registered.location = location;
                registered.name = name;
                registered.url = url;
                registered.vendor = vendor;
                this.valleys.add(registered);
                Log.w(this.api.logTag, "Valley : " + name + " / " + location + " / " + address);
            }
            if (apiCallback != null) {
                apiCallback.onResult(0, "단지 정보를 조회 하였습니다.");
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            Log.e(this.api.logTag, "HttpApi.GetVelley - JSONException()");
            if (apiCallback != null) {
                apiCallback.onResult(3, "단지 정보 조회 중 오류가 발생하였습니다.");
            }
        }
    }

}
