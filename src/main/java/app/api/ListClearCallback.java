package app.api;

import beacon.db.DetailRecord;

import java.util.ArrayList;

/**
 * 리스트 초기화를 위한 콜백 클래스
 *
 * 결과와 관계없이 주어진 리스트를 비운다
 */
public final class ListClearCallback implements HttpApi.ResultCallback {
    private final ArrayList<DetailRecord> items;

    /**
     * Holds the caller's own list, so clearing it empties the list a request filled.
     */
    public ListClearCallback(ArrayList<DetailRecord> items) {
        this.items = items;
    }

    @Override
    public void onResult(int code, String message) {
        items.clear();
    }
}
