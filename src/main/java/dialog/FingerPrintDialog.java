/*
 * Shows a plain alert whose message line doubles as the status line, and listens for a fingerprint
 * only between onResume and onPause. Each resume builds a new CancellationSignal and starts a
 * fresh authenticate call, and each pause cancels it, so leaving the screen and coming back
 * restarts listening. A match dismisses the dialog before calling the listener. Failures and
 * errors only rewrite the message through showMessage.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Asks for a fingerprint through FingerprintManager while shown, and tells the listener when one
 * matches.
 */
public class FingerPrintDialog extends DialogFragment {

    public interface Listener {
        void onFingerprintAuthenticated();
    }

    public Listener listener;
    public CancellationSignal cancellationSignal;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("지문 인증")
                .setMessage("등록된 지문을 인식해 주세요.")
                .setNegativeButton("취소", null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        FingerprintManager fingerprintManager = (FingerprintManager) getActivity()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a sensor or an enrolled print, the dialog stays open with this notice and
        // nothing listens, so cancellationSignal stays null.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            showMessage("사용할 수 있는 지문이 없습니다.");
            return;
        }

        cancellationSignal = new CancellationSignal();
        // A null crypto object means the result carries no unlocked key; only the match itself is
        // reported.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismiss();
                if (listener != null) {
                    listener.onFingerprintAuthenticated();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                showMessage("지문이 일치하지 않습니다. 다시 시도해 주세요.");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                showMessage(errString);
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops whenever the dialog is no longer in front.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Does nothing when getDialog returns null, for example before the dialog is built or after it
     * is torn down.
     */
    public void showMessage(CharSequence message) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
