/*
 * Manages a BASS stream's ten-band peaking equalizer and a compressor, and sets its pan and the
 * global stream volume. initEQ binds the object to a stream handle, then rebuilds the compressor
 * before the equalizer, because each band's gain is offset using the compressor's threshold and
 * ratio. Requested band gains, bandwidth, balance and the on/off flags live in fields, so turning
 * an effect back on or re-initialising on a new stream reapplies the last settings. release
 * detaches both effects and zeroes their handles; a handle of zero means "not attached"
 * throughout.
 */
package com.garrorel.basslib.player.config;

import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public class EQConfig {

    private static final String TAG = "EQConfig";

    public static final int EQ_PARAM_PREAMP = -1;
    public static final int EQ_PARAM_BANDWIDTH = -2;
    public static final int EQ_PARAM_VOLUME = -3;
    public static final int EQ_PARAM_BALANCE = -4;

    /**
     * Stream that the effects are attached to and whose pan is set; zero until initEQ runs.
     */
    private int streamHandle;
    /**
     * Zero when no equalizer effect is attached; updateEQ creates the effect only while this is
     * zero.
     */
    private int equalizerHandle;
    private int compressorHandle;
    /**
     * Kept after creation because updateEQBand reads fThreshold and fRatio from it to offset every
     * band gain while the compressor is in use.
     */
    private BASS_FX.BASS_BFX_COMPRESSOR2 compressor2;
    private boolean useCompressor = true;
    private boolean useEqualizer = true;
    private float bandwidth = 0.5f;
    /**
     * Last requested gain per band, recorded even while the equalizer is off so that
     * updateEQ(eqValues) can restore the curve later.
     */
    private float[] eqValues = new float[EQ_LINES];

    private float volume = 1;
    private float balance = 0;

    /**
     * Centre frequencies in Hz; a band index i in updateEQBand selects EQ_BANDS[i], so valid
     * indices are 0 to 9.
     */
    public static final int[] EQ_BANDS = new int[]{32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    public static final int EQ_LINES = EQ_BANDS.length;

    public static final float EQ_GAIN_MAX = 15f;
    public static final float EQ_BANDWIDTH_MIN = 0.5f;
    public static final float EQ_BANDWIDTH_MAX = 1.5f;

    // use cubic curve for volume, and linear for balance
    private float logVolume(float val, float max) {
        // With max 1, a slider value of 0.5 gives 0.5³ = 0.125, so the low end of the range
        // changes loudness more gently.
        return val*val*val / (max*max*max);
    }
    private float logBalance(float val, float max) {
        return val / max;
    }

    public void initEQ(int streamHandle) {
        log("init EQ");

        // Detaches effects from any previously bound stream while streamHandle still refers to it.
        release();

        this.streamHandle = streamHandle;
        // Must come before updateEQ, because updateEQBand reads compressor2 when the compressor is
        // enabled.
        updateCompressor();
        updateEQ(eqValues);
        updateBalance(balance);
    }

    public void loadPreset(EQPreset preset) {
        // update eq controls and curve
        for (int i = 0; i < EQ_BANDS.length; i++) {
            // Preset entries are scaled by EQ_GAIN_MAX, so an entry of 0.4 becomes a gain of 6 and
            // one of -1 becomes -15.
            updateEQBand(i, preset.preset[i] * EQ_GAIN_MAX);
        }
    }

    public void log(String msg) {
        if (msg != null)
            Log.d(TAG, msg);
    }

    public void release() {
        // When a compressor is attached, the equalizer effect is reset and the compressor removed;
        // a failed removal is only logged, and the handle is cleared in either case.
        if (compressorHandle != 0 && streamHandle != 0) {
            BASS.BASS_FXReset(equalizerHandle);
            if (!BASS.BASS_ChannelRemoveFX(streamHandle, compressorHandle)) {
                log("updateCompressor BASS_ChannelRemoveFX failed " + BASS.BASS_ErrorGetCode());
            }
            compressorHandle = 0;
        }
        if (equalizerHandle != 0 && streamHandle != 0) {
            if (!BASS.BASS_ChannelRemoveFX(streamHandle, equalizerHandle)) {
                log("updateEQ BASS_ChannelRemoveFX failed " + BASS.BASS_ErrorGetCode());
            }
            equalizerHandle = 0;
        }
    }

    public void setUseCompressor(boolean useCompressor) {
        log("setUseCompressor " + useCompressor);
        this.useCompressor = useCompressor;
        updateCompressor();
        updateEQ(eqValues);
    }

    public void setUseEqualizer(boolean useEqualizer) {
        log("setUseEqualizer " + useEqualizer);
        this.useEqualizer = useEqualizer;
        updateEQ(eqValues);
    }

    public void updateBalance(float bal) {
        balance = bal;
        float pan = logBalance(balance, 1);
        log("updateBalance " + bal + " log balance " + pan);
        BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_PAN, pan);
    }

    private void updateCompressor() {
        // Returns early when the compressor is disabled (removing it if attached) or already
        // attached, so repeated calls never stack a second compressor on the stream.
        if (!useCompressor || compressorHandle != 0) {
            if (!useCompressor && compressorHandle != 0) {
                if (!BASS.BASS_ChannelRemoveFX(streamHandle, compressorHandle)) {
                    log("updateCompressor BASS_ChannelRemoveFX failed " + BASS.BASS_ErrorGetCode());
                }
                compressorHandle = 0;
            }
            return;
        }

        // Priority 0 adds the compressor with the lowest priority; its current parameters are read
        // into compressor2, and then every field the code uses is overwritten.
        compressorHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 0);
        compressor2 = new BASS_FX.BASS_BFX_COMPRESSOR2();
        BASS.BASS_FXGetParameters(compressorHandle, compressor2);
        compressor2.fThreshold = -0.1f;
        compressor2.fAttack = 0.01f;
        compressor2.fRelease = 10f;
        compressor2.fRatio = 5f;
        compressor2.fGain = 0;
        if (!BASS.BASS_FXSetParameters(compressorHandle, compressor2)) {
            log("updateCompressor BASS_FXSetParameters failed " + BASS.BASS_ErrorGetCode());
        }
    }

    public void updateEQ(float gains[]) {
        if (!useEqualizer) {
            if (equalizerHandle != 0) {
                if (!BASS.BASS_ChannelRemoveFX(streamHandle, equalizerHandle)) {
                    log("updateEQ BASS_ChannelRemoveFX failed " + BASS.BASS_ErrorGetCode());
                }
                equalizerHandle = 0;
            }
            return;
        }

        if (equalizerHandle == 0) {
            BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
            // The equalizer is added at priority 1. It is created once, and each of the ten bands
            // gets its centre frequency, the current bandwidth and all channels; fQ = 0 is written
            // alongside the bandwidth.
            equalizerHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_PEAKEQ, 1);
            eq.fQ = 0;
            eq.fBandwidth = bandwidth;
            eq.lChannel = BASS_FX.BASS_BFX_CHANALL;

            for (int i = 0; i < EQ_LINES; i++) {
                eq.lBand = i;
                eq.fCenter = EQ_BANDS[i];
                if (!BASS.BASS_FXSetParameters(equalizerHandle, eq)) {
                    log("updateEQ BASS_FXSetParameters failed " + BASS.BASS_ErrorGetCode());
                }
            }
        }

        // Runs on every call, not only after creation, so a bandwidth or compressor change also
        // reapplies each stored gain.
        for (int i = 0; i < EQ_LINES; i++) {
            updateEQBand(i, gains[i]);
        }
    }

    /**
     *
     * @param i - band number from 0 to 9
     * @param g - gain, from -15 to 15 db
     */
    public void updateEQBand(int i, float g) {
        // The value is stored before the enabled check, so changes made while the equalizer is off
        // are kept for later.
        eqValues[i] = g;
        if (!useEqualizer) return;

        BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
        eq.lBand = i;
        eq.fCenter = EQ_BANDS[i];
        // Reads the band's existing parameters so fields not set here keep their values; this
        // fails while no equalizer is attached, and the failure is only logged.
        if (BASS.BASS_FXGetParameters(equalizerHandle, eq)) {
            eq.fBandwidth = bandwidth;
            if (useCompressor) {
                // With the compressor settings above, the offset is -0.1 × (1/5 − 1) = +0.08, so a
                // requested gain of 3 is sent as 3.08.
                eq.fGain = g + (compressor2.fThreshold * ((1 / compressor2.fRatio) - 1));
            } else {
                eq.fGain = g;
            }
            if (!BASS.BASS_FXSetParameters(equalizerHandle, eq)) {
                log("updateEQBand BASS_FXSetParameters failed " + BASS.BASS_ErrorGetCode());
            }
        } else {
            log("updateEQBand BASS_FXGetParameters failed " + BASS.BASS_ErrorGetCode());
        }
    }

    public void updateEQBandwidth(float bw) {
        log("updateEQBandwidth " + bw);

        bandwidth = bw;
        updateEQ(eqValues);
    }

    public void updateEQVolume(float vol) {
        float logVol = logVolume(vol, 1);
        log("updateEQVolume " + vol + " log volume " + logVol);

        volume = logVol;
        // The cubic volume is scaled to an integer global stream setting, e.g. 0.125 becomes 1250.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_GVOL_STREAM, (int)(10000 * volume));
    }
}
