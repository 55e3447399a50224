/*
 * Looks up the two edit fields in the dialog's inflated view and assigns them to
 * EditStationDialog, then clears them on unbind. findRequiredViewAsType fails if either id is
 * absent or has another type. unbind may run once only; a second call throws
 * IllegalStateException.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class EditStationDialog_ViewBinding implements Unbinder {
  private EditStationDialog target;

  public EditStationDialog_ViewBinding(EditStationDialog target, View source) {
    this.target = target;

    target.etStationName = Utils.findRequiredViewAsType(source, R.id.etStationName, "field 'etStationName'", EditText.class);
    target.etStreamUrl = Utils.findRequiredViewAsType(source, R.id.etStreamUrl, "field 'etStreamUrl'", EditText.class);
  }

  @Override
  public void unbind() {
    EditStationDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etStationName = null;
    target.etStreamUrl = null;
  }
}
