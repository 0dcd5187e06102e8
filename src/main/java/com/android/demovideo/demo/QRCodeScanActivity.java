/*
 * Scans a QR code through the camera preview and returns the decrypted payload to the caller as an
 * activity result. Each onResume starts a background camera thread. When the preview surface is
 * created, openCameraTask opens the camera on that thread, hands the framing rectangle to the
 * scanner mask on the UI thread, may start a repeating autofocus loop, and posts decodeTask.
 * decodeTask requests one preview frame and tries to decode it, reposting itself after a failed or
 * rejected decode, so frames are examined one after another. A payload that passes isValidResult
 * goes back through handleResult; onPause posts closeCameraTask, which releases the camera and
 * stops the thread.
 */
package com.android.demovideo.demo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.widget.ScannerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    private Vibrator vibrator;
    /**
     * Recreated in every onResume and quit by closeCameraTask. Camera opening, autofocus, decode
     * retries and shutdown are all posted here, so they run in posting order off the UI thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private SurfaceHolder surfaceHolder;
    protected ScannerView scannerView;
    /**
     * Shared by the open, decode and close tasks; it supplies the framing rectangle and turns
     * preview bytes into a luminance source.
     */
    private final CameraManager cameraManager = new CameraManager();

    /**
     * Posted by surfaceCreated. Any exception while opening or querying the camera is logged and
     * the activity finishes, so the caller gets the RESULT_CANCELED set in onCreate.
     */
    private final Runnable openCameraTask = new Runnable() {
        @Override
        public void run() {
            try {
                Camera camera = cameraManager.open(surfaceHolder, true);
                final Rect framingRect = cameraManager.getFramingRect();
                // scannerView is a UI view, so the framing rectangle is applied on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scannerView.setFraming(framingRect);
                    }
                });
                Camera.Parameters parameters = camera.getParameters();
                String focusMode = parameters.getFocusMode();
                // autoFocus applies to the auto and macro focus modes, so any other reported mode
                // skips the refocus loop.
                final boolean useAutoFocus =
                        Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
                if (useAutoFocus) {
                    // The autofocus loop and the decode attempts share one handler, so focus
                    // requests and frame requests interleave on the camera thread.
                    handler.post(new AutoFocusRunnable(camera));
                }
                // Starts the first decode attempt; every later attempt is posted by decode itself.
                handler.post(decodeTask);
            } catch (Exception e) {
                DemoVideoHelper.logWarn("problem opening camera", e.toString());
                finish();
            }
        }
    };

    /**
     * Posted by onPause behind any work already queued on the camera thread. Removing all
     * callbacks drops pending decode and delayed autofocus reposts before the looper quits; the
     * next onResume builds a new thread and handler.
     */
    private final Runnable closeCameraTask = new Runnable() {
        @Override
        public void run() {
            cameraManager.close();
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }
    };

    private final Runnable decodeTask = new Runnable() {
        // The reader and hint map live as long as this task and are reused for every frame.
        private final QRCodeReader reader = new QRCodeReader();
        private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        @Override
        public void run() {
            // Only decode posts the next frame request, so scanning stops once a valid result is
            // handed to the UI thread.
            cameraManager.requestPreviewFrame(new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    decode(data);
                }
            });
        }

        // Binarizes the frame with HybridBinarizer and runs the QR reader. Any exception inside
        // the try, including ZXing's not-found error when no code is in view, reposts decodeTask,
        // so scanning simply moves on to the next frame.
        private void decode(byte[] data) {
            LuminanceSource source = cameraManager.buildLuminanceSource(data);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, null);
                final Result result = reader.decode(bitmap, hints);
                DemoVideoHelper.logInfo("QRCodeScanActivity", "scanResult = " + result.getText());
                // A readable code with the wrong content shows a mismatch toast and keeps scanning
                // instead of closing the screen.
                boolean valid = isValidResult(result.getText());
                if (valid) {
                    // handleResult vibrates, sets the result and finishes, so it runs on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResult(result);
                        }
                    });
                } else {
                    showToast(QRCodeScanActivity.this.getString(R.string.toast_qr_code_scan_mismatch));
                    handler.post(decodeTask);
                }
            } catch (Exception ignored) {
                handler.post(decodeTask);
            } finally {
                // Resetting clears the reader's internal state so every frame is decoded from
                // scratch.
                reader.reset();
            }
        }
    };

    /**
     * Keeps the lens refocusing: each autofocus completion, successful or not, reposts this
     * runnable 2500 ms later on the camera thread until closeCameraTask clears the handler.
     */
    private final class AutoFocusRunnable implements Runnable {
        private final Camera camera;

        public AutoFocusRunnable(Camera camera) {
            this.camera = camera;
        }

        @Override
        public void run() {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    handler.postDelayed(AutoFocusRunnable.this, 2500);
                }
            });
        }
    }

    /**
     * Decrypts the scanned text through presenter and returns it under the phoneDetailJson extra
     * with RESULT_OK; SubmitActivity.onActivityResult reads that extra to fill its form.
     */
    public void handleResult(Result result) {
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===handleResult===");
        vibrate();
        Intent intent = new Intent();
        String phoneDetailJson = presenter.decryptString(result.getText());
        intent.putExtra("phoneDetailJson", phoneDetailJson);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Accepts the payload only when its decrypted JSON has useage "0", "1" or "2" and non-empty
     * province, city, zone, store, username and phone. For example, useage "3" is rejected even
     * when every other field is filled.
     */
    public boolean isValidResult(String scanResult) {
        String phoneDetailJson = presenter.decryptString(scanResult);
        DemoVideoHelper.logInfo("QRCodeScanActivity", phoneDetailJson);
        String province = JsonUtil.getStringFromString(phoneDetailJson, "province");
        String city = JsonUtil.getStringFromString(phoneDetailJson, "city");
        String zone = JsonUtil.getStringFromString(phoneDetailJson, "zone");
        String shopName = JsonUtil.getStringFromString(phoneDetailJson, "store");
        String contact = JsonUtil.getStringFromString(phoneDetailJson, "username");
        String phone = JsonUtil.getStringFromString(phoneDetailJson, "phone");
        String useage = JsonUtil.getStringFromString(phoneDetailJson, "useage");
        return ("1".equals(useage) || "2".equals(useage) || "0".equals(useage)) && !"".equals(province) && !"".equals(city) && !"".equals(zone) && !"".equals(shopName) && !"".equals(contact) && !"".equals(phone);
    }

    public void vibrate() {
        vibrator.vibrate(50);
    }

    /**
     * Back returns RESULT_OK without a phoneDetailJson extra; SubmitActivity checks that extra for
     * null, so the form stays unchanged.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===onCreate===");
        setContentView(R.layout.activity_qr_code_scan);
        // The close button ends the scan the same way as back.
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        scannerView = (ScannerView) findViewById(R.id.scan_activity_mask);
        Intent intent = new Intent();
        // RESULT_CANCELED stays as the result unless back, close or a valid scan replaces it, as
        // when the camera fails to open.
        setResult(RESULT_CANCELED, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===onDestroy===");
        if (scannerView != null) {
            scannerView.stopAnimation();
        }
    }

    /**
     * Removing the surface callback stops a later surfaceCreated from posting openCameraTask to a
     * thread that closeCameraTask is about to quit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===onPause===");
        handler.post(closeCameraTask);
        surfaceHolder.removeCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===onResume===");
        // A new thread is needed on each resume because closeCameraTask quits the previous looper,
        // and a Java thread cannot be started twice.
        handlerThread = new HandlerThread("cameraThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.scan_activity_preview);
        surfaceHolder = surfaceView.getHolder();
        // the camera is opened once the preview surface has been created
        surfaceHolder.addCallback(this);
        // Older platform versions require the push-buffer type for a camera preview surface; newer
        // versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DemoVideoHelper.logInfo("QRCodeScanActivity", "===onStop===");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Called on the UI thread; the camera is opened on the camera thread.
        handler.post(openCameraTask);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // do nothing
    }
}
