/*
 * Hands an HTTP result to DoorListActivity.messageHandler as a Message. The response code becomes
 * Message.what and the body is stored under extra_message, so the handling runs on that handler's
 * thread.
 */
package kr.co.evnoto.smartonepass;

import android.os.Bundle;
import android.os.Message;

import app.api.HttpApi;

public final class DoorListResponseCallback implements HttpApi.ResultCallback {
    public final DoorListActivity activity;

    public DoorListResponseCallback(DoorListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(int responseCode, String responseBody) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_message", responseBody);
        
        Message message = new Message();
        message.setData(bundle);
        message.what = responseCode;
        
        activity.messageHandler.sendMessage(message);
    }
}
