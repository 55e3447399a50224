package com.garrorel.animeradio;

import android.os.Bundle;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Each test gets a new app process as far as the app can tell: the RadioList singleton is
 * dropped, the station stand-in runs, and the service ends with the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    @Before
    public void startApp() throws Exception {
        newProcess();
        // Track artwork is looked up on a web page that can't be reached from here.
        Prefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_look_for_track_image", false).commit();
        AppHost.startStation();
    }

    /** Drops what a new process of the app would not have: the RadioList and the list's saved state. */
    protected static void newProcess() throws Exception {
        Field instance = RadioList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field saveState = StationsListFragment.class.getDeclaredField("saveState");
        saveState.setAccessible(true);
        saveState.set(null, new Bundle());
    }

    @After
    public void stopApp() {
        AppHost.shutdown();
    }

    protected static RadioActivity openApp() throws Exception {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        AppHost.run(300);
        return activity;
    }
}
