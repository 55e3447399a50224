/*
 * Checks that the equalizer screen's controls reach both the live BASS stream and the stored
 * preferences: presets, switches, volume, the drag curve, preamp, bandwidth and balance. Each test
 * first calls play, which opens the app, presses play and waits until the service's player holds a
 * playing stream. Later checks read effect parameters with BASS_FXGetParameters on handles taken
 * by reflection from the player's EQ config and preamp, and read the prefs directly. click and
 * touch each run the loop for 300 ms, so a check right after them sees the posted work done.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.fragments.EQSettingsFragment;
import com.garrorel.animeradio.views.ValueSeekView;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;

import java.util.Map;

public class EqualizerTest extends AppTestBase {

    private RadioActivity activity;
    private SharedPreferences prefs;

    @Test
    public void chosenPresetReachesThePlayingStreamsBands() throws Exception {
        play();
        // This menu item and btnEQ both open the fragment, and btnEQ closes it again on a second
        // press.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.item_eq));
        AppHost.run(300);
        assertNotNull(activity.findFragmentByClass(EQSettingsFragment.class));

        Spinner presets = activity.findViewById(R.id.spEQPresets);
        assertEquals("Bass Boost", ((EQPreset) presets.getItemAtPosition(3)).title);
        presets.setSelection(3);
        AppHost.run(300);
        // Gains are stored values times 15 dB: Bass Boost stores 0.48 for band 0, and 0.48 * 15 =
        // 7.2.
        assertBands(7.2f, 5.1f, 3f, 1.8f, 0, 0, 0, 0, 0, 0);
        assertEquals(3, prefs.getInt("pref_selected_eq", 0));
        assertEquals(0.48f, prefs.getFloat("pref_eq_preset_0", 0), 0.001f);
    }

    @Test
    public void switchesAndVolumeReachThePlayerAndAreStored() throws Exception {
        play();
        click(R.id.btnEQ);
        click(R.id.cbCompressor);
        BASS_FX.BASS_BFX_COMPRESSOR2 compressor = new BASS_FX.BASS_BFX_COMPRESSOR2();
        assertTrue(BASS.BASS_FXGetParameters((Integer) field(player().getEqConfig(), "compressorHandle"), compressor));
        assertEquals(5f, compressor.fRatio, 0);
        // switched on again, it stays on
        RadioHelper.setEnableCompressor(activity, true);
        AppHost.run(300);
        assertTrue(BASS.BASS_FXGetParameters((Integer) field(player().getEqConfig(), "compressorHandle"), compressor));
        // the compressor's threshold offset is added to every band
        assertBands(0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f);
        assertTrue(prefs.getBoolean("pref_compressor_enabled", false));

        click(R.id.cbEqualizer);
        // Turning the equalizer off frees both the equalizer and the preamp effects, leaving their
        // handles at 0.
        assertEquals(0, field(player().getEqConfig(), "equalizerHandle"));
        assertEquals(0, field(player().getPreamp(), "volumeHandle"));
        assertFalse(prefs.getBoolean("pref_eq_enabled", true));
        click(R.id.cbEqualizer);
        assertBands(0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f);

        // One press takes the volume from 1 to 0.95, and 0.95 cubed is 0.857375, so 8573 of 10000.
        // A second press up would go past 1, so the value holds at 1 and the stream volume at
        // 10000.
        click(R.id.btnVolDown);
        // 0.95 on a cubic curve
        assertEquals(8573, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));
        assertEquals(0.95f, prefs.getFloat("pref_eq_volume", 0), 0.001f);
        click(R.id.btnVolUp);
        click(R.id.btnVolUp);
        assertEquals(10000, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));

        // A second press of btnEQ closes the fragment.
        click(R.id.btnEQ);
        assertNull(activity.findFragmentByClass(EQSettingsFragment.class));
    }

    @Test
    public void curveDragSendsLiveAndStoresOnRelease() throws Exception {
        play();
        click(R.id.btnEQ);
        View curve = activity.findViewById(R.id.eqTuneView);
        // first band; the sliders span the height less 30 dp of text above and below
        float x = curve.getWidth() / 20f;
        float half = curve.getHeight() / 2f - 60;
        touch(curve, MotionEvent.ACTION_DOWN, x, curve.getHeight() / 2f - half / 2);
        touch(curve, MotionEvent.ACTION_MOVE, x, 0);
        assertBands(15f, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // During the drag the band changes live but the pref keeps its old value. Only the UP
        // stores 1.
        assertEquals(0f, prefs.getFloat("pref_eq_preset_0", 0), 0);

        touch(curve, MotionEvent.ACTION_UP, x, 0);
        assertEquals(1f, prefs.getFloat("pref_eq_preset_0", 0), 0);
        // a hand-made curve shows as Manual
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spEQPresets)).getSelectedItemPosition());
    }

    @Test
    public void storedSettingsApplyToTheNextStreamAndScreen() throws Exception {
        play();
        click(R.id.btnEQ);
        ((Spinner) activity.findViewById(R.id.spEQPresets)).setSelection(17);
        ((SeekBar) activity.findViewById(R.id.sbPreamp)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.sbBandwidth)).setProgress(50);
        click(R.id.btnBalanceLeft);
        click(R.id.cbCompressor);
        // the stopped service ends; the next start makes a new player
        click(R.id.btnStop);
        // The service ends once stopped, so the following play builds a new player that must take
        // everything from the prefs.
        assertTrue(AppHost.runUntil(() -> AppHost.service == null, 10000));
        click(R.id.btnPlay);
        // Waiting for the pan, not just the handle, ensures the stored settings have been applied
        // to the new stream.
        assertTrue(AppHost.runUntil(() -> handle() != 0 && pan(handle()) != null, 20000));

        // Rock (0.42, 0.36, 0.26, 0.08, -0.06, -0.18, 0, 0.14, 0.30, 0.46) with the compressor's offset
        assertBands(6.38f, 5.48f, 3.98f, 1.28f, -0.82f, -2.62f, 0.08f, 2.18f, 4.58f, 6.98f);
        BASS_FX.BASS_BFX_PEAKEQ band = new BASS_FX.BASS_BFX_PEAKEQ();
        BASS.BASS_FXGetParameters((Integer) field(player().getEqConfig(), "equalizerHandle"), band);
        assertEquals(1.25f, band.fBandwidth, 0.001f);
        BASS_FX.BASS_BFX_VOLUME preamp = new BASS_FX.BASS_BFX_VOLUME();
        assertTrue(BASS.BASS_FXGetParameters((Integer) field(player().getPreamp(), "volumeHandle"), preamp));
        assertEquals(1.6f, preamp.fVolume, 0.001f);
        // One press left gives -0.02, the same step that pref_eq_balance shows for a press right
        // further down.
        assertEquals(-0.02f, pan(handle()), 0.001f);

        // Closing and reopening rebuilds the screen, so the controls here are read back from the
        // prefs.
        click(R.id.btnEQ);
        click(R.id.btnEQ);
        assertEquals(17, ((Spinner) activity.findViewById(R.id.spEQPresets)).getSelectedItemPosition());
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.sbPreamp)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sbBandwidth)).getProgress());
        assertTrue(((CompoundButton) activity.findViewById(R.id.cbCompressor)).isChecked());
        // On the balance view, the single press left is one step from the centre, 50, to 49.
        assertEquals(49, ((ValueSeekView) activity.findViewById(R.id.seekBalanceView)).getPosition());
    }

    @Test
    public void presetSteppingAndResets() throws Exception {
        play();
        click(R.id.btnEQ);
        Spinner presets = activity.findViewById(R.id.spEQPresets);
        // from Manual the next is Flat; back from Flat wraps to the last, and on from there to Flat
        click(R.id.btnNextPreset);
        assertEquals(1, presets.getSelectedItemPosition());
        click(R.id.btnPrevPreset);
        assertEquals(20, presets.getSelectedItemPosition());
        assertBands(-2.1f, -3.9f, -4.8f, 0.9f, 4.5f, 5.7f, 3.6f, 0.9f, -0.6f, -2.4f);
        click(R.id.btnNextPreset);
        assertEquals(1, presets.getSelectedItemPosition());
        click(R.id.btnPrevPreset);

        ((SeekBar) activity.findViewById(R.id.sbPreamp)).setProgress(40);
        click(R.id.cbCompressor);
        click(R.id.btnBalanceRight);
        assertEquals(0.02f, prefs.getFloat("pref_eq_balance", 0), 0.001f);
        // With the compressor also reset, its 0.08 offset is gone, so the bands read exactly 0.
        click(R.id.btnResetEQ);
        click(R.id.btnResetBalance);
        assertBands(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0f, prefs.getFloat("pref_eq_preamp", 1), 0);
        assertFalse(((CompoundButton) activity.findViewById(R.id.cbCompressor)).isChecked());
        assertFalse(prefs.getBoolean("pref_compressor_enabled", true));
        assertEquals(0f, prefs.getFloat("pref_eq_balance", 1), 0);
        assertEquals(0f, pan(handle()), 0);
    }

    private void play() throws Exception {
        activity = openApp();
        prefs = Prefs.getPrefs(activity);
        click(R.id.btnPlay);
        // Up to 20 s for the stream to reach the BASS playing state before any control is used.
        assertTrue(AppHost.runUntil(() -> handle() != 0 && BASS.BASS_ChannelIsActive(handle()) == BASS.BASS_ACTIVE_PLAYING, 20000));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.run(300);
    }

    private static void touch(View view, int action, float x, float y) throws Exception {
        // A fresh event stamped with the current uptime, recycled after dispatch, followed by a
        // 300 ms run.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHost.run(300);
    }

    /**
     * Compares only as many bands as gains were given. Each query sets lBand first, so BASS fills
     * in the parameters of that band.
     */
    private static void assertBands(float... gains) throws Exception {
        int fx = (Integer) field(player().getEqConfig(), "equalizerHandle");
        for (int i = 0; i < gains.length; i++) {
            BASS_FX.BASS_BFX_PEAKEQ band = new BASS_FX.BASS_BFX_PEAKEQ();
            band.lBand = i;
            assertTrue(BASS.BASS_FXGetParameters(fx, band));
            assertEquals("band " + i, gains[i], band.fGain, 0.001f);
        }
    }

    /** The pan that the stand-in's channel was given, or null. */
    private static Float pan(int handle) {
        try {
            Object stream = ((Map<?, ?>) field(BASS.class, "streams")).get(handle);
            return ((Map<?, Float>) field(stream, "attribs")).get(BASS.BASS_ATTRIB_PAN);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
