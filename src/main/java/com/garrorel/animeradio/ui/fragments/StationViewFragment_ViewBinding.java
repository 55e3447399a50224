/*
 * Attaches the station view's two text views and image view to a StationViewFragment and clears
 * them on unbind. The constructor throws if any of the three ids is missing or has the wrong type.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationViewFragment_ViewBinding implements Unbinder {
  private StationViewFragment target;

  public StationViewFragment_ViewBinding(StationViewFragment target, View source) {
    this.target = target;

    target.tvTrackTitle = Utils.findRequiredViewAsType(source, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    StationViewFragment target = this.target;
    // unbind runs once; a second call throws here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.ivImage = null;
  }
}
