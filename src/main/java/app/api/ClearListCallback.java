/*
 * Empties the shared list on every result, whatever code and message arrive.
 */
package app.api;

import java.util.ArrayList;

/**
 * onResult 가 호출되면 목록을 비우는 콜백.
 */
public final class ClearListCallback implements HttpApi.ResultCallback {
    public final ArrayList list;

    public ClearListCallback(ArrayList list) {
        this.list = list;
    }

    @Override
    public final void onResult(int code, String message) {
        this.list.clear();
    }

}
