/*
 * Wires a station row to its StationsListAdapter.ViewHolder: seven views are looked up by resource
 * id and stored on the holder, and the row and its favorite button each get a click and a
 * long-click listener that forward to holder methods. The two listener views are kept in fields
 * because unbind must detach their listeners as well as null the holder's references. Calling
 * unbind twice throws.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StationsListAdapter.ViewHolder target;

  /**
   * Held only so unbind can remove the listeners set on these views.
   */
  private View listItemView;
  private View btnToggleFavoriteView;

  public StationsListAdapter$ViewHolder_ViewBinding(final StationsListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.ivListImage = Utils.findRequiredViewAsType(source, R.id.ivListImage, "field 'ivListImage'", ImageView.class);
    target.ivLabel = Utils.findRequiredViewAsType(source, R.id.ivLabel, "field 'ivLabel'", ImageView.class);
    target.ivFavorite = Utils.findRequiredViewAsType(source, R.id.ivFavorite, "field 'ivFavorite'", ImageView.class);
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvListStationTitle, "field 'tvStationTitle'", TextView.class);
    target.tvListStationUrl = Utils.findRequiredViewAsType(source, R.id.tvListStationUrl, "field 'tvListStationUrl'", TextView.class);
    target.tvBitrate = Utils.findRequiredViewAsType(source, R.id.tvBitrate, "field 'tvBitrate'", TextView.class);
    target.selected = Utils.findRequiredView(source, R.id.selected, "field 'selected'");
    // The same view carries two handlers, so the error text names both methods in case the id is
    // missing.
    view = Utils.findRequiredView(source, R.id.listItem, "method 'onItemClick' and method 'onItemLongClick'");
    listItemView = view;
    // The debouncing base class drops rapid repeat taps before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClick(clicked);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        // Returns the holder's result, which decides whether the press is consumed.
        return target.onItemLongClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnToggleFavorite, "method 'btnToggleFavoriteClick' and method 'btnToggleFavoriteLongClick'");
    btnToggleFavoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnToggleFavoriteClick(clicked);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        return target.btnToggleFavoriteLongClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    StationsListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivListImage = null;
    target.ivLabel = null;
    target.ivFavorite = null;
    target.tvStationTitle = null;
    target.tvListStationUrl = null;
    target.tvBitrate = null;
    target.selected = null;

    // Listeners are removed before the fields are nulled; otherwise the views would keep
    // referencing the holder through the anonymous listeners.
    listItemView.setOnClickListener(null);
    listItemView.setOnLongClickListener(null);
    listItemView = null;
    btnToggleFavoriteView.setOnClickListener(null);
    btnToggleFavoriteView.setOnLongClickListener(null);
    btnToggleFavoriteView = null;
  }
}
