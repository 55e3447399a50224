/*
 * Assigns the RecyclerView with id rvList from the given view to the rvList field of
 * ImportStationsDialog, and clears that field on unbind. Calling unbind twice throws
 * IllegalStateException, because the first call drops the target reference.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class ImportStationsDialog_ViewBinding implements Unbinder {
  private ImportStationsDialog target;

  public ImportStationsDialog_ViewBinding(ImportStationsDialog target, View source) {
    this.target = target;

    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ImportStationsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
  }
}
