package com.garrorel.animeradio;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;
import com.garrorel.basslib.player.BASSMediaPlayer;

import org.greenrobot.eventbus.EventBus;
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

    /**
     * Drops what a new process of the app would not have: the RadioList, the list's saved state, and
     * the broadcast manager and event bus with the receivers of the earlier tests' screens.
     */
    protected static void newProcess() throws Exception {
        setStatic(RadioList.class, "instance", null);
        setStatic(StationsListFragment.class, "saveState", new Bundle());
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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

    /** The groups and stations the list shows, as "Group:Station,Station, ". */
    protected static String shown(RadioActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.listView)).getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.append(((GroupItem) adapter.getGroup(g)).name).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.append(((RadioChannel) adapter.getChild(g, c)).name).append(',');
            }
            shown.append(' ');
        }
        return shown.toString();
    }

    /** The row of the named station as the list shows it. */
    protected static View row(RadioActivity activity, String name) throws Exception {
        AppHost.run(100);
        ExpandableListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvListStationTitle);
            if (title != null && name.equals(title.getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError(name + " not shown");
    }

    /** The service's player, or null. */
    protected static BASSMediaPlayer player() throws Exception {
        return AppHost.service == null ? null : (BASSMediaPlayer) field(AppHost.service.get(), "radioPlayer");
    }

    /** The handle of the stream the player holds, or 0. */
    protected static int handle() {
        try {
            return player() == null ? 0 : player().getHandle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object, or a static field of a class, however private. */
    protected static Object field(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }
}
