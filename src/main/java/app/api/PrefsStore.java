/*
 * Static wrapper over one SharedPreferences instance, which callers must assign to preferences
 * first. Until then reads return the given default and writes do nothing. String values under a
 * fixed set of keys are encrypted on write and decrypted on read with an RSA key pair held under
 * the "App Keystore" alias in the Android key store, and they are stored as Base64 text. Every
 * write commits synchronously.
 */
package app.api;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public final class PrefsStore {
    public static SharedPreferences preferences;

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (preferences == null) {
            return defaultValue;
        } else {
            return preferences.getBoolean(key, defaultValue);
        }
    }

    /**
     * The default value comes before the key here and in putInt, unlike the boolean and string
     * methods.
     */
    public static int getInt(int defaultValue, String key) {
        if (preferences == null) {
            return defaultValue;
        } else {
            return preferences.getInt(key, defaultValue);
        }
    }

    public static String getString(String key, String defaultValue) {
        if (preferences == null) {
            return defaultValue;
        } else {
            // The check runs on the stored value, so an absent or empty entry takes the plain path
            // and yields defaultValue.
            if (isEncryptedKey(key, preferences.getString(key, ""))) {
                final String enc = preferences.getString(key, defaultValue);
                String ret = "";
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    // Decrypts with the private key: the Base64 text is decoded, passed through
                    // RSA/ECB/PKCS1Padding, read one byte at a time into a list, copied into an
                    // array and read as UTF-8.
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("App Keystore", null);
                    Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                    CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(enc, Base64.DEFAULT)), output);
                    ArrayList<Byte> values = new ArrayList<>();
                    int nextByte;
                    while ((nextByte = cipherInputStream.read()) != -1) {
                        values.add((byte) nextByte);
                    }
                    byte[] bytes = new byte[values.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = values.get(i).byteValue();
                    }
                    String finalText = new String(bytes, 0, bytes.length, "UTF-8");
                    ret = finalText;
                } catch (Exception e) {
                    // On any failure, such as a missing alias or a value that was stored without
                    // encryption, the error is logged and "" is returned rather than defaultValue.
                    Log.e("KeyStoreClass", Log.getStackTraceString(e));
                }
                Log.e("KeyStoreClass", "decryptString length = " + ret.length());

                return ret;
            } else {
                return preferences.getString(key, defaultValue);
            }
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (preferences == null) {
            return;
        } else {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            // commit writes to storage before it returns. Its boolean result is not checked.
            editor.commit();
        }
    }

    public static void putInt(int value, String key) {
        if (preferences == null) {
            return;
        } else {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void setLoginStartTime(long value) {
        if (preferences == null) {
            return;
        } else {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("login_start_time", value);
            editor.commit();
        }
    }

    public static void putString(String key, String value) {
        if (preferences == null) {
            return;
        } else {

            String putString = value;
            // Only listed keys with non-empty values are encrypted. An empty value is stored as
            // plain "".
            if (isEncryptedKey(key, value)) {

                // The value is reset to "" first, so if the key store or cipher fails, the key is
                // saved as "" rather than as plain text.
                putString = "";
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("App Keystore", null);
                    // Encryption uses the public key from the alias's certificate, so only the key
                    // store's private key can read the value back. PKCS#1 padding limits one block
                    // to the key's byte length minus 11 bytes.
                    RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
                    if (!value.isEmpty()) {
                        Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                        input.init(Cipher.ENCRYPT_MODE, publicKey);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                        cipherOutputStream.write(value.getBytes("UTF-8"));
                        // Closing the cipher stream finishes the cipher and flushes the ciphertext
                        // into outputStream. Reading the buffer before this would give incomplete
                        // output.
                        cipherOutputStream.close();
                        byte[] vals = outputStream.toByteArray();
                        putString = Base64.encodeToString(vals, Base64.DEFAULT);
                    }
                } catch (Exception e) {
                    Log.e("KeyStoreClass", Log.getStackTraceString(e));
                }

                Log.d("KeyStoreClass", "encryptString = " + putString);
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, putString);
            editor.commit();
        }
    }

    /**
     * Writes every default through the same put methods. Among the encrypted keys only
     * login_valley_code gets a non-empty value, so it alone goes through encryption, while the
     * other encrypted keys are stored as plain "". The outer null check only stops early, because
     * each put method checks preferences as well.
     */
    public static void resetDefaults() {
        if (preferences == null) {
            return;
        } else {

            PrefsStore.putInt(-1, "password");
            PrefsStore.putInt(1000, "restart_scan_slow_time");
            PrefsStore.putInt(2000, "restart_scan_fast_time");
            PrefsStore.putInt(3000, "scanning_time");
            PrefsStore.putInt(3000, "expire_time");
            PrefsStore.putInt(3000, "not_scan_time");
            PrefsStore.putInt(-90, "rssi_near");
            PrefsStore.putBoolean("pass_lock", false);
            PrefsStore.putBoolean("touch_id", false);
            PrefsStore.putBoolean("alarm", true);
            PrefsStore.putBoolean("door_verify", false);
            PrefsStore.putBoolean("shwo_smart_guide", true);
            PrefsStore.putInt(121000, "retry_open_door_time");
            PrefsStore.putBoolean("accept_policies", false);
            PrefsStore.putInt(-85, "rssi_setting");
            PrefsStore.putString("login_valley_code", "00000000");
            PrefsStore.putString("login_valley_name", "");
            PrefsStore.putString("login_valley_url", "");
            PrefsStore.putString("login_valley_dong", ""); // 암호화
            PrefsStore.putString("login_valley_ho", ""); // 암호화
            PrefsStore.putString("login_nickname", "");
            PrefsStore.putString("login_access_token", ""); // 암호화
            PrefsStore.putInt(0, "login_expired_min");
            // login_start_time is stored as a long, so it is written through its own setter
            // instead of putInt.
            PrefsStore.setLoginStartTime(0L);

            PrefsStore.putInt(2000, "advertising_time");
            PrefsStore.putInt(2, "advertising_mode");
            PrefsStore.putInt(0, "advertising_tx_power_level");


            PrefsStore.putBoolean("encryption_mode", true); // 암복호화 모드
            PrefsStore.putBoolean("popup_battery_optimization", false); // 배터리 최적화 해제 반복팝업 설정

            // 테스트 디바이스 고유번호
            PrefsStore.putString("test_udid", "6e06edb170d0e5e8");
            PrefsStore.putBoolean("auto_open_door_time_setting", false); // 자동개방시 시간설정

            // 무선벨
            PrefsStore.putBoolean("wireless_bell", false);

            // 시간설정
            PrefsStore.putString("time_setting", "");
        }
    }

    // 암호화할 키값
    public static boolean isEncryptedKey(String key, String value) {

        // An empty value never counts as encrypted, which lets getString and putString treat blank
        // entries as plain text.
        if (value.isEmpty()) {
            return false;
        }

        // 동, 호, 액세스토큰, 아파트코드, 위도, 경도, URL
        return key == "login_valley_dong" || key == "login_valley_ho" || key == "login_access_token"
                || key == "login_valley_code" || key == "login_valley_lat" || key == "login_valley_lng"
                || key == "login_valley_url";
    }
}
