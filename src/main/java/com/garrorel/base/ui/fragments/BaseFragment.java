/*
 * Base fragment that inflates the subclass's layout, binds its views with ButterKnife and drives
 * subclass hooks across the lifecycle. After the activity is created it calls initFragment, then
 * restoreState from the saved bundle or, failing that, from getInternalSaveState. When the view is
 * destroyed it saves into the internal bundle, releases the fragment, clears tooltips and unbinds
 * views. Between onStart and onStop it is registered on the default EventBus. The helper methods
 * cast the host to BaseActivity or RadioActivity, so the fragment must be hosted by one of those.
 */
package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.ui.activities.BaseActivity;
import com.garrorel.base.utils.LogHelper;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    private Unbinder unbinder;

    protected abstract int getLayoutResource();
    protected abstract void initFragment(Bundle savedInstanceState);
    protected abstract void releaseFragment();
    protected abstract void saveState(Bundle outState);
    protected abstract void restoreState(Bundle inState);
    /**
     * Returns null by default, which turns off both the save in onDestroyView and the fallback
     * restore in onActivityCreated; a subclass returns a bundle it keeps to preserve state across
     * view recreation.
     */
    protected Bundle getInternalSaveState() { return null; }

    public void setTitle(int resId) {
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(resId);
    }

    public void setTitle(String title) {
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    public void navigateUp() {
        ((RadioActivity)getActivity()).navigateUp();
    }

    public void hideToolbar() {
        ((RadioActivity)getActivity()).hideToolbar();
    }
    public void showToolbar() {
        ((RadioActivity)getActivity()).showToolbar();
    }

    public void hideControls() {
        ((RadioActivity)getActivity()).hideControls();
    }
    public void showControls() {
        ((RadioActivity)getActivity()).showControls();
    }

    public void showFragment(Fragment fragment, boolean needBackStack) {
        ((BaseActivity)getActivity()).showFragment(fragment, needBackStack, R.id.container);
    }

    /**
     * Looks up a fragment whose tag equals the class's full name, so it matches only fragments
     * added under that tag.
     */
    public boolean isFragmentVisible(Class cls) {
        return getActivity().getSupportFragmentManager().findFragmentByTag(cls.getName()) != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        View v = inflater.inflate(getLayoutResource(), container, false);
        bindBaseUI(v);
        return v;
    }

    public void bindBaseUI(View v) {
        unbinder = ButterKnife.bind(this, v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogHelper.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        initFragment(savedInstanceState);
        // initFragment always runs first, so restoreState can rely on whatever it sets up.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if (getInternalSaveState() != null) {
            restoreState(getInternalSaveState());
        }
    }

    @Override
    public void onDestroyView() {
        LogHelper.d(TAG, "onDestroyView");
        // Saves into the internal bundle before the views are released; the null check in
        // onSaveInstanceState skips this when no internal bundle is provided.
        onSaveInstanceState(getInternalSaveState());
        super.onDestroyView();
        releaseFragment();
        Tooltip.removeAll(getContext());
        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogHelper.d(TAG, "onSaveInstanceState");
        // A null bundle means there is nowhere to save, so neither super nor saveState is called.
        if (outState == null)
            return;
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onStart() {
        LogHelper.d(TAG, "onStart");
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        LogHelper.d(TAG, "onStop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
    }

}
