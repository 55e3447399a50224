/*
 * Wraps the library's rounded-corner displayer so each image is first drawn with rounded corners
 * and then faded in on its view for a fixed duration.
 */
package com.garrorel.utils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedBitmapFadeInDisplayer extends RoundedBitmapDisplayer {

    private final int durationMillis;


    public RoundedBitmapFadeInDisplayer(int cornerRadiusPixels, int durationMillis) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        // Runs after super.display, so the fade applies to the rounded bitmap already set on the
        // view.
        FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
    }

}
