package com.garrorel.utils;

import a6.f;

import android.graphics.Bitmap;

import d6.b;
import d6.c;
import f6.a;

public class RoundedBitmapFadeInDisplayer extends c {

    private final int durationMillis;


    public RoundedBitmapFadeInDisplayer(int cornerRadiusPixels, int durationMillis) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, a imageAware, f loadedFrom) {
        // The parent display runs first, so the call using durationMillis follows the bitmap
        // hand-off.
        super.display(bitmap, imageAware, loadedFrom);
        b.a(imageAware.c(), durationMillis);
    }

}
