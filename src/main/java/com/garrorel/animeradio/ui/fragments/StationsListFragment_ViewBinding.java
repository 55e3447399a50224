/*
 * Finds R.id.listView in the inflated layout, casts it to ExpandableListView, and assigns it to
 * lvChannels.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListFragment_ViewBinding implements Unbinder {
    private StationsListFragment target;

    public StationsListFragment_ViewBinding(StationsListFragment target, View source) {
        this.target = target;

        target.lvChannels = Utils.findRequiredViewAsType(source, R.id.listView, "field 'lvChannels'", ExpandableListView.class);
    }

    @Override
    public void unbind() {
        StationsListFragment target = this.target;
        // The target is cleared after this check, so a second unbind throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvChannels = null;
    }
}
