/*
 * The constructor must run once the fragment's view exists: findRequiredViewAsType looks up
 * listView inside source as a StickyListHeadersListView. unbind nulls both the fragment's field
 * and this binding's own target reference.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Assigns the fragment's history list view field, and clears it again on unbind.
 */
public class HistoryFragment_ViewBinding implements Unbinder {
    private HistoryFragment target;

    public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", StickyListHeadersListView.class);
    }

    @Override
    public void unbind() {
        HistoryFragment target = this.target;
        // A second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, which is what lets the null check catch a repeated call.
        this.target = null;

        target.listView = null;
    }
}
