package com.garrorel.animeradio.views;

/**
 * Receives the seek value of a touched SpectrumView, a fraction of its width from 0.01 to 1.
 */
public interface OnSeekChangeListener {

    void onSeekChanged(SpectrumView seekBar, float progress);

    void onSeekComplete(SpectrumView seekBar, float progress);
}
