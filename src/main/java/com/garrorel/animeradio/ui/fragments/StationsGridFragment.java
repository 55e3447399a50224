/*
 * Shows the stations as a four-column grid. initFragment gives the bound RecyclerView a grid
 * layout and a new StationsDockAdapter, and the menu comes from player_menu. The fragment saves,
 * restores and releases nothing.
 */
package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.ui.fragments.BaseFragmentWithMenu;

public class StationsGridFragment extends BaseFragmentWithMenu {

    @BindView(R.id.rvStations)
    RecyclerView rvStations;

    public StationsGridFragment() {
    }

    public static Fragment getInstance() {
        return new StationsGridFragment();
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Span count 4 places four stations per row, so ten stations fill two full rows plus two
        // cells of a third.
        rvStations.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rvStations.setAdapter(new StationsDockAdapter());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_stations_grid;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.player_menu;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void setupOptionsMenu(Menu menu) {
    }

    @Override
    protected void releaseFragment() {

    }
}
