package com.garrorel.animeradio;

import com.garrorel.animeradio.data.RadioList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Field instance = RadioList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppHost.startStation();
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
