/*
 * Connects a DockModeFragment to the views of its inflated layout and routes button clicks back to
 * it. The constructor looks up each required id under the given root view, casts it to the
 * expected widget type and stores it in the fragment's fields. For the nine clickable views it
 * also attaches a debouncing click listener that forwards to a fragment handler, and keeps the
 * view so the listener can be removed later. Calling unbind once clears every fragment field and
 * detaches every listener; a second call throws.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.SpectrumView;

public class DockModeFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; set to null by unbind, which is how a repeated unbind is detected.
   */
  private DockModeFragment target;

  /**
   * Each view* field holds a view that received a click listener, so unbind can detach it; views
   * bound without a listener get no such handle.
   */
  private View viewBtnPlay;

  private View viewBtnStop;

  private View viewBtnNext;

  private View viewBtnPrev;

  private View viewBtnClose;

  private View viewBtnHelp;

  private View viewBtnRandom;

  private View viewBtnEQ;

  private View viewTvTrackTitle;

  /**
   * The source must already contain every id below. findRequiredView throws IllegalStateException,
   * with the quoted field and method names in its message, when an id is missing, and castView
   * throws when the view has another type, so a layout that drops or retypes an id fails here at
   * bind time rather than later in the fragment.
   */
  public DockModeFragment_ViewBinding(final DockModeFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    viewBtnPlay = view;
    // DebouncingOnClickListener ignores clicks that come too soon after a previous one, then
    // doClick passes the clicked view to the fragment's handler. This anonymous listener holds a
    // reference to target, which is why unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnPlayClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    viewBtnStop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnStopClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    viewBtnNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnNextClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    viewBtnPrev = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnPrevClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnCloseClick'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
    viewBtnClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnCloseClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHelp, "field 'btnHelp' and method 'btnHelpClick'");
    target.btnHelp = Utils.castView(view, R.id.btnHelp, "field 'btnHelp'", ImageButton.class);
    viewBtnHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnHelpClick(clicked);
      }
    });
    // The handler name here breaks the btnXxxClick pattern, and the description string must name
    // onBtnRandomClick to match.
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    viewBtnRandom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnRandomClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = Utils.castView(view, R.id.btnEQ, "field 'btnEQ'", ImageButton.class);
    viewBtnEQ = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnEQClick(clicked);
      }
    });
    // The track title is a TextView rather than an ImageButton, and its handler onTextsClick takes
    // no argument, so the clicked view is dropped.
    view = Utils.findRequiredView(source, R.id.tvTrackTitle, "field 'tvTrackTitle' and method 'onTextsClick'");
    target.tvTrackTitle = Utils.castView(view, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    viewTvTrackTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTextsClick();
      }
    });
    // The views from here on get no listener. findRequiredViewAsType does the lookup and the cast
    // in one call and fails the same way; controlsLine, tooltipAnchorCenter and mainControls are
    // looked up as plain View without a cast.
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    target.spectrumView = Utils.findRequiredViewAsType(source, R.id.spectrumView, "field 'spectrumView'", SpectrumView.class);
    target.controlsLine = Utils.findRequiredView(source, R.id.controlsLine, "field 'controlsLine'");
    target.vsBackground = Utils.findRequiredViewAsType(source, R.id.vsBackground, "field 'vsBackground'", ViewSwitcher.class);
    target.ivBlurredImage1 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage1, "field 'ivBlurredImage1'", ImageView.class);
    target.ivBlurredImage2 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage2, "field 'ivBlurredImage2'", ImageView.class);
    target.rvStations = Utils.findRequiredViewAsType(source, R.id.rvStations, "field 'rvStations'", RecyclerView.class);
    target.tooltipAnchorCenter = Utils.findRequiredView(source, R.id.tooltipAnchorCenter, "field 'tooltipAnchorCenter'");
    target.mainControls = Utils.findRequiredView(source, R.id.mainControls, "field 'mainControls'");
  }

  @Override
  public void unbind() {
    // The field is read into a local and then cleared, so the first call proceeds and any later
    // call finds null and throws "Bindings already cleared."
    DockModeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment holds no references to its views; fragment code that runs after
    // unbind must not use these fields.
    target.btnPlay = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnClose = null;
    target.btnHelp = null;
    target.btnRandom = null;
    target.btnEQ = null;
    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.spectrumView = null;
    target.controlsLine = null;
    target.vsBackground = null;
    target.ivBlurredImage1 = null;
    target.ivBlurredImage2 = null;
    target.rvStations = null;
    target.tooltipAnchorCenter = null;
    target.mainControls = null;

    // Each listener is removed so the views no longer keep the fragment reachable through the
    // captured target, and the handles are then cleared.
    viewBtnPlay.setOnClickListener(null);
    viewBtnPlay = null;
    viewBtnStop.setOnClickListener(null);
    viewBtnStop = null;
    viewBtnNext.setOnClickListener(null);
    viewBtnNext = null;
    viewBtnPrev.setOnClickListener(null);
    viewBtnPrev = null;
    viewBtnClose.setOnClickListener(null);
    viewBtnClose = null;
    viewBtnHelp.setOnClickListener(null);
    viewBtnHelp = null;
    viewBtnRandom.setOnClickListener(null);
    viewBtnRandom = null;
    viewBtnEQ.setOnClickListener(null);
    viewBtnEQ = null;
    viewTvTrackTitle.setOnClickListener(null);
    viewTvTrackTitle = null;
  }
}
