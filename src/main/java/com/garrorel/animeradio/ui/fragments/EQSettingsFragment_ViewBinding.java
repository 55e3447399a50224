/*
 * Connects the equalizer screen's views to an EQSettingsFragment. The constructor looks up each
 * required view in the inflated layout and stores typed references in the fragment's fields. It
 * also attaches listeners that pass check, selection and click events to the fragment's handler
 * methods. Every view that gets a listener is also kept in a field of this object so unbind can
 * detach it later. unbind belongs after the constructor and runs once: it nulls the fragment's
 * view fields, removes each listener and drops the held views, and a second call throws
 * IllegalStateException.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;

public class EQSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views and events; unbind sets it to null, and that null is how a
   * repeated unbind is detected.
   */
  private EQSettingsFragment target;

  /**
   * Fields like this one hold each listener-carrying view so unbind can clear its listener; the
   * fragment gets its own typed reference only for the two switches and the spinner.
   */
  private View cbEqualizerView;

  private View cbCompressorView;

  private View spEQPresetsView;

  private View btnResetBalanceView;

  private View btnPrevPresetView;

  private View btnNextPresetView;

  private View btnResetEQView;

  private View btnVolUpView;

  private View btnVolDownView;

  private View btnBalanceLeftView;

  private View btnBalanceRightView;

  public EQSettingsFragment_ViewBinding(final EQSettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source; the description string names the
    // field and method and shows up in that error message.
    view = Utils.findRequiredView(source, R.id.cbEqualizer, "field 'cbEqualizer' and method 'onEqualizerChecked'");
    // castView fails with a message naming the field if the view found under this id is not a
    // SwitchCompat.
    target.cbEqualizer = Utils.castView(view, R.id.cbEqualizer, "field 'cbEqualizer'", SwitchCompat.class);
    cbEqualizerView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The button and its new checked state are passed straight through; all reaction to the
        // toggle lives in the fragment.
        target.onEqualizerChecked(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbCompressor, "field 'cbCompressor' and method 'onCompressorChecked'");
    target.cbCompressor = Utils.castView(view, R.id.cbCompressor, "field 'cbCompressor'", SwitchCompat.class);
    cbCompressorView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCompressorChecked(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.spEQPresets, "field 'spEQPresets' and method 'eqItemSelected'");
    target.spEQPresets = Utils.castView(view, R.id.spEQPresets, "field 'spEQPresets'", Spinner.class);
    spEQPresetsView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // castParam converts the AdapterView argument to Spinner before handing it over; only the
        // position is forwarded, and the row view and row id are dropped.
        target.eqItemSelected(Utils.castParam(p0, "onItemSelected", 0, "eqItemSelected", 0, Spinner.class), p2);
      }

      // Losing the selection calls nothing, so the fragment keeps acting on the last preset it was
      // given.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // These five views get field references but no listeners, so unbind only has to null them.
    target.sbPreamp = Utils.findRequiredViewAsType(source, R.id.sbPreamp, "field 'sbPreamp'", SeekBar.class);
    target.sbBandwidth = Utils.findRequiredViewAsType(source, R.id.sbBandwidth, "field 'sbBandwidth'", SeekBar.class);
    target.seekVolumeView = Utils.findRequiredViewAsType(source, R.id.seekVolumeView, "field 'seekVolumeView'", ValueSeekView.class);
    target.seekBalanceView = Utils.findRequiredViewAsType(source, R.id.seekBalanceView, "field 'seekBalanceView'", ValueSeekView.class);
    target.eqTuneView = Utils.findRequiredViewAsType(source, R.id.eqTuneView, "field 'eqTuneView'", EQTuneView.class);
    // Buttons are not stored in the fragment; only their handler is wired, which is why the
    // description names a method and no field.
    view = Utils.findRequiredView(source, R.id.btnResetEQ, "method 'btnResetEQClick'");
    btnResetEQView = view;
    // DebouncingOnClickListener shares one enabled flag across all its instances, so a second
    // click on any debounced button arriving before that flag is reset is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetEQClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrevPreset, "method 'onPrevPresetClick'");
    btnPrevPresetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNextPreset, "method 'onNextPresetClick'");
    btnNextPresetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnResetBalance, "method 'btnResetBalanceClick'");
    btnResetBalanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetBalanceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVolUp, "method 'onBtnVolUpClick'");
    btnVolUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVolUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVolDown, "method 'onBtnVolDownClick'");
    btnVolDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVolDownClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBalanceLeft, "method 'btnBalanceLeftClick'");
    btnBalanceLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBalanceLeftClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBalanceRight, "method 'btnBalanceRightClick'");
    btnBalanceRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBalanceRightClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local lets this.target be nulled first while the fragment's fields are still
    // reachable for clearing.
    EQSettingsFragment target = this.target;
    // A second unbind call finds target already null and stops here before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's references lets the old view hierarchy be collected even if the
    // fragment object outlives it.
    target.cbEqualizer = null;
    target.cbCompressor = null;
    target.spEQPresets = null;
    target.sbPreamp = null;
    target.sbBandwidth = null;
    target.seekVolumeView = null;
    target.seekBalanceView = null;
    target.eqTuneView = null;

    ((CompoundButton) cbEqualizerView).setOnCheckedChangeListener(null);
    cbEqualizerView = null;
    ((CompoundButton) cbCompressorView).setOnCheckedChangeListener(null);
    cbCompressorView = null;
    ((AdapterView<?>) spEQPresetsView).setOnItemSelectedListener(null);
    spEQPresetsView = null;
    // Listeners are removed before the view is dropped because each anonymous listener captures
    // target and would otherwise keep the fragment reachable from the view.
    btnResetEQView.setOnClickListener(null);
    btnResetEQView = null;
    btnPrevPresetView.setOnClickListener(null);
    btnPrevPresetView = null;
    btnNextPresetView.setOnClickListener(null);
    btnNextPresetView = null;
    btnResetBalanceView.setOnClickListener(null);
    btnResetBalanceView = null;
    btnVolUpView.setOnClickListener(null);
    btnVolUpView = null;
    btnVolDownView.setOnClickListener(null);
    btnVolDownView = null;
    btnBalanceLeftView.setOnClickListener(null);
    btnBalanceLeftView = null;
    btnBalanceRightView.setOnClickListener(null);
    btnBalanceRightView = null;
  }
}
