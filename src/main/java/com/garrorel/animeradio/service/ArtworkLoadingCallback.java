package com.garrorel.animeradio.service;

import android.graphics.Bitmap;

/**
 * Receives the artwork that ArtworkLoader found for info (the keyword it was asked for).
 */
public interface ArtworkLoadingCallback {

    void onArtworkLoaded(String info, Bitmap bitmap);

}
