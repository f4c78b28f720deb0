package app.api;

/**
 * 무선벨 사용 여부 결과에 따라 설정값을 갱신하는 콜백 클래스
 */
public final class WirelessBellCallback implements HttpApi.ResultCallback {

    /**
     * Codes other than 46 and 47 leave both preferences unchanged. putInt takes the value before
     * the key.
     */
    @Override
    public void onResult(int code, String message) {
        if (code == 46) {  // 무선벨 활성 상태
            PrefsStore.putBoolean("wireless_bell", true);
            PrefsStore.putInt(3, "advertising_tx_power_level");
        } else if (code == 47) {  // 무선벨 비활성 상태
            PrefsStore.putBoolean("wireless_bell", false);
            PrefsStore.putInt(0, "advertising_tx_power_level");
        }
    }
}
