/*
 * Binds the rvStations view to StationsGridFragment.rvStations, failing if it is missing or not a
 * RecyclerView. unbind nulls it again, and a second unbind throws IllegalStateException.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsGridFragment_ViewBinding implements Unbinder {
  private StationsGridFragment target;

  public StationsGridFragment_ViewBinding(StationsGridFragment target, View source) {
    this.target = target;

    target.rvStations = Utils.findRequiredViewAsType(source, R.id.rvStations, "field 'rvStations'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    StationsGridFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvStations = null;
  }
}
