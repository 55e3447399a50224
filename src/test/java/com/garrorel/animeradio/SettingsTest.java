/*
 * Robolectric tests of the settings screen reached from the toolbar. One changes settings through
 * the real preference rows while a stream plays. It then checks that list sorting changes at once,
 * and that proxy use and the BASS net buffer change on the next play after a stop. The other
 * checks that opening the screen stores the default values the app reads. openSettings returns the
 * PrefsFragment, and row scrolls a preference into view so clicks and key events go through the
 * widget the user would touch.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.ui.fragments.PrefsFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import radiostation.StationServer;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsChangedOnTheScreenReachTheNextPlayAndTheList() throws Exception {
        RadioActivity activity = openApp();
        // The station stand-in answers any request, so a second one stands for the proxy
        StationServer proxy = new StationServer(0);
        // The server is created with port 0, and its actual port is read back after start for the
        // proxy setting.
        proxy.start();
        try {
            activity.findViewById(R.id.btnPlay).performClick();
            // Playback counts as started once the stop button shows, polled for up to 10 s.
            assertTrue(AppHost.runUntil(() -> playing(activity), 10000));
            // The default net buffer of 5000 is applied at the first play.
            assertEquals(5000, BASS.BASS_GetConfig(BASS.BASS_CONFIG_NET_BUFFER));

            // While the station plays: proxy on, its server, a bigger net buffer, sort by name
            PreferenceFragmentCompat screen = openSettings(activity);
            // Turning use_proxy on enables the proxy_server row, whose click opens an edit dialog.
            row(screen, "use_proxy").performClick();
            row(screen, "proxy_server").performClick();
            AppHost.run(100);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText("localhost:" + proxy.getPort());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            View netBuffer = row(screen, "pref_net_buffer_size");
            // The row needs focus to receive the key events.
            netBuffer.requestFocus();
            for (int i = 0; i < 6; i++)
                netBuffer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            row(screen, "pref_sort_by_name").performClick();
            assertEquals(8000, Prefs.getPrefs(activity).getInt("pref_net_buffer_size", 0));
            // Leaving the screen must re-sort the station list without a restart.
            activity.onBackPressed();
            AppHost.run(300);
            // Each group appears as its title, a colon and its station names in name order, each
            // followed by a comma, with groups separated by a space.
            assertEquals("J-Pop:Anison Hits,J-Pop Wave,Sakura FM, OST:Game Tunes,OST Symphony, "
                    + "Stations:Lo-Fi Otaku,Tokyo Beat, ", shown(activity));

            // The stop ends the idle service; the next play builds a new player with the settings
            int direct = AppHost.station.getConnections();
            activity.findViewById(R.id.btnStop).performClick();
            AppHost.run(300);
            // Stopping ends the idle service, so the next play builds a new player that reads the
            // changed settings.
            assertNull(AppHost.service);
            activity.findViewById(R.id.btnPlay).performClick();
            assertTrue(AppHost.runUntil(() -> proxy.getConnections() == 1, 10000));
            // An unchanged station count means the only new connection went to the proxy.
            assertEquals(direct, AppHost.station.getConnections());
            assertEquals(8000, BASS.BASS_GetConfig(BASS.BASS_CONFIG_NET_BUFFER));

            // Proxy off: the server stays set but the next play goes direct
            activity.findViewById(R.id.btnStop).performClick();
            screen = openSettings(activity);
            row(screen, "use_proxy").performClick();
            // With use_proxy off the server row is disabled but keeps its value.
            assertFalse(row(screen, "proxy_server").isEnabled());
            activity.onBackPressed();
            AppHost.run(300);
            activity.findViewById(R.id.btnPlay).performClick();
            // This play goes straight to the station, one connection past the saved count, while
            // the proxy count stays at 1.
            assertTrue(AppHost.runUntil(() -> AppHost.station.getConnections() == direct + 1, 10000));
            assertEquals(1, proxy.getConnections());
        } finally {
            // The proxy is stopped even when an assertion fails.
            proxy.stop();
        }
    }

    @Test
    public void screenStoresTheDefaultsTheCodeReads() throws Exception {
        RadioActivity activity = openApp();
        // The defaults are checked after the screen has opened.
        openSettings(activity);
        SharedPreferences prefs = Prefs.getPrefs(activity);
        // pref_look_for_track_image (default true) is set off by the test base
        String[] trueKeys = {"pref_pause_on_unplug", "pref_lockscreen_notification",
                "pref_enable_lockscreen_controls"};
        String[] falseKeys = {"pref_pause_on_lost_audio_focus", "pref_keep_try_reconnect", "use_proxy",
                "pref_show_buffer_bar", "pref_sort_by_name"};
        // getAll().get is used instead of getBoolean, so a key that was never stored yields null
        // and fails, instead of passing on a fallback value.
        for (String key : trueKeys)
            assertEquals(key, Boolean.TRUE, prefs.getAll().get(key));
        for (String key : falseKeys)
            assertEquals(key, Boolean.FALSE, prefs.getAll().get(key));
        // The proxy server default is stored as an empty string, not left absent.
        assertEquals("", prefs.getAll().get("proxy_server"));
        assertEquals(50, prefs.getInt("pref_audio_dev_buffer_size", 0));
        assertEquals(5000, prefs.getInt("pref_net_buffer_size", 0));
        assertEquals(10000, prefs.getInt("pref_stuck_buffer_timeout", 0));
    }

    private static boolean playing(RadioActivity activity) {
        return activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE;
    }

    /**
     * After the menu action, 300 ms let the fragment transaction finish before the fragment is
     * looked up.
     */
    private static PreferenceFragmentCompat openSettings(RadioActivity activity) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        AppHost.run(300);
        return (PreferenceFragmentCompat) activity.findFragmentByClass(PrefsFragment.class);
    }

    /** The row of the preference as the screen shows it, scrolled into view. */
    private static View row(PreferenceFragmentCompat screen, String key) throws Exception {
        RecyclerView list = screen.getListView();
        // The adapter maps the preference key to its list position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Scrolling and then waiting gives the row a bound view holder; without that,
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        AppHost.run(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
