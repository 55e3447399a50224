/*
 * Binds a list header row to its StationsListAdapter.HeaderViewHolder: the constructor finds the
 * title, expand icon, play icon and count views by resource id and stores them on the holder,
 * failing if one is missing or has the wrong type, and unbind sets them back to null.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private StationsListAdapter.HeaderViewHolder target;

  public StationsListAdapter$HeaderViewHolder_ViewBinding(StationsListAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.tvHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tvHeaderTitle, "field 'tvHeaderTitle'", TextView.class);
    target.ivExpand = Utils.findRequiredViewAsType(source, R.id.ivExpand, "field 'ivExpand'", ImageView.class);
    target.ivPlay = Utils.findRequiredViewAsType(source, R.id.ivPlay, "field 'ivPlay'", ImageView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    StationsListAdapter.HeaderViewHolder target = this.target;
    // Bindings can be cleared only once; a second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHeaderTitle = null;
    target.ivExpand = null;
    target.ivPlay = null;
    target.tvCount = null;
  }
}
