/*
 * Draws a spinner of eight dots on a ring, each dot shrinking and fading and then growing back,
 * with neighboring dots phase-shifted so the effect travels around the ring. A repeating
 * one-second animator writes each dot's scale and alpha into dotScales and dotAlphas and requests
 * a redraw; onDraw reads those arrays to place and paint the dots. The animation starts in the
 * constructor, stops when the view is hidden or detached, and restarts when it becomes visible
 * again.
 */
package com.android.demovideo.demo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.android.demovideo.DemoVideoHelper;

public class LoadingView extends View {
    /**
     * Both arrays start at 0, so the dots are drawn at zero size until the animator's first update
     * fills them.
     */
    float[] dotScales = new float[8];  //8个点的缩放大小
    int[] dotAlphas = new int[8]; //8个点的透明度
    private Paint dotPaint = new Paint();
    private ValueAnimator animator = null;
    /**
     * 150 holds only until the first onMeasure replaces the width and height.
     */
    private int viewWidth = 150;
    private int viewHeight = 150;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        dotPaint.setColor(Color.WHITE);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        // Progress runs from 0 to 1000 each second, and the listener treats it as a position
        // within one cycle.
        animator = ValueAnimator.ofInt(0, 1000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                int offset = 125; //8个圆点，当前点与上一个点相差125个时间点
                for (int i = 0; i < 8; i++) {
                    // Dot i lags by 125 * i; a negative result wraps by adding 1000, keeping delta
                    // in 0..999. For progress 0, dot 2 gets -250, wrapped to 750.
                    int delta = progress - offset * i;
                    if (delta < 0) {
                        delta += 1000;
                    }
                    // Over 0..500 the scale falls from 1.0 to 0.4 and alpha from 255 to 77; over
                    // 500..1000 both climb back, so the values meet again at the wrap. For delta
                    // 750 the scale is 0.4 + 0.5 * 0.6 = 0.7 and alpha is 77 + 89 = 166.
                    if (delta <= 500) {
                        // 前半段圆点变小
                        dotScales[i] = 1.0f - delta * 1.0f / 500f * 0.6f;
                        dotAlphas[i] = 255 - (int) (178 * (delta * 1.0f / 500f));
                    } else {
                        // 后半段圆点变大
                        dotScales[i] = 0.4f + (delta - 500) * 1.0f / 500f * 0.6f;
                        dotAlphas[i] = 77 + (int) (178 * ((delta - 500) * 1.0f / 500f));
                    }
                }
                // postInvalidate also works when called off the UI thread, unlike invalidate.
                postInvalidate();
            }
        });

        startLoading();
    }

    /**
     * @param w      容器宽
     * @param h      容器高
     * @param r      旋转半径
     * @param radian 弧度值 0-2PI的范围
     * @return 对应的(x, y)坐标
     */
    Coordinate pointOnCircle(int w, int h, float r, double radian) {
        // w / 2 and h / 2 are integer divisions, so for odd sizes the center is truncated by half
        // a pixel before r times the cosine or sine is added.
        float x = (float) (w / 2 + r * Math.cos(radian));
        float y = (float) (h / 2 + r * Math.sin(radian));
        return new Coordinate(x, y);
    }

    public void startLoading() {
        DemoVideoHelper.logInfo("LoadingView", "==startLoading==");
        // The null and running checks make repeated calls harmless and keep a running cycle from
        // restarting at zero.
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void stopLoading() {
        DemoVideoHelper.logInfo("LoadingView", "==stopLoading==");
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The dot radius is a tenth of the width and the ring radius is half the width minus that,
        // so full-size dots stay inside: for width 150, dots of radius 15 sit 60 from the center.
        // The angle 2 * i * PI / 8 spaces the eight dots 45 degrees apart, starting at the right
        // and going clockwise, since y grows downward.
        float radius = viewWidth / 10f;
        for (int i = 0; i < 8; i++) {
            //1.save() 保存当前canvas的状态
            canvas.save();
            //2.计算圆点的中点位置，这里将其看作数学坐标系中的点
            Coordinate center = pointOnCircle(viewWidth, viewHeight, viewWidth / 2f - radius,
                    2 * (i * (Math.PI / 8)));
            //3.这里将canvas的原点设置为圆点的中点
            canvas.translate(center.x, center.y);
            // Scaling after translating shrinks the dot around its own center, which is why it is
            // drawn at the origin.
            canvas.scale(dotScales[i], dotScales[i]);
            dotPaint.setAlpha(dotAlphas[i]);
            canvas.drawCircle(0, 0, radius, dotPaint);
            //4.restore()恢复到保存时的状态
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec's size for exact and at-most specs and 0 when
        // unspecified, so wrap_content fills the space the parent offers.
        viewWidth = getDefaultSize(0, widthMeasureSpec);
        viewHeight = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // changedView may be this view or an ancestor; any other visibility, that is VISIBLE,
        // restarts the animation.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            stopLoading();
        } else {
            startLoading();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that leaves its window stops; attaching again reports its visibility, which
        // restarts it.
        stopLoading();
    }

    /**
     * Mutable holder for the point computed by pointOnCircle.
     */
    static final class Coordinate {
        float x;
        float y;

        Coordinate(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
