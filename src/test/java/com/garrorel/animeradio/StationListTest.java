/*
 * Drives the app through its UI under Robolectric: toolbar menu items, the search view, the group
 * filter dialog, list rows and their star buttons, station dialogs and the help tooltip. Results
 * are read back through shown() and the RadioList singleton, after AppHost.run has been called.
 * Checks that must outlast a restart go through openNewApp, so what they assert was stored rather
 * than held in memory.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.tooltip.Tooltip;

public class StationListTest extends AppTestBase {

    @Test
    public void searchNarrowsTheListAndCloseClearsIt() throws Exception {
        RadioActivity activity = openNewApp();
        SearchView search = (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
        // The search button expands the SearchView; only then is its text field used.
        search.findViewById(R.id.search_button).performClick();
        EditText text = search.findViewById(R.id.search_src_text);

        // Apostrophes and case are dropped
        text.setText("O'TA");
        AppHost.run(100);
        // "O'TA" searches as "ota", which only Lo-Fi Otaku holds, and the toast reports the count.
        assertEquals("Stations:Lo-Fi Otaku, ", shown(activity));
        assertEquals("Found 1", ShadowToast.getTextOfLatestToast());
        // One letter clears the search while typing
        text.setText("k");
        AppHost.run(100);
        assertEquals(7, RadioList.getInstance().getList().size());
        text.setText("ku");
        AppHost.run(100);
        // "ku" keeps Sakura FM and Lo-Fi Otaku, each under its own group; OST, with neither, drops
        // out.
        assertEquals("J-Pop:Sakura FM, Stations:Lo-Fi Otaku, ", shown(activity));
        assertEquals("Found 2", ShadowToast.getTextOfLatestToast());

        search.findViewById(R.id.search_close_btn).performClick();
        AppHost.run(100);
        // The close button reaches RadioList: its search text is empty again and all seven are
        // listed.
        assertEquals("", RadioList.getInstance().getSearchText());
        assertEquals(7, RadioList.getInstance().getList().size());
    }

    @Test
    public void groupFilterKeepsTheChosenGroups() throws Exception {
        RadioActivity activity = openNewApp();
        menu(activity).performIdentifierAction(R.id.action_filter, 0);
        AppHost.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is OST: checked at first; unchecking it and confirming hides OST and keeps J-Pop
        // and Stations.
        assertTrue(dialog.getListView().isItemChecked(1));
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("J-Pop:Sakura FM,J-Pop Wave,Anison Hits, Stations:Tokyo Beat,Lo-Fi Otaku, ", shown(activity));

        menu(activity).performIdentifierAction(R.id.action_filter, 0);
        AppHost.run(100);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopened, the dialog keeps OST unchecked; checking it again and confirming brings all
        // seven back.
        assertFalse(dialog.getListView().isItemChecked(1));
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(7, RadioList.getInstance().getList().size());
    }

    @Test
    public void favoriteStaysAcrossANewRadioList() throws Exception {
        RadioActivity activity = openNewApp();
        row(activity, "Anison Hits").findViewById(R.id.btnToggleFavorite).performClick();
        AppHost.run(100);
        // The star moves Anison Hits out of J-Pop into a new Favorites group, shown first.
        assertEquals("Favorites:Anison Hits, J-Pop:Sakura FM,J-Pop Wave, OST:OST Symphony,Game Tunes, "
                + "Stations:Tokyo Beat,Lo-Fi Otaku, ", shown(activity));
        // The new group comes closed, the groups that were open stay open; the user opens it
        ExpandableListView list = activity.findViewById(R.id.listView);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        list.expandGroup(0);
        // A tap on a favorite's star only tells how to remove it
        row(activity, "Anison Hits").findViewById(R.id.btnToggleFavorite).performClick();
        AppHost.run(100);
        assertEquals(activity.getString(R.string.fav_remove_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, RadioList.getInstance().getFavorites().size());

        activity = openNewApp();
        // 23 characters are exactly "Favorites:" (10), "Anison Hits" (11) and ", " (2), so only
        // the first group is compared.
        assertEquals("Favorites:Anison Hits, ", shown(activity).substring(0, 23));
        list = activity.findViewById(R.id.listView);
        // After the new process Favorites, opened by expandGroup before, is open, while J-Pop,
        // open before, comes closed.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        // A long press on the star is what removes the favorite.
        row(activity, "Anison Hits").findViewById(R.id.btnToggleFavorite).performLongClick();
        AppHost.run(100);
        assertEquals(0, RadioList.getInstance().getFavorites().size());
        // 40 characters cover the whole J-Pop group, 6 + 10 + 11 + 12 + 1, with Anison Hits back
        // at its end.
        assertEquals("J-Pop:Sakura FM,J-Pop Wave,Anison Hits, ", shown(activity).substring(0, 40));
        activity = openNewApp();
        assertEquals(0, RadioList.getInstance().getFavorites().size());
    }

    @Test
    public void customStationAddedEditedAndDeletedStaysSo() throws Exception {
        RadioActivity activity = openNewApp();
        menu(activity).performIdentifierAction(R.id.item_add, 0);
        fillStationDialog("My Anime FM", "http://localhost:" + AppHost.STATION_PORT + "/mine");
        // A custom station shows in its own My stations group, ahead of J-Pop; 25 characters take
        // just that group.
        assertEquals("My stations:My Anime FM, ", shown(activity).substring(0, 25));

        activity = openNewApp();
        assertEquals("My stations:My Anime FM, ", shown(activity).substring(0, 25));
        row(activity, "My Anime FM").performLongClick();
        // For a custom station item 0 opens the edit dialog, prefilled with the name, item 1
        // shares and item 2 deletes after a confirm; for a bundled station, in the test below, 0
        // copies the stream, 1 shares and 2 opens the site.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.run(100);
        assertEquals("My Anime FM", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etStationName)).getText().toString());
        // Only the name is typed; null leaves the prefilled URL, which the asserts after the
        // restart find unchanged, with still one custom station, so an edit replaces rather than
        // adds.
        fillStationDialog("Our $1 Anime FM", null);
        assertEquals("My stations:Our $1 Anime FM, ", shown(activity).substring(0, 29));

        activity = openNewApp();
        RadioChannel custom = RadioList.getInstance().getCustomChannels().get(0);
        assertEquals("Our $1 Anime FM", custom.name);
        assertEquals("http://localhost:" + AppHost.STATION_PORT + "/mine", custom.stream);
        assertEquals(1, RadioList.getInstance().getCustomChannels().size());

        row(activity, "Our $1 Anime FM").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The started intent wraps an inner one in EXTRA_INTENT whose text starts with "Listen to"
        // and the station name.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to Our $1 Anime FM"));

        row(activity, "Our $1 Anime FM").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // With its one station gone, My stations is gone too and J-Pop leads.
        assertEquals("J-Pop:", shown(activity).substring(0, 6));
        activity = openNewApp();
        assertEquals(0, RadioList.getInstance().getCustomChannels().size());
    }

    @Test
    public void bundledStationMenuCopiesSharesAndOpensTheSite() throws Exception {
        RadioActivity activity = openNewApp();
        row(activity, "J-Pop Wave").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the stream address on the clipboard as the first item's text.
        assertEquals("http://localhost:" + AppHost.STATION_PORT + "/jpop-wave", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(activity, "J-Pop Wave").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to J-Pop Wave"));

        row(activity, "J-Pop Wave").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // For this station the site address is the stream address with a trailing slash.
        assertEquals("http://localhost:" + AppHost.STATION_PORT + "/jpop-wave/", site.getDataString());
    }

    @Test
    public void helpTooltipShowsOnceAndAgainOnHelp() throws Exception {
        RadioActivity activity = openNewApp();
        AppHost.run(1200);
        // First start: a Tooltip.TooltipView sits on the decor view and is visible.
        assertEquals(View.VISIBLE, tooltip(activity).getVisibility());

        activity = openNewApp();
        AppHost.run(1200);
        // On the next start no tooltip comes by itself; the help item brings it back with the
        // stations hint text.
        assertNull(tooltip(activity));
        menu(activity).performIdentifierAction(R.id.item_help, 0);
        AppHost.run(100);
        assertEquals(activity.getString(R.string.tooltip_stations), tooltip(activity).getText().toString());
    }

    private static android.view.Menu menu(RadioActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** A new process as far as the app can tell: no RadioList, no saved list state, a new activity. */
    private static RadioActivity openNewApp() throws Exception {
        newProcess();
        return openApp();
    }

    /**
     * Takes the latest dialog, so it must come right after the action that opens it; sets the
     * name, the URL only when given, presses the positive button and runs again so the result
     * shows before the caller asserts.
     */
    private static void fillStationDialog(String name, String stream) throws Exception {
        AppHost.run(100);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etStationName)).setText(name);
        if (stream != null)
            ((EditText) dialog.findViewById(R.id.etStreamUrl)).setText(stream);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /**
     * Looks only at direct children of the window's decor view and returns the first TooltipView,
     * or null when none is there.
     */
    private static TextView tooltip(RadioActivity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Tooltip.TooltipView)
                return (TextView) root.getChildAt(i);
        return null;
    }
}
