// Stand-in for com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener (the azoft carousel
// layout manager), which is not served here. Shrinks the items by their distance from the centre:
// full size in the centre, three quarters one item away, half from two items on.
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1f - 0.25f * Math.min(Math.abs(itemPositionToCenterDiff), 2f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
