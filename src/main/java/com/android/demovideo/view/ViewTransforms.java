/*
 * Each method passes one float to the matching View setter, so callers can change a property
 * through a static call that takes the view. Rotations are in degrees, translations and pivots in
 * pixels, and scale and alpha are factors, as the View setters define them.
 */
package com.android.demovideo.view;

import android.view.View;

/**
 * Static setters for the view properties that the page transformers change.
 */
public class ViewTransforms {
    public static void setRotationX(View view, float value) {
        view.setRotationX(value);
    }

    public static void setRotationY(View view, float value) {
        view.setRotationY(value);
    }

    public static void setRotation(View view, float value) {
        view.setRotation(value);
    }

    public static void setScaleX(View view, float value) {
        view.setScaleX(value);
    }

    public static void setScaleY(View view, float value) {
        view.setScaleY(value);
    }

    public static void setPivotX(View view, float value) {
        view.setPivotX(value);
    }

    public static void setPivotY(View view, float value) {
        view.setPivotY(value);
    }

    public static void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static void setAlpha(View view, float value) {
        view.setAlpha(value);
    }
}
