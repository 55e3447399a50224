/*
 * Shows the equalizer, compressor, preamp, bandwidth, volume and balance controls, saves each
 * setting in the app's private SharedPreferences, and sends changes to playback through static
 * RadioHelper calls. initFragment opens the preferences and registers a RadioHelper before bindUI,
 * because bindUI reads the preferences into the widgets and then attaches the listeners that write
 * them back. The preset spinner and EQTuneView feed each other: picking a preset loads its gains
 * into the view, and a committed edit in the view saves the gains and moves the spinner back to
 * the manual entry. Radio events keep channelHandle current, and it is handed to the tune view and
 * kept across state saves.
 */
package com.garrorel.animeradio.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;

import java.util.ArrayList;
import java.util.List;

public class EQSettingsFragment extends BaseFragment {

    @BindView(R.id.eqTuneView)
    EQTuneView eqTuneView;
    @BindView(R.id.spEQPresets)
    Spinner spEQPresets;
    @BindView(R.id.cbEqualizer)
    SwitchCompat cbEqualizer;
    @BindView(R.id.cbCompressor)
    SwitchCompat cbCompressor;
    @BindView(R.id.sbPreamp)
    SeekBar sbPreamp;
    @BindView(R.id.sbBandwidth)
    SeekBar sbBandwidth;
    @BindView(R.id.seekVolumeView)
    ValueSeekView seekVolumeView;
    @BindView(R.id.seekBalanceView)
    ValueSeekView seekBalanceView;

    /**
     * Bundle key used by saveState and restoreState to carry channelHandle across recreation.
     */
    private static final String STATE_CHANNEL_HANDLE = "outstate:channelHandle";

    SharedPreferences prefs;

    /**
     * Spinner entries in display order; index 0 is the manual entry and the others are fixed
     * presets.
     */
    ArrayList<EQPreset> presets = new ArrayList<>();

    private RadioHelper radioHelper;

    /**
     * Playback channel handle; it stays 0 until a playback event or restored state supplies one.
     */
    private int channelHandle = 0;

    /**
     * Each control gets its stored value before its listener is attached, so restoring the screen
     * does not write the value back or push it to playback.
     */
    private void bindUI() {
        showControls();
        showToolbar();
        cbEqualizer.setChecked(prefs.getBoolean("pref_eq_enabled", true));
        cbCompressor.setChecked(prefs.getBoolean("pref_compressor_enabled", false));
        // Stored as a float and shown as a 0..100 progress, e.g. a stored 0.37 becomes progress
        // 37.
        sbPreamp.setProgress(Math.round(prefs.getFloat("pref_eq_preamp", 0) * 100f));
        sbPreamp.setOnSeekBarChangeListener(eqChangePreampListener);
        sbBandwidth.setProgress(Math.round(prefs.getFloat("pref_eq_bandwidth", 0) * 100f));
        sbBandwidth.setOnSeekBarChangeListener(eqChangeBandwidthListener);
        seekVolumeView.setPosition(Math.round(prefs.getFloat("pref_eq_volume", 1.0f) * 100f));
        seekVolumeView.setOnSeekListener(eqChangeVolumeListener);
        // balance is stored as -1..1 and shown as 0..100
        seekBalanceView.setPosition(Math.round((50f + prefs.getFloat("pref_eq_balance", 0) * 50f)));
        seekBalanceView.setOnSeekListener(eqChangeBalanceListener);
        // Labels are shown relative to the centre: 75 reads "+25", 50 reads "0" and 20 reads
        // "-30".
        seekBalanceView.setTextValueChanger(new ValueSeekView.TextValueChanger() {
            @Override
            public String getText(int value) {
                if (value > 50) {
                    return "+" + String.valueOf(value - 50);
                }
                return String.valueOf(value - 50);
            }
        });
        // Presets are built before loadEQ so that the stored manual gains are the last thing
        // loaded into the tune view.
        createEQPresets();
        eqTuneView.setHandle(channelHandle);
        eqTuneView.setEQChangeListener(eqChangeListener);
        loadEQ();
    }

