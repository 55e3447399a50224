package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.base.R;

/**
 * The settings screen, on the app's one preferences file, so the service and the list read what
 * is changed here.
 */
public class PrefsFragment extends PreferenceFragmentCompat {

    public static Fragment getInstance() {
        return new PrefsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(Dependence.APP_NAME);
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
