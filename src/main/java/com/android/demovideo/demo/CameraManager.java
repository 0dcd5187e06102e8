/*
 * Owns the single open camera. open starts the preview on a surface and fixes a centred square
 * scan frame. requestPreviewFrame asks for frames one at a time for the decoder,
 * buildLuminanceSource turns a frame into a cropped zxing source, and close releases the camera.
 * Every method locks the instance, so opening, closing and building a frame never overlap. open
 * must run before buildLuminanceSource, because it stores the preview size and frame that
 * buildLuminanceSource reads.
 */
package com.android.demovideo.demo;

import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera for the QR scanner and hands its preview frames to zxing, cropped to the
 * scan frame. The scanner's preview fills the screen, so the screen is the preview view's size.
 */
public class CameraManager {
    private Camera camera;
    private boolean portrait;
    private Rect framingRect;
    private int previewWidth;
    private int previewHeight;

    /**
     * Shows the preview on the holder and starts it. In portrait the preview is turned by 90
     * degrees, as the camera delivers landscape frames.
     */
    public synchronized Camera open(SurfaceHolder holder, boolean portrait) throws IOException {
        camera = Camera.open();
        this.portrait = portrait;
        // The preview size is read once here, and buildLuminanceSource assumes every frame has
        // this size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        if (portrait) {
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The scan frame is a centred square with sides five eighths of the shorter screen side.
        // On a 1080 x 2340 screen the side is 675, left is 202 and top is 832.
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        framingRect = new Rect(left, top, left + side, top + side);
        return camera;
    }

    public synchronized Rect getFramingRect() {
        return framingRect;
    }

    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            // The callback is one-shot and delivers only the next frame, so the decoder must call
            // this again for each further frame.
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * Wraps a YUV preview frame for zxing, turned upright in portrait and cropped to the scan
     * frame mapped from screen to frame coordinates.
     */
    public synchronized LuminanceSource buildLuminanceSource(byte[] data) {
        int width = previewWidth;
        int height = previewHeight;
        if (portrait) {
            // Only the first width * height bytes, the Y (luminance) plane, are rotated, because
            // zxing reads luminance only; the chroma bytes are dropped.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // This turns the frame 90 degrees clockwise: source pixel (x, y) goes to row
                    // x, column height - 1 - y of a frame that is height wide and width tall. In a
                    // 4 x 2 frame, pixel (0, 0) lands at index 1 and pixel (3, 1) at index 6.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            data = rotated;
            width = previewHeight;
            height = previewWidth;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Screen coordinates are scaled to frame coordinates along each axis separately. With a
        // 1080-wide screen and a 720-wide rotated frame, left 202 becomes 134.
        int left = framingRect.left * width / metrics.widthPixels;
        int top = framingRect.top * height / metrics.heightPixels;
        int right = framingRect.right * width / metrics.widthPixels;
        int bottom = framingRect.bottom * height / metrics.heightPixels;
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
    }

    public synchronized void close() {
        if (camera != null) {
            camera.stopPreview();
            // camera is set to null after release, so a second close or a late requestPreviewFrame
            // does nothing.
            camera.release();
            camera = null;
        }
    }
}
