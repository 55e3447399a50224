/*
 * Adds a BASS volume effect to a stream as a preamp and keeps its gain in sync. initPreamp
 * detaches any effect from the previously bound stream, binds the new stream and reapplies the
 * stored gain. Disabling removes the effect; re-enabling or changing the gain recreates it when
 * needed, so at most one volume effect is attached at a time.
 */
package com.garrorel.basslib.player.config;

import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public class PreampConfig {

    private static final String TAG = "PreampConfig";

    private int streamHandle;
    private int volumeHandle;
    private boolean usePreamp = true;

    private float gain = 0;

    public void initPreamp(int streamHandle) {
        log("initPreamp");

        // Runs before streamHandle changes, so the effect is removed from the old stream rather
        // than the new one.
        release();

        this.streamHandle = streamHandle;
        updatePreAmp(gain);
    }

    public void log(String msg) {
        if (msg != null)
            Log.d(TAG, msg);
    }

    public void release() {
        // Skips removal when nothing is attached or no stream has been bound yet; the handle is
        // cleared even if removal fails.
        if (volumeHandle != 0 && streamHandle != 0) {
            if (!BASS.BASS_ChannelRemoveFX(streamHandle, volumeHandle)) {
                log("preamp release BASS_ChannelRemoveFX failed " + BASS.BASS_ErrorGetCode());
            }
            volumeHandle = 0;
        }
    }

    public void setUsePreamp(boolean usePreamp) {
        log("setUsePreamp " + usePreamp);
        this.usePreamp = usePreamp;
        updatePreAmp(gain);
    }

    public void updatePreAmp(float g) {
        log("updatePreAmp " + g);

        gain = g;
        if (usePreamp) {
            // Created lazily at priority 2 and then reused, so repeated gain changes do not add
            // further effects.
            if (volumeHandle == 0) {
                volumeHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_VOLUME, 2);
            }

            BASS_FX.BASS_BFX_VOLUME vol = new BASS_FX.BASS_BFX_VOLUME();
            vol.lChannel = 0;
            // Gain 0 leaves the level unchanged (1.0); a gain of 2 gives 1 + 2 × 1.5 = 4.0.
            vol.fVolume = 1 + (gain * 1.5f);
            if (!BASS.BASS_FXSetParameters(volumeHandle, vol)) {
                log("updatePreAmp BASS_FXSetParameters failed " + BASS.BASS_ErrorGetCode());
            }
        } else {
            // The gain is still stored above, so re-enabling restores the same level.
            release();
        }
    }
}
