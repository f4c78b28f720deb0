/*
 * Renders an address lookup result straight into DoorDiagnoseActivity.locationText. The two labels
 * are fixed at construction, and only detailAddr comes from the lookup. The styling flag is read
 * when onResult runs, not when the listener is built.
 */
package kr.co.evnoto.smartonepass;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import app.api.AppUtil;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

/**
 * Writes "left / right (detailAddr)" to the diagnose screen's location text. Only the
 * " (detailAddr)" suffix is styled, coloured by ScanService.geofenceRegistered.
 */
public final class DiagnoseInfoListener implements AppUtil.AddressCallback {
    public final DoorDiagnoseActivity diagnoseActivity;
    public final String leftPart;
    public final String rightPart;

    public DiagnoseInfoListener(DoorDiagnoseActivity diagnoseActivity, String leftPart, String rightPart) {
        this.diagnoseActivity = diagnoseActivity;
        this.leftPart = leftPart;
        this.rightPart = rightPart;
    }

    @Override
    public final void onResult(String shortAddress, String detailAddr) {
        String fullText = leftPart + " / " + rightPart;
        // startIndex marks where the appended suffix begins. Example: left A and right B give A /
        // B, length 5, so the span covers index 5 to the end, including the leading space and both
        // parentheses.
        int startIndex = fullText.length();
        fullText = fullText + " (" + detailAddr + ")";
        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted later at the end of the string take on the
        // styling, while text inserted at startIndex does not.
        SpannableString spannableString = new SpannableString(fullText);
        
        if (ScanService.geofenceRegistered) {
            // Both branches differ only in colour.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#61A7DD")), startIndex, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6b7c92")), startIndex, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        
        diagnoseActivity.locationText.setText(spannableString);
    }
}
