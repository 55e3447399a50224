/*
 * Connects SleepTimeDialog to its layout by assigning the seek bar and value label fields and
 * attaching click handlers to the cancel, set and six preset buttons. Each handler is a
 * DebouncingOnClickListener, which ignores a click that arrives while an earlier one is still
 * being handled. All six preset buttons call btnTimeClick with the clicked view cast to Button.
 * The binding keeps references to the buttons so that unbind can detach their listeners and drop
 * them; after unbind the dialog's bound fields are null.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class SleepTimeDialog_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value here marks the bindings as already released.
   */
  private SleepTimeDialog target;

  /**
   * Held only so that unbind can remove this view's listener.
   */
  private View btnCancelView;

  private View btnSetView;

  private View btnTime10View;

  private View btnTime15View;

  private View btnTime20View;

  private View btnTime30View;

  private View btnTime45View;

  private View btnTime60View;

  public SleepTimeDialog_ViewBinding(SleepTimeDialog target, View source) {
    this.target = target;

    target.sbTime = Utils.findRequiredViewAsType(source, R.id.sbTime, "field 'sbTime'", SeekBar.class);
    target.tvTimeValue = Utils.findRequiredViewAsType(source, R.id.tvTimeValue, "field 'tvTimeValue'", TextView.class);
    View view;
    // The description string names the handler method, so an error for a missing view says which
    // handler could not be bound.
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'btnCancelClick'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSet, "method 'btnSetClick'");
    btnSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime10, "method 'btnTimeClick'");
    btnTime10View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam checks that the clicked view is a Button before passing it on; the indices and
        // names identify the parameter in any error message.
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime15, "method 'btnTimeClick'");
    btnTime15View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime20, "method 'btnTimeClick'");
    btnTime20View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime30, "method 'btnTimeClick'");
    btnTime30View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime45, "method 'btnTimeClick'");
    btnTime45View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime60, "method 'btnTimeClick'");
    btnTime60View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    SleepTimeDialog target = this.target;
    // A second unbind throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sbTime = null;
    target.tvTimeValue = null;

    // Detaching the listeners means a late click on a view that is still held cannot reach a
    // dialog whose fields are now null.
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnSetView.setOnClickListener(null);
    btnSetView = null;
    btnTime10View.setOnClickListener(null);
    btnTime10View = null;
    btnTime15View.setOnClickListener(null);
    btnTime15View = null;
    btnTime20View.setOnClickListener(null);
    btnTime20View = null;
    btnTime30View.setOnClickListener(null);
    btnTime30View = null;
    btnTime45View.setOnClickListener(null);
    btnTime45View = null;
    btnTime60View.setOnClickListener(null);
    btnTime60View = null;
  }
}
