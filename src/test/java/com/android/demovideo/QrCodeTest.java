/*
 * Checks the QR code in both directions. The details dialog draws a code that ZXing reads back and
 * the request manager decrypts into the record, and the scanner accepts camera frames built here
 * from encrypted details. openScanner must run before show or frameOf, since it stores the scanner
 * and the camera the scanner opened; it reaches that camera through private fields by reflection.
 * details builds the JSON the scanner's rule inspects, varying only useage and store.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.demovideo.demo.DetailActivity;
import com.android.demovideo.demo.QRCodeScanActivity;
import com.android.demovideo.demo.SubmitActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The QR code of the phone details, and the QR scanner. */
public class QrCodeTest extends AppTestBase {

    private static String details(String useage, String store) throws Exception {
        return new JSONObject().put("province", "广东省").put("city", "深圳市").put("zone", "南山区").put("store", store)
                .put("username", "李四").put("phone", "13900139000").put("useage", useage).toString();
    }

    @Test
    public void detailsQrCodeHoldsTheEncryptedDetails() throws Exception {
        DemoVideoApplication.putPref("firstTimeToFAQ", true);
        JsonObject record = phone("860000000000007", "province", "广东省", "city", "深圳市", "zone", "南山区", "store", "南山店",
                "username", "李四", "phone", "13900139000", "clientStatus", "1", "useage", "2", "status", "0");
        Intent intent = new Intent().putExtra("phoneDetailJson", record.toString());
        DetailActivity detail = launch(DetailActivity.class, intent);
        click(detail, R.id.button_qr_code);
        // The bitmap is read back pixel by pixel and decoded, so the test covers the drawn code
        // rather than the string the screen encoded.
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.image_qr_code);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text is encrypted, and decryptString must give back the record JSON.
        JSONObject shown = new JSONObject(app.getRequestManager().decryptString(text));
        assertEquals("南山店", shown.getString("store"));
        assertEquals("2", shown.getString("useage"));
    }

    private QRCodeScanActivity scanner;
    private Camera camera;

    private void openScanner() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered so the scanner finds one to open.
        ShadowCamera.addCameraInfo(0, info);
        scanner = launch(QRCodeScanActivity.class, new Intent());
        SurfaceView preview = scanner.findViewById(R.id.scan_activity_preview);
        // Each surface callback is called by hand, so the scanner reacts as if its preview surface
        // had been created.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Field managerField = QRCodeScanActivity.class.getDeclaredField("cameraManager");
        managerField.setAccessible(true);
        Object manager = managerField.get(scanner);
        Field cameraField = manager.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        // The camera is polled for because the manager sets it some time after surfaceCreated.
        waitUntil(() -> cameraField.get(manager) != null);
        camera = (Camera) cameraField.get(manager);
        Field callback = ShadowCamera.class.getDeclaredField("previewCallback");
        callback.setAccessible(true);
        // A preview callback being set means the scanner is ready for frames.
        waitUntil(() -> callback.get(shadowOf(camera)) != null);
    }

    /** A landscape NV21 preview frame that shows the code upright in the portrait scan frame. */
    private byte[] frameOf(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a luma plane of width by height bytes, followed by half as many chroma bytes.
        // Filling everything with 0xFF makes the background white, and only dark code cells set
        // luma to 0.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // The code is rotated into the luma plane: cell (col, row) goes to x = top + row and y =
        // height - 1 - (left + col), so rows run along the frame's width and columns run up from
        // the bottom. For a 640x480 preview, left = (480 - 200) / 2 = 140 and top = (640 - 200) /
        // 2 = 220, so cell (0, 0) lands at x = 220, y = 339.
        int left = (height - code.getWidth()) / 2;
        int top = (width - code.getHeight()) / 2;
        for (int row = 0; row < code.getHeight(); row++) {
            for (int col = 0; col < code.getWidth(); col++) {
                if (code.get(col, row)) {
                    int x = top + row;
                    int y = height - 1 - (left + col);
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }

    private void show(String text) throws Exception {
        // idle() lets queued main-looper work run before the caller asserts.
        shadowOf(camera).invokePreviewCallback(frameOf(text));
        idle();
    }

    @Test
    public void scannedCodeFillsTheFormAndChecksTheAddress() throws Exception {
        openScanner();
        // useage 2 with a store name passes the rule, so the scanner finishes with RESULT_OK and
        // the details as JSON.
        show(app.getRequestManager().encryptString(details("2", "南山店")));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("南山店", new JSONObject(result.getStringExtra("phoneDetailJson")).getString("store"));

        SubmitActivity submit = launch(SubmitActivity.class, new Intent());
        click(submit, R.id.button_qr_code_submit);
        Intent scan = next(submit);
        // The QR button may start other screens first, such as the FAQ screen that a first opening
        // starts, so intents are skipped until the scanner's.
        while (scan != null && !scan.getComponent().getClassName().equals(QRCodeScanActivity.class.getName())) {
            scan = next(submit);
        }
        later();
        // The scanner's result is fed back to the submit screen. The phone is filled at once, the
        // address only after waiting, and then a dialog holding text_demo appears.
        shadowOf(submit).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("13900139000", ((EditText) submit.findViewById(R.id.edit_phone)).getText().toString());
        waitUntil(() -> "广东省深圳市南山区".equals(((EditText) submit.findViewById(R.id.edit_address)).getText().toString()));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_demo) != null);
    }

    @Test
    public void codeFailingTheRuleShowsMismatchAndKeepsScanning() throws Exception {
        openScanner();
        // useage 5 fails the rule, so the scanner stays open and shows the mismatch toast.
        show(app.getRequestManager().encryptString(details("5", "南山店")));
        assertFalse(scanner.isFinishing());
        assertEquals("二维码与本机不匹配", toast());
    }

    @Test
    public void closeAndBackReturnWithoutDetails() throws Exception {
        openScanner();
        click(scanner, R.id.button_close);
        // Close and back both report RESULT_OK, so only the missing phoneDetailJson extra tells
        // them apart from a scan.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent().getStringExtra("phoneDetailJson"));
        scanner = launch(QRCodeScanActivity.class, new Intent());
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent().getStringExtra("phoneDetailJson"));
    }

    @Test
    public void validityRule() throws Exception {
        openScanner();
        // useage 0, 1 and 2 pass the rule, while useage 3, an empty store and unencrypted JSON
        // each fail it.
        for (String useage : new String[]{"0", "1", "2"}) {
            assertTrue(scanner.isValidResult(app.getRequestManager().encryptString(details(useage, "店"))));
        }
        assertFalse(scanner.isValidResult(app.getRequestManager().encryptString(details("3", "店"))));
        assertFalse(scanner.isValidResult(app.getRequestManager().encryptString(details("1", ""))));
        assertFalse(scanner.isValidResult(details("1", "店")));
    }
}
