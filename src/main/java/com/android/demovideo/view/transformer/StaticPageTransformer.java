/*
 * Pages slide where ViewPager places them, with every transform cleared by the base reset.
 */
package com.android.demovideo.view.transformer;

import android.view.View;

public class StaticPageTransformer extends BasePageTransformer {
    @Override
    protected void applyTransform(View page, float position) {

    }

    @Override
    public boolean isPositionFixed() {
        return true;
    }
}
