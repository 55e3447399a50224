/*
 * Connects a ControlsFragment to the views in its layout and routes their clicks back to it. The
 * constructor looks up each required view by id, checks its type and stores it in the matching
 * fragment field. Eight of those views also get a click listener that calls the fragment's
 * handler. It keeps its own reference to each clickable view so that unbind() can detach the
 * listeners after the fragment's fields are cleared. unbind() may run only once; a second call
 * throws IllegalStateException.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.SpectrumView;

public class ControlsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views and the clicks. unbind() sets it to null, and that null is
   * how a repeated unbind() is detected.
   */
  private ControlsFragment target;

  /**
   * Clickable views are held here as well as in the fragment, because unbind() nulls the fragment
   * fields before it removes the listeners.
   */
  private View btnPlayClickView;

  private View btnStopClickView;

  private View btnNextClickView;

  private View btnPrevClickView;

  private View btnRandomClickView;

  private View btnEQClickView;

  private View ivFABClickView;

  private View textsClickView;

  /**
   * source is the root of the inflated layout. findRequiredView throws if an id is absent, and the
   * message names the field and handler that needed it. The castView and findRequiredViewAsType
   * calls also fail when a view is not of the expected class.
   */
  public ControlsFragment_ViewBinding(final ControlsFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayClickView = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, then calls
    // doClick, which passes the clicked view on to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    btnStopClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnStopClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    btnNextClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnNextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    btnPrevClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrevClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    btnRandomClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRandomClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = Utils.castView(view, R.id.btnEQ, "field 'btnEQ'", ImageButton.class);
    btnEQClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnEQClick(p0);
      }
    });
    // Titles are only bound and type-checked. They get no click listener, so they have no entry
    // among the stored click views.
    target.tvTrackTitle = Utils.findRequiredViewAsType(source, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivFAB, "field 'ivFAB' and method 'onFabClick'");
    target.ivFAB = Utils.castView(view, R.id.ivFAB, "field 'ivFAB'", ImageView.class);
    ivFABClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onFabClick takes no argument, so the clicked view is dropped here. onTextsClick below
        // does the same.
        target.onFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.textsView, "field 'textsView' and method 'onTextsClick'");
    // textsView is stored as found, with no cast to a narrower view type.
    target.textsView = view;
    textsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTextsClick();
      }
    });
    target.pbBuffer = Utils.findRequiredViewAsType(source, R.id.pbBuffer, "field 'pbBuffer'", ProgressBar.class);
    target.spectrumView = Utils.findRequiredViewAsType(source, R.id.spectrumView, "field 'spectrumView'", SpectrumView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field cleared before any other work, so a second
    // unbind() hits the guard.
    ControlsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPlay = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnRandom = null;
    target.btnEQ = null;
    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.ivFAB = null;
    target.textsView = null;
    target.pbBuffer = null;
    target.spectrumView = null;

    // Listeners are removed through the views held here, since the fragment's fields are already
    // null at this point.
    btnPlayClickView.setOnClickListener(null);
    btnPlayClickView = null;
    btnStopClickView.setOnClickListener(null);
    btnStopClickView = null;
    btnNextClickView.setOnClickListener(null);
    btnNextClickView = null;
    btnPrevClickView.setOnClickListener(null);
    btnPrevClickView = null;
    btnRandomClickView.setOnClickListener(null);
    btnRandomClickView = null;
    btnEQClickView.setOnClickListener(null);
    btnEQClickView = null;
    ivFABClickView.setOnClickListener(null);
    ivFABClickView = null;
    textsClickView.setOnClickListener(null);
    textsClickView = null;
  }
}
