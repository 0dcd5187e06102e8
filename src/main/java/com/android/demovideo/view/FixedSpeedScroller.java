package com.android.demovideo.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Every scroll takes the fixed duration, 2000 ms unless setDuration changes it, whatever duration
 * the caller asks for.
 */
public class FixedSpeedScroller extends Scroller {
    private int duration = 2000;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Set the duration used for every scroll
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets this scroller into ViewPager's declared field "mScroller" by reflection. If the lookup or
     * assignment throws, the stack trace is printed and the pager keeps its own scroller.
     */
    public void attachToViewPager(ViewPager viewPager) {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
