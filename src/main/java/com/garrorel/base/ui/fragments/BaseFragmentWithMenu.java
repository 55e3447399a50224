package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A BaseFragment with its own options menu: getMenuResource is inflated into the activity's menu,
 * then setupOptionsMenu gets the menu to wire its items.
 */
public abstract class BaseFragmentWithMenu extends BaseFragment {

    protected abstract int getMenuResource();
    protected abstract void setupOptionsMenu(Menu menu);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResource(), menu);
        setupOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
