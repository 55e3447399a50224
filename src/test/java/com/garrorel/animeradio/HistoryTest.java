/*
 * Checks the history screen end to end with Robolectric: songs come either from the playing
 * station or from rows written into stable.db before the app starts. The tests open the app, start
 * a station with tapStation, open the history with openHistory and read what the list shows
 * through shownRows as "[header] artist - track | station" strings. They cover newest-first order,
 * favourites sorting first and surviving a clear, pruning of week-old songs at start, the per-song
 * action menu, and cached artwork reaching the notification. Waiting goes through AppHost.run and
 * AppHost.runUntil so the app's pending work and the stream can progress between steps.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.db.DatabaseHelperStable;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.ui.fragments.HistoryFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import radiostation.StationServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class HistoryTest extends AppTestBase {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to date seeded songs six and
     * eight days back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The stream may start at any of the station's titles, so the test finds out which title sits
     * in the bottom (oldest) row and expects the next two titles above it, with the "Today" header
     * only on the top row.
     */
    @Test
    public void playedTitlesShowNewestFirstOnTheOpenScreen() throws Exception {
        RadioActivity activity = openApp();
        tapStation(activity, 0, 0);
        StickyListHeadersListView list = openHistory(activity);

        // the stream's titles reach the open screen as they come
        assertTrue(AppHost.runUntil(() -> shownRows(list).size() == 3, 30000));
        List<String> rows = shownRows(list);
        int first = 0;
        while (first < 4 && !rows.get(2).equals(title(first) + " | Sakura FM")) first++;
        assertEquals(Arrays.asList("[Today] " + title(first + 2) + " | Sakura FM",
                title(first + 1) + " | Sakura FM",
                title(first) + " | Sakura FM"), rows);
    }

    @Test
    public void notificationFavouriteSortsFirstAndClearKeepsIt() throws Exception {
        RadioActivity activity = openApp();
        tapStation(activity, 0, 0);
        // Index 0 is taken as the newest song, which the history screen later shows at the top.
        assertTrue(AppHost.runUntil(() -> RadioList.getInstance().getHistory().size() == 2, 20000));
        HistoryItem last = RadioList.getInstance().getHistory().get(0);
        String newest = last.artist + " - " + last.track;

        // the notification's "add to favorite" marks the newest song
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Notification.Action favorite = null;
        // The action is found by its title, not its position; if none matches, favorite stays null
        // and send() throws, failing the test.
        for (Notification.Action action : notification.actions) {
            if ("add to favorite".equals(action.title.toString())) favorite = action;
        }
        favorite.actionIntent.send();
        // Gives the app time to handle the pending intent before the toast is read.
        AppHost.run(300);
        assertEquals("Song added to your favorite songs", ShadowToast.getTextOfLatestToast());
        // The favourite marking must not stop new songs: a third entry still arrives, so the
        // screen below shows exactly three rows.
        assertTrue(AppHost.runUntil(() -> RadioList.getInstance().getHistory().size() == 3, 20000));
        // the station goes off the air, so no later song joins the list
        AppHost.station.stop();

        StickyListHeadersListView list = openHistory(activity);
        List<String> rows = shownRows(list);
        assertEquals(3, rows.size());
        // The favourite gets its own section above today's songs even though a newer song followed
        // it.
        assertEquals("[Favorite songs] " + newest + " | Sakura FM", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("[Today] "));

        // "No" keeps every song, "Yes" keeps only the favourite one
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the songs from the history? Your favorite songs stay.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(300);
        // "No" leaves the screen exactly as captured before the dialog.
        assertEquals(rows, shownRows(list));
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        // "Yes" leaves only the favourite row, with its header.
        assertEquals(Arrays.asList(rows.get(0)), shownRows(list));
    }

    /**
     * Start-up drops the eight-day-old plain song but keeps the eight-day-old favourite; the
     * six-day-old song stays under a header with its own date, below today's section.
     */
    @Test
    public void weekOldSongsArePrunedAtStartButFavouritesStay() throws Exception {
        long now = System.currentTimeMillis();
        addSongs(new HistoryItem("Old", "Song", 0, now - 8 * DAY, false),
                new HistoryItem("Old", "Favourite", 0, now - 8 * DAY, true),
                new HistoryItem("Six", "Days", 0, now - 6 * DAY, false),
                new HistoryItem("New", "Song", 0, now - 1000, false));

        StickyListHeadersListView list = openHistory(openApp());

        // The header for an older day is built here with the same system date format the app uses,
        // so the check does not depend on the device locale.
        String sixDays = DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(new Date(now - 6 * DAY));
        assertEquals(Arrays.asList("[Favorite songs] Old - Favourite | Sakura FM",
                "[Today] New - Song | Sakura FM",
                "[" + sixDays + "] Six - Days | Sakura FM"), shownRows(list));
    }

    /**
     * The menu's four entries are used by index: 0 web search, 1 YouTube search, 2 copy, 3 share.
     */
    @Test
    public void songMenuCopiesSearchesAndShares() throws Exception {
        addSongs(new HistoryItem("Kaito & Rin", "Paper Lanterns", 0, System.currentTimeMillis(), false));
        RadioActivity activity = openApp();
        StickyListHeadersListView list = openHistory(activity);
        String song = "Kaito & Rin - Paper Lanterns";

        AlertDialog menu = tapSong(list);
        assertEquals("Choose an action", shadowOf(menu).getTitle());
        assertEquals(4, menu.getListView().getCount());
        pick(menu, 2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is "artist - track", the same text the row shows.
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(song + " copied to the clipboard", ShadowToast.getTextOfLatestToast());

        pick(tapSong(list), 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(song, search.getStringExtra("query"));

        pick(tapSong(list), 1);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals(song, youtube.getStringExtra("query"));

        pick(tapSong(list), 3);
        // Sharing starts a chooser, so the share intent itself sits inside the started intent's
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to " + song + " on Anime Radio: "
                + "https://play.google.com/store/apps/details?id=com.garrorel.animeradio.base",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // without a search app: a toast, and YouTube's web page in the browser
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        pick(tapSong(list), 0);
        assertEquals("Search failed", ShadowToast.getTextOfLatestToast());
        pick(tapSong(list), 1);
        // Uri.encode escapes the spaces and the "&" of the song, so the whole song stays one
        // search_query value.
        assertEquals(Uri.parse("http://www.youtube.com/results?lclk=video&search_query=" + Uri.encode(song)),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void cachedArtworkReachesTheNotification() throws Exception {
        // Only the cache answers: the lookup of a song not in it asks a page that can't be reached here
        Bitmap artwork = Bitmap.createBitmap(77, 77, Bitmap.Config.ARGB_8888);
        RadioActivity activity = openApp();
        // The artwork lookup is turned on before playback starts so the service uses it for the
        // first song.
        Prefs.getPrefs(activity).edit().putBoolean("pref_look_for_track_image", true).commit();
        for (int i = 0; i < StationServer.TITLES.length; i++) {
            // Every title gets a cache entry under "title_artwork", so whichever song the stream
            // starts with is found in the cache.
            ImageLoader.getInstance().getMemoryCache().put(title(i) + "_artwork", artwork);
        }
        try {
            tapStation(activity, 0, 0);
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(AppHost.runUntil(() -> {
                List<Notification> shown = shadowOf(nm).getAllNotifications();
                // Returns false while there is no notification or no large icon yet, so runUntil
                // keeps waiting instead of failing on a null.
                if (shown.isEmpty() || shown.get(0).getLargeIcon() == null) return false;
                return ((BitmapDrawable) shown.get(0).getLargeIcon().loadDrawable(activity)).getBitmap().getWidth() == 77;
            }, 20000));
        } finally {
            // The image loader is a process-wide singleton, so the entries are removed even when
            // the check fails, keeping them out of later tests.
            for (int i = 0; i < StationServer.TITLES.length; i++) {
                ImageLoader.getInstance().getMemoryCache().remove(title(i) + "_artwork");
            }
        }

        // a found page whose image data isn't closed gives no image
        Method page = ArtworkLoader.class.getDeclaredMethod("getImage", String.class);
        page.setAccessible(true);
        assertNull(page.invoke(null, "<p> setImgSrc('0','data:image/jpeg;base64,/9j/4AAQ"));
    }

    private static String title(int index) {
        // The index wraps at the array's length, so 5 on a four-title array gives title 1; "&amp;"
        // becomes "&" because the app shows the decoded text of the title the station sends.
        return StationServer.TITLES[index % StationServer.TITLES.length].replace("&amp;", "&");
    }

    /** Songs in stable.db from an earlier run of the app. */
    private static void addSongs(HistoryItem... items) throws Exception {
        // The helper writes straight into the app's stable database and is closed before openApp,
        // so the app finds these rows when it starts.
        DatabaseHelperStable db = new DatabaseHelperStable(RuntimeEnvironment.getApplication());
        for (HistoryItem item : items) {
            db.getHistoryDao().create(item);
        }
        db.close();
    }

    /** Taps the station row at the given group and child of the station list. */
    private static void tapStation(RadioActivity activity, int group, int child) {
        ExpandableListView lv = activity.findViewById(R.id.listView);
        // The group and child are turned into a flat position over the expanded list; getChildAt
        // counts only laid-out rows, hence the subtraction of the first visible position.
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, lv.getItemIdAtPosition(flat));
    }

    /** Picks the list's menu item "History" and returns the history screen's list. */
    private static StickyListHeadersListView openHistory(RadioActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.item_history);
        // Lets the fragment transaction complete before the fragment is looked up.
        AppHost.run(300);
        HistoryFragment fragment = (HistoryFragment) activity.findFragmentByClass(HistoryFragment.class);
        return fragment.getView().findViewById(R.id.listView);
    }

    /** Taps the first song of the history and returns the song menu it opens. */
    private static AlertDialog tapSong(StickyListHeadersListView list) throws Exception {
        // Item clicks go to the plain ListView inside the sticky-header list; position 0 is the
        // top row.
        ListView rows = list.getWrappedList();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppHost.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(AlertDialog menu, int item) throws Exception {
        // The menu's item id is passed as its position.
        menu.getListView().performItemClick(menu.getListView().getChildAt(item), item, item);
        AppHost.run(100);
    }

    /** The rows the list shows: "[header] artist - track | station", in order. */
    private static List<String> shownRows(StickyListHeadersListView list) {
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out are read, so the result covers what is on screen, not the
        // whole adapter.
        for (int i = 0; i < list.getListChildCount(); i++) {
            WrapperView wrapper = (WrapperView) list.getListChildAt(i);
            View item = wrapper.getItem();
            // Only the first row of a section holds a header view, so each header appears once, on
            // the row that opens its group.
            String header = wrapper.hasHeader() ? "[" + ((TextView) wrapper.getHeader()).getText() + "] " : "";
            rows.add(header + ((TextView) item.findViewById(R.id.tvSong)).getText()
                    + " | " + ((TextView) item.findViewById(R.id.tvStation)).getText());
        }
        return rows;
    }
}
