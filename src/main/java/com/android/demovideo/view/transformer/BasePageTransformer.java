/*
 * Gives ViewPager page transformers a shared reset. On every call, rotation, scale, pivot and
 * vertical offset are cleared first. Subclasses then layer their own effect in applyTransform, so
 * they always start from a clean view.
 */
package com.android.demovideo.view.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.demovideo.view.ViewTransforms;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class BasePageTransformer implements ViewPager.PageTransformer {
    private HashMap<View, ArrayList<Float>> viewValues = new HashMap<>();

    @Override
    public void transformPage(View view, float position) {
        resetView(view, position);
        applyTransform(view, position);
    }

    protected boolean isAlphaEnabled() {
        return true;
    }

    protected abstract void applyTransform(View view, float position);

    protected boolean isPositionFixed() {
        return false;
    }

    protected void resetView(View view, float position) {
        float viewWidth = view.getWidth();
        ViewTransforms.setRotationX(view, 0);
        ViewTransforms.setRotationY(view, 0);
        ViewTransforms.setRotation(view, 0);
        ViewTransforms.setScaleX(view, 1);
        ViewTransforms.setScaleY(view, 1);
        ViewTransforms.setPivotX(view, 0);
        ViewTransforms.setPivotY(view, 0);
        ViewTransforms.setTranslationY(view, 0);
        // Unless the position is fixed, the page is moved back by its own scroll offset so it
        // stays over the visible area; for example, width 1080 at position 0.5 gives -540.
        ViewTransforms.setTranslationX(view, isPositionFixed() ? 0 : -viewWidth * position);

        if (isAlphaEnabled()) {
            // A page a full width or more away is hidden; subclasses can keep it opaque by
            // overriding isAlphaEnabled.
            ViewTransforms.setAlpha(view, position <= -1f || position >= 1f ? 0f : 1f);
        } else {
            ViewTransforms.setAlpha(view, 1);
        }
    }
}
