/*
 * Forwards an HTTP result to DoorDiagnoseActivity.updateHandler as a Message. Message.what is the
 * response code and extra_message holds the text, so the activity handles the result on the
 * handler's thread.
 */
package kr.co.evnoto.smartonepass;

import android.os.Bundle;
import android.os.Message;

import app.api.HttpApi;

public final class DiagnoseResponseCallback implements HttpApi.ResultCallback {
    public final DoorDiagnoseActivity activity;

    public DiagnoseResponseCallback(DoorDiagnoseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(int responseCode, String responseMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_message", responseMessage);
        Message message = new Message();
        message.setData(bundle);
        message.what = responseCode;
        activity.updateHandler.sendMessage(message);
    }
}
