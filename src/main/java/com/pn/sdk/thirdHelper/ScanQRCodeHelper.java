/*
 * Runs a QR scan and passes the decoded text to a one-shot listener. openScanQRCode stores the
 * listener in a static field and starts ScanActivity. ScanActivity launches the zxing scanner when
 * it is first created. In onActivityResult it finishes itself, passes on the content and clears
 * the field. Only one scan can be pending at a time: a second call before the first one returns
 * replaces the listener.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pn.sdk.AlraLor;
import com.pn.sdk.utils.PnLog;

/**
 * 扫描二维码。
 * The zxing scanner (CaptureActivity, which asks for CAMERA itself) is started from the SDK's own
 * ScanActivity, so the result comes back there whatever activity the caller uses.
 */
public class ScanQRCodeHelper {

    private static final String TAG = "AlraLor ScanQRCodeHelper";
    private static AlraLor.PnScanQRListener scanQRListener;

    /**
     * The listener gets the decoded text, or null when the scan is cancelled.
     */
    public static void openScanQRCode(Activity activity, AlraLor.PnScanQRListener listener) {
        PnLog.d(TAG, "openScanQRCode");
        scanQRListener = listener;
        activity.startActivity(new Intent(activity, ScanActivity.class));
    }

    /**
     * Invisible activity that starts the scan and hands its result to the listener.
     */
    public static class ScanActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The scan is not started again when the activity is recreated, such as after a
            // configuration change, so a second scanner never opens over the first.
            if (savedInstanceState == null) {
                new IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).initiateScan();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A result that does not belong to the scanner, or a cancelled scan, leaves content
            // null.
            String content = result == null ? null : result.getContents();
            PnLog.d(TAG, "扫码结果：" + content);
            finish();
            // null after the process was restarted while the scanner was open
            if (scanQRListener != null) {
                scanQRListener.onScanComplete(content);
                // The field is cleared after the call, so a listener is never called a second
                // time.
                scanQRListener = null;
            }
        }
    }
}
