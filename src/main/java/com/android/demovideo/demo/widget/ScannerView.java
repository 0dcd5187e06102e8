/*
 * Draws a scanning overlay: darkened masks around a framing rectangle, a thin frame, thick corner
 * brackets, a caption below the frame and a gradient line that sweeps from the frame's top to its
 * bottom every second. Nothing is drawn until setFraming is given the rectangle; that call builds
 * the shader, corner paths and masks and starts the sweep animator, whose updates move scanLineY
 * and trigger onDraw. The animator runs until stopAnimation is called or the view is detached.
 */
package com.android.demovideo.demo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;

public class ScannerView extends View {

    private final Paint framePaint;
    private final Paint maskPaint;
    private final Paint titlePaint;
    private final Paint scanLinePaint;
    private ValueAnimator animator;
    /**
     * Null until setFraming runs; onDraw uses that as the sign that the masks, paths and shader
     * are ready.
     */
    private Rect framingRect;
    private Rect leftMask;
    private Rect topMask;
    private Rect rightMask;
    private Rect bottomMask;
    private Path topLeftCorner;
    private Path bottomLeftCorner;
    private Path topRightCorner;
    private Path bottomRightCorner;
    private Paint cornerPaint;
    /**
     * Current sweep position in view coordinates, written by the animator and read by onDraw.
     */
    private float scanLineY = 0;
    /**
     * A field initializer runs after the View constructor, so getResources is already usable here.
     */
    private String title = getResources().getString(R.string.qr_code_scan_title);

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize our scanner frame paint
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.parseColor("#99FFFFFF"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setStrokeCap(Paint.Cap.ROUND);

        // initialize the mask paint
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0xFF000000);
        // setAlpha after setColor overrides the color's own alpha, so the masks are black at 77 of
        // 255, about 30 percent opacity.
        maskPaint.setAlpha(77);
        maskPaint.setStyle(Paint.Style.FILL);

        // initialize the tip textpaint
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextSize(0x30);

        cornerPaint = new Paint();
        cornerPaint.setAntiAlias(true);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(8);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);

        scanLinePaint = new Paint();
        scanLinePaint.setAntiAlias(true);
        scanLinePaint.setStyle(Paint.Style.STROKE);
        // Its color comes from the gradient shader set in setFraming.
        scanLinePaint.setStrokeWidth(10);
    }

    /**
     * Does nothing before setFraming has created the animator. A cancelled sweep restarts only
     * through another setFraming call.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // setFraming has not run yet, so the masks, paths and shader are still null.
        if (framingRect == null) {
            return;
        }

        canvas.drawRect(leftMask, maskPaint);
        canvas.drawRect(topMask, maskPaint);
        canvas.drawRect(rightMask, maskPaint);
        canvas.drawRect(bottomMask, maskPaint);

        canvas.drawRect(framingRect, framePaint);
        // The caption starts 120 pixels left of the frame's horizontal midpoint, with its baseline
        // 120 pixels below the frame; for a frame from 100 to 500 it starts at x 180.
        canvas.drawText(title, framingRect.right / 2f + framingRect.left / 2f - 120, framingRect.bottom + 120, titlePaint);

        canvas.drawPath(topLeftCorner, cornerPaint);
        canvas.drawPath(bottomLeftCorner, cornerPaint);
        canvas.drawPath(topRightCorner, cornerPaint);
        canvas.drawPath(bottomRightCorner, cornerPaint);

        // The sweep line spans the frame's width at the current scanLineY.
        canvas.drawLine(framingRect.left, scanLineY, framingRect.right, scanLineY, scanLinePaint);
    }

    public void setFraming(final Rect frame) {
        DemoVideoHelper.logInfo("ScannerView", "setFraming  frame = " + frame);
        this.framingRect = frame;

        // The gradient stops sit at 0, 0.2, 0.8 and 1 of the span from frame.left to frame.right;
        // CLAMP repeats the edge colors beyond that span.
        int colors[] = new int[]{
                Color.parseColor("#00375FFF"),
                Color.parseColor("#55375FFF"),
                Color.parseColor("#55375FFF"),
                Color.parseColor("#00375FFF")
        };
        float positions[] = new float[]{0f, 0.2f, 0.8f, 1f};
        LinearGradient shader = new LinearGradient(frame.left, 0, frame.right, 0, colors, positions, Shader.TileMode.CLAMP);
        scanLinePaint.setShader(shader);

        // Setup the corner paths
        topLeftCorner = new Path();
        // Each bracket has legs one tenth of the frame's width and height; for a 400 by 300 frame
        // the legs are 40 pixels along x and 30 along y.
        topLeftCorner.moveTo(frame.left, frame.top + (frame.bottom - frame.top) * 0.1f);
        topLeftCorner.lineTo(frame.left, frame.top);
        topLeftCorner.lineTo(frame.left + (frame.right - frame.left) * 0.1f, frame.top);

        bottomLeftCorner = new Path();
        bottomLeftCorner.moveTo(frame.left, frame.bottom - (frame.bottom - frame.top) * 0.1f);
        bottomLeftCorner.lineTo(frame.left, frame.bottom);
        bottomLeftCorner.lineTo(frame.left + (frame.right - frame.left) * 0.1f, frame.bottom);

        topRightCorner = new Path();
        topRightCorner.moveTo(frame.right - (frame.right - frame.left) * 0.1f, frame.top);
        topRightCorner.lineTo(frame.right, frame.top);
        topRightCorner.lineTo(frame.right, frame.top + (frame.bottom - frame.top) * 0.1f);

        bottomRightCorner = new Path();
        bottomRightCorner.moveTo(frame.right - (frame.right - frame.left) * 0.1f, frame.bottom);
        bottomRightCorner.lineTo(frame.right, frame.bottom);
        bottomRightCorner.lineTo(frame.right, frame.bottom - (frame.bottom - frame.top) * 0.1f);

        // Calculate the 4 masks
        leftMask = new Rect(0, 0, frame.left, getHeight());
        // The left and right masks span the full height while the top and bottom ones span only
        // the frame's width, so the four do not overlap. They use the view's size at the time of
        // this call, so after a resize they keep the old size until setFraming runs again.
        topMask = new Rect(frame.left, 0, frame.right, frame.top);
        rightMask = new Rect(frame.right, 0, getWidth(), getHeight());
        bottomMask = new Rect(frame.left, frame.bottom, frame.right, getHeight());

        // The previous sweep is cancelled first so repeated calls do not leave two animators
        // moving scanLineY.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Progress from 0 to 1 maps linearly from top to bottom: at 0.5 in a frame from
                // 200 to 600 the line is at 400. The listener reads the frame passed to this call,
                // not the framingRect field.
                scanLineY = frame.top + (frame.bottom - frame.top) * progress;
                invalidate();
            }
        });
        animator.start();
    }
}
