/*
 * Text button that dims itself while pressed and while marked not clickable. onTouchEvent lowers
 * the background and view alpha on down or move and restores them on up or cancel, while
 * setViewClickable applies the dimmed or full look directly. The flag drives only this look, since
 * every touch still reaches the TextView handling.
 */
package com.android.demovideo.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 按下或不可点击时半透明显示的文字按钮
 */
public class TextButtonView extends TextView {

    private boolean viewClickable = true;
    private TextView targetView = this;

    public TextButtonView(Context context) {
        this(context, null);
    }

    public TextButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TextButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean getViewClickable() {
        return viewClickable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When marked not clickable, the press feedback is skipped so the dimmed look set by
        // setViewClickable stays.
        if (!viewClickable) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The background alpha 127 and view alpha 0.5 compound, so the background shows at
                // about a quarter opacity. mutate() gives this view its own drawable state, so the
                // change does not reach other views sharing the same background. A background must
                // be set, because getBackground() is used directly.
                targetView.getBackground().mutate().setAlpha(127);
                targetView.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                targetView.getBackground().mutate().setAlpha(255);
                targetView.setAlpha(1f);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setViewClickable(boolean viewClickable) {
        this.viewClickable = viewClickable;
        if (this.viewClickable) {
            targetView.getBackground().mutate().setAlpha(255);
            targetView.setAlpha(1f);
        } else {
            targetView.getBackground().mutate().setAlpha(127);
            targetView.setAlpha(0.5f);
        }
    }
}