    /**
     * Adds 21 entries, each with ten gains, then selects the stored index. The manual entry's zero
     * gains are never loaded, because eqItemSelected skips index 0.
     */
    private void createEQPresets() {
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_manual), new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_flat), new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_acoustic), new float[]{0.36f, 0.36f, 0.22f, 0.02f, 0.16f, 0.1f, 0.26f, 0.34f, 0.32f, 0.14f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_boost), new float[]{0.48f, 0.34f, 0.20f, 0.12f, 0, 0, 0, 0, 0, 0}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_reduce), new float[]{-0.44f, -0.36f, -0.24f, -0.14f, 0, 0, 0, 0, 0, 0}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_classical), new float[]{0.38f, 0.30f, 0.16f, 0.14f, -0.16f, -0.12f, 0.0f, 0.18f, 0.24f, 0.28f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_dance), new float[]{0.26f, 0.58f, 0.40f, 0.02f, 0.16f, 0.24f, 0.40f, 0.26f, 0.12f, 0.0f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_deep), new float[]{0.38f, 0.30f, 0.12f, 0.02f, 0.34f, 0.18f, 0.06f, -0.20f, -0.38f, -0.42f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_electronic), new float[]{0.26f, 0.30f, 0.12f, -0.08f, -0.26f, 0.18f, 0.0f, 0.08f, 0.30f, 0.38f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_hiphop), new float[]{0.38f, 0.34f, 0.06f, 0.18f, -0.18f, -0.18f, 0.12f, -0.12f, 0.16f, 0.34f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_jazz), new float[]{0.32f, 0.22f, 0.04f, 0.16f, -0.12f, -0.14f, 0.0f, 0.10f, 0.20f, 0.32f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_latin), new float[]{0.42f, 0.22f, 0.0f, 0.06f, -0.12f, -0.14f, -0.12f, 0.0f, 0.20f, 0.32f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_loudness), new float[]{0.54f, 0.46f, 0.0f, 0.0f, -0.24f, 0.0f, -0.12f, -0.50f, 0.50f, 0.08f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_lounge), new float[]{-0.36f, -0.18f, 0.0f, 0.08f, 0.34f, 0.20f, 0.0f, -0.18f, 0.18f, 0.08f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_piano), new float[]{0.24f, 0.12f, 0.0f, 0.14f, 0.22f, 0.10f, 0.24f, 0.30f, 0.16f, 0.28f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_pop), new float[]{-0.20f, -0.12f, 0.0f, 0.14f, 0.30f, 0.34f, 0.16f, 0.0f, -0.12f, -0.20f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_rnb), new float[]{0.18f, 0.6f, 0.46f, 0.08f, -0.18f, -0.12f, 0.12f, 0.20f, 0.24f, 0.30f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_rock), new float[]{0.42f, 0.36f, 0.26f, 0.08f, -0.06f, -0.18f, 0.0f, 0.14f, 0.30f, 0.46f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_booster), new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.10f, 0.24f, 0.36f, 0.44f, 0.52f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_reduce), new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.10f, -0.24f, -0.36f, -0.44f, -0.52f}));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_vocal_booster), new float[]{-0.14f, -0.26f, -0.32f, 0.06f, 0.30f, 0.38f, 0.24f, 0.06f, -0.04f, -0.16f}));
        EQAdapter adapter = new EQAdapter(getContext(), presets);
        spEQPresets.setAdapter(adapter);
        int selectedPreset = prefs.getInt("pref_selected_eq", 0);
        // Clamps a stored index that is beyond the list, e.g. a stored 30 with 21 presets selects
        // 20.
        spEQPresets.setSelection(Math.min(selectedPreset, presets.size() - 1));
    }

    /**
     * Both the closed spinner and its drop-down use list_item_preset and show only the preset
     * title. The layout resource passed to the superclass is 0 because both methods inflate their
     * own views.
     */
    private class EQAdapter extends ArrayAdapter<EQPreset> {

        LayoutInflater inflater;

        public EQAdapter(Context context, List<EQPreset> items) {
            super(context, 0, items);
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused as it is, and only its title text is replaced.
                convertView = inflater.inflate(R.layout.list_item_preset, null);
            }
            EQPreset item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(item.title);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_preset, null);
            }
            EQPreset item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(item.title);
            return convertView;
        }
    }

    public static Fragment getInstance() {
        Fragment fragment = new EQSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Steps forward through the presets and skips the manual entry when it wraps, so with 21
     * entries 20 goes to 1, and 0 goes to 1 as well.
     */
    @OnClick
    public void onNextPresetClick() {
        if (spEQPresets.getSelectedItemPosition() == spEQPresets.getCount() - 1) {
            spEQPresets.setSelection(1);
        } else {
            spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() + 1);
        }
    }

    /**
     * Steps backward and wraps from index 1 or the manual entry 0 to the last preset, e.g. 20 with
     * 21 entries.
     */
    @OnClick
    public void onPrevPresetClick() {
        if (spEQPresets.getSelectedItemPosition() <= 1) {
            spEQPresets.setSelection(spEQPresets.getCount() - 1);
        } else {
            spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() - 1);
        }
    }

    /**
     * Saves the switch state first and then enables or disables the equalizer in playback.
     */
    @OnCheckedChanged
    public void onEqualizerChecked(CompoundButton button, boolean checked) {
        prefs.edit().putBoolean("pref_eq_enabled", checked).apply();
        onEQEnabled(checked);
    }

    @OnCheckedChanged
    public void onCompressorChecked(CompoundButton button, boolean checked) {
        prefs.edit().putBoolean("pref_compressor_enabled", checked).apply();
        onCompressorEnabled(checked);
    }

    public void onEQEnabled(boolean enabled) {
        RadioHelper.setEnableEQ(getContext(), enabled);
    }

    public void onCompressorEnabled(boolean enabled) {
        RadioHelper.setEnableCompressor(getContext(), enabled);
    }

    /**
     * Always saves the index. Only a real preset (index above 0) is loaded into the tune view, so
     * choosing the manual entry keeps the gains already shown.
     */
    @OnItemSelected
    public void eqItemSelected(Spinner sp, int index) {
        prefs.edit().putInt("pref_selected_eq", index).apply();
        if (index > 0) {
            loadEQ(presets.get(index));
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eq_settings;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.equalizer);
        // The preferences must be open before bindUI, which reads them and whose listeners write
        // to them.
        prefs = getContext().getSharedPreferences(Dependence.APP_NAME, Context.MODE_PRIVATE);
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        // The same listener is handed to the constructor and kept registered until releaseFragment
        // unregisters it.
        radioHelper.register(true);
        bindUI();
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "EQ settings", null);
    }

    @Override
    protected void releaseFragment() {
        radioHelper.unregister();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent, which matches the field's starting value.
        channelHandle = savedInstanceState.getInt(STATE_CHANNEL_HANDLE);
        eqTuneView.setHandle(channelHandle);
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt(STATE_CHANNEL_HANDLE, channelHandle);
    }

    /**
     * These four methods forward one EQConfig parameter each to playback and save nothing;
     * persistence is left to the listeners that call them.
     */
    public void onChangeEQPreamp(float value) {
        RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_PREAMP, value);
    }

    public void onChangeEQBandwidth(float value) {
        RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_BANDWIDTH, value);
    }

    public void onChangeVolumeBalance(float value) {
        RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_BALANCE, value);
    }

    public void onChangeEQVolume(float value) {
        RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_VOLUME, value);
    }

    /**
     * Selecting index 1 loads the flat preset through eqItemSelected. The preamp and bandwidth
     * seek bars already have listeners, so setting them to 0 saves and applies 0.
     */
    @OnClick
    public void btnResetEQClick() {
        spEQPresets.setSelection(1);
        sbPreamp.setProgress(0);
        sbBandwidth.setProgress(0);
        cbCompressor.setChecked(false);
    }

    @OnClick
    public void btnResetBalanceClick() {
        // The stored balance is written directly as 0, the value that maps to position 50.
        seekBalanceView.setPosition(50);
        prefs.edit().putFloat("pref_eq_balance", 0).apply();
    }

    @OnClick
    public void btnBalanceLeftClick() {
        // Balance moves in steps of 1 and volume in steps of 5, on the same 0..100 scale.
        seekBalanceView.addValue(-1);
    }

    @OnClick
    public void btnBalanceRightClick() {
        seekBalanceView.addValue(1);
    }

    @OnClick
    public void onBtnVolDownClick() {
        seekVolumeView.addValue(-5);
    }

    @OnClick
    public void onBtnVolUpClick() {
        seekVolumeView.addValue(5);
    }

    /**
     * eqChanged only applies the gains live and stores nothing. eqSet applies them, stores them as
     * the manual gains and, when asked and the fragment is visible, moves the spinner to the
     * manual entry without animation. That selection saves index 0 and, because index 0 is
     * skipped, it does not reload the gains just set.
     */
    EQTuneView.EQChangeListener eqChangeListener = new EQTuneView.EQChangeListener() {
        @Override
        public void eqChanged(EQPreset preset, boolean isTouching) {
            RadioHelper.setEQPreset(getContext(), preset);
        }

        @Override
        public void eqSet(EQPreset preset, boolean changeSpinner) {
            RadioHelper.setEQPreset(getContext(), preset);
            Prefs.putFloatArray(prefs, "pref_eq_preset_", preset.preset);
            if (changeSpinner && isVisible()) {
                spEQPresets.setSelection(0, false);
            }
        }
    };

    /**
     * Reads EQConfig.EQ_LINES stored gains (0 for any missing) and shows them as an untitled
     * preset; these are the manual gains that eqSet writes.
     */
    public void loadEQ() {
        float gains[] = Prefs.getFloatArray(prefs, "pref_eq_preset_", EQConfig.EQ_LINES, 0);
        EQPreset preset = new EQPreset("", gains);
        eqTuneView.loadPreset(new EQPreset(preset));
    }

    public void loadEQ(EQPreset preset) {
        // Passes a new EQPreset built from the given one, not the list entry itself.
        eqTuneView.loadPreset(new EQPreset(preset));
    }

    /**
     * Programmatic setProgress calls also arrive here, so a reset both saves and applies the new
     * value.
     */
    SeekBar.OnSeekBarChangeListener eqChangePreampListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0..100 maps to 0..1, e.g. 25 becomes 0.25.
            float v = progress / 100f;
            prefs.edit().putFloat("pref_eq_preamp", v).apply();
            onChangeEQPreamp(v);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    SeekBar.OnSeekBarChangeListener eqChangeBandwidthListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float v = progress / 100f;
            // The tune view gets the new bandwidth as well as playback, so its display follows the
            // seek bar.
            eqTuneView.setBandWidth(v);
            prefs.edit().putFloat("pref_eq_bandwidth", v).apply();
            onChangeEQBandwidth(v);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Volume is applied live on every move but saved only when the seek completes.
     */
    ValueSeekView.OnSeekListener eqChangeVolumeListener = new ValueSeekView.OnSeekListener() {
        @Override
        public void onSeek(int progress) {
            // The floor keeps volume above zero, so progress 0 gives 0.01 while 80 gives 0.8.
            float v = Math.max(0.01f, progress / 100f);
            onChangeEQVolume(v);
        }

        @Override
        public void onSeekComplete(int progress) {
            float v = Math.max(0.01f, progress / 100f);
            prefs.edit().putFloat("pref_eq_volume", v).apply();
        }
    };

    /**
     * Maps 0..100 to -1..1, e.g. progress 25 gives 0.25 * 2 - 1 = -0.5. Like volume, it is applied
     * on every move and saved only on completion.
     */
    ValueSeekView.OnSeekListener eqChangeBalanceListener = new ValueSeekView.OnSeekListener() {
        @Override
        public void onSeek(int progress) {
            float v = progress / 100f;
            onChangeVolumeBalance(v * 2 - 1);
        }

        @Override
        public void onSeekComplete(int progress) {
            float v = progress / 100f;
            prefs.edit().putFloat("pref_eq_balance", v * 2 - 1).apply();
        }
    };

    /**
     * Only the start of playback and the last-status report are handled, and both carry the
     * channel handle the tune view needs.
     */
    RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int id, String name) {

        }

        @Override
        public void onBuffering(int percents) {

        }

        @Override
        public void onBufferStatus(int progress) {

        }

        @Override
        public void onStartPlayback(int id, int handle, String name) {
            // The handle is always kept so that saveState can store it, but it reaches the view
            // only while the fragment is visible.
            channelHandle = handle;
            if (isVisible()) {
                eqTuneView.setHandle(handle);
            }
        }

        @Override
        public void onSongInfo(int id, String radioTitle, String songInfo) {

        }

        @Override
        public void onStopPlayback(int id, String radioTitle, boolean isLinkError) {

        }

        @Override
        public void onLastStatus(boolean isPlaying, int id, int handle, String name, String song) {
            // Same handling as onStartPlayback, used for the status report that arrives without a
            // new playback start.
            channelHandle = handle;
            if (isVisible()) {
                eqTuneView.setHandle(handle);
            }
        }
    };
}
