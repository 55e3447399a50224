/*
 * Checks that every way of controlling playback reaches the service and that the playing song
 * shows the same everywhere. Playback is driven from the station list, the player's buttons, the
 * notification's actions, media button broadcasts and the service's media session callback, and
 * results are read from the controls' texts, the history, the notification, the home-screen widget
 * and the browse tree a car display sees. The static helpers playing, sessionCallback and text are
 * also used by PlaybackRulesTest. Each test sets the activity field through openApp before any
 * helper that reads it.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.MediaButtonIntentReceiver;
import com.garrorel.animeradio.service.NotificationHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.fragments.DockModeFragment;
import com.garrorel.animeradio.ui.fragments.EQSettingsFragment;
import com.garrorel.animeradio.widget.PlayWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playing a station: the tap, the player controls, the notification, media buttons, the media
 * session and the browse tree.
 */
public class PlaybackTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private RadioActivity activity;

    @Test
    public void tapOnStationPlaysIt() throws Exception {
        // The widget is created before playback so its view can be read once a song plays.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayWidgetProvider.class, R.layout.widget_small);
        activity = openApp();
        View row = tapStation(0, 1);

        playing(activity, "J-Pop Wave");
        String song = text(activity, R.id.tvTrackTitle);
        // Which title plays depends on where the stream is, so any of the station's titles is
        // accepted.
        assertTrue(song, Arrays.asList("Mika Sorano - Morning Train", "Kaito & Rin - Paper Lanterns",
                "The Blue Hours - Neon Rain", "Aoi Tanabe - Summer Letter").contains(song));
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pbBuffer).getVisibility());
        // The playing station's row title takes the accent colour.
        assertEquals(app.getColor(R.color.colorAccent), ((TextView) row.findViewById(R.id.tvListStationTitle)).getCurrentTextColor());
        // the song in the controls is the one in the history, the notification and the widget
        View widgetView = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        // Polled because the history, notification and widget update at different moments; 3 is
        // J-Pop Wave's channel id, the same id the browse tree shows for it.
        assertTrue(AppHost.runUntil(() -> {
            HistoryItem last = RadioList.getInstance().getLastHistoryItem();
            String shown = text(activity, R.id.tvTrackTitle);
            return shown.equals(last.artist + " - " + last.track) && last.channelId == 3
                    && shown.equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                    && shown.equals(((TextView) widgetView.findViewById(R.id.tvTitle)).getText().toString());
        }, 5000));
        assertEquals("J-Pop Wave", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("J-Pop Wave", ((TextView) widgetView.findViewById(R.id.tvInfo)).getText().toString());

        // a tap on the station that plays stops it
        tapStation(0, 1);
        stopped();
        assertEquals(app.getString(R.string.default_song), text(activity, R.id.tvTrackTitle));
    }

    @Test
    public void controlsPlayStopNextPreviousRandomEqTitleAndDock() throws Exception {
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        playing(activity, "Sakura FM");

        // Next and previous follow the station list: from Sakura FM, next gives J-Pop Wave and
        // previous returns to Sakura FM.
        activity.findViewById(R.id.btnNext).performClick();
        playing(activity, "J-Pop Wave");
        activity.findViewById(R.id.btnPrev).performClick();
        playing(activity, "Sakura FM");
        activity.findViewById(R.id.btnRandom).performClick();
        // Random only has to pick some other station, which one is left open.
        playingOtherThan("Sakura FM");

        // A tap on the song texts opens the song menu with the song_menu entries.
        activity.findViewById(R.id.textsView).performClick();
        AppHost.run(200);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.what), menu.getTitle().toString());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.song_menu)), Arrays.asList(menu.getItems()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        activity.findViewById(R.id.btnStop).performClick();
        stopped();
        assertEquals(app.getString(R.string.default_song), text(activity, R.id.tvTrackTitle));
        // Stop also ends the service, so AppHost holds no service.
        assertEquals(null, AppHost.service);

        activity.findViewById(R.id.btnEQ).performClick();
        AppHost.run(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EQSettingsFragment);
        // A second press of the EQ button closes the EQ screen again.
        activity.findViewById(R.id.btnEQ).performClick();
        AppHost.run(300);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EQSettingsFragment);

        // Dock mode hides the action bar and the player controls.
        activity.findViewById(R.id.ivFAB).performClick();
        AppHost.run(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DockModeFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        playing(activity, "Sakura FM");
        // close, prev, play/pause, next, add to favorite
        notification().actions[4].actionIntent.send();
        AppHost.run(300);
        assertEquals(app.getString(R.string.track_to_favorites), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The favourite flag lands on the song at the top of the history.
        assertTrue(RadioList.getInstance().getHistory().get(0).isFavorite);

        notification().actions[2].actionIntent.send();
        stopped();
        // After the pause the same action slot turns into "play".
        assertEquals("play", notification().actions[2].title.toString());
        notification().actions[2].actionIntent.send();
        playing(activity, "Sakura FM");
        notification().actions[3].actionIntent.send();
        playing(activity, "J-Pop Wave");
        notification().actions[1].actionIntent.send();
        playing(activity, "Sakura FM");

        notification().actions[0].actionIntent.send();
        assertTrue(AppHost.runUntil(() -> AppHost.service == null, 5000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero notifications: the close action removed the player's notification.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        activity = openApp();
        // mediaButton sends the key straight to MediaButtonIntentReceiver.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        playing(activity, "Sakura FM");
        // only a key press acts, not its release
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        AppHost.run(500);
        assertEquals("Sakura FM", RadioList.getInstance().getCurrentChannel().name);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        playing(activity, "J-Pop Wave");
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        playing(activity, "Sakura FM");
        // headphones pulled out: playback stops
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        playing(activity, "Sakura FM");
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop ends the service, not just playback.
        assertTrue(AppHost.runUntil(() -> AppHost.service == null, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void mediaSessionAndBrowseTreeForCars() throws Exception {
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        playing(activity, "Sakura FM");
        MediaSessionCompat.Callback session = sessionCallback();
        // A controller on the service's session token reads the playback state the session
        // publishes.
        MediaControllerCompat controller = new MediaControllerCompat(app, AppHost.service.get().getSessionToken());

        // Media id "5" is OST Symphony's channel id, as the browse tree lists it.
        session.onPlayFromMediaId("5", new Bundle());
        playing(activity, "OST Symphony");
        // "tokyo" finds "Tokyo Beat" despite the case difference; an empty query plays some other
        // station.
        session.onPlayFromSearch("tokyo", new Bundle());
        playing(activity, "Tokyo Beat");
        session.onPlayFromSearch("", new Bundle());
        playingOtherThan("Tokyo Beat");
        // A search with no match stops playback and publishes STATE_ERROR with the search_error
        // text.
        session.onPlayFromSearch("no such station", new Bundle());
        stopped();
        assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
        assertEquals(app.getString(R.string.search_error), controller.getPlaybackState().getErrorMessage().toString());

        // Sets the channel getChannel(1) returns as current, so onPlay starts Sakura FM.
        RadioList.getInstance().setCurrentChannel(RadioList.getInstance().getChannel(1));
        session.onPlay();
        playing(activity, "Sakura FM");
        session.onSkipToNext();
        playing(activity, "J-Pop Wave");
        session.onSkipToPrevious();
        playing(activity, "Sakura FM");
        session.onPause();
        stopped();

        // a car display connects to the browser service and lists the stations under the root
        ComponentName component = new ComponentName(app, RadioService.class);
        // Robolectric answers the bind with the binder the running service returns for a browse
        // intent, so the browser below connects to that service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                AppHost.service.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        List<String> shown = new ArrayList<>();
        // A one-element array lets the callback refer to the browser built in the same statement.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                shown.add(browser[0].getRoot());
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                        for (MediaBrowserCompat.MediaItem item : children) {
                            // Each child is recorded as its id, ":" when playable or "?" when not,
                            // and its title; the list expected below has every station playable,
                            // in list order rather than id order.
                            shown.add(item.getMediaId() + (item.isPlayable() ? ":" : "?") + item.getDescription().getTitle());
                        }
                    }
                });
            }
        }, null);
        browser[0].connect();
        // More than one entry means both the root and its children have arrived.
        assertTrue(AppHost.runUntil(() -> shown.size() > 1, 5000));
        assertEquals(Arrays.asList("AnimeRadio", "1:Sakura FM", "3:J-Pop Wave", "4:Anison Hits", "5:OST Symphony",
                "6:Game Tunes", "2:Tokyo Beat", "7:Lo-Fi Otaku"), shown);
    }

    // The station shows in the controls with a song title: it plays.
    static void playing(RadioActivity activity, String station) throws InterruptedException {
        // The station name alone is not enough: a title containing " - " shows a real song has
        // arrived.
        assertTrue(station, AppHost.runUntil(() -> text(activity, R.id.tvStationTitle).equals(station)
                && text(activity, R.id.tvTrackTitle).contains(" - "), 20000));
    }

    private void playingOtherThan(String station) throws InterruptedException {
        // First waits for the station to change, then for a song title of the new one.
        assertTrue(AppHost.runUntil(() -> !text(activity, R.id.tvStationTitle).equals(station), 5000));
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.tvTrackTitle).contains(" - "), 20000));
    }

    private void stopped() throws InterruptedException {
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
    }

    private View tapStation(int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listView);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only laid-out rows, hence the subtraction; the row is returned so its
        // colour can be checked.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }

    private void mediaButton(int action, int keyCode) {
        // The explicit component delivers the key event to the app's receiver directly.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonIntentReceiver.class));
        app.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the player's notification by its fixed id from the Robolectric shadow.
        return shadowOf(manager).getNotification(NotificationHelper.RADIO_NOTIFICATION_ID);
    }

    // The callback the service gave its media session: what Android calls for a controller's command.
    static MediaSessionCompat.Callback sessionCallback() throws Exception {
        // The callback is a private field, so it is read by reflection from the running service.
        Field field = RadioService.class.getDeclaredField("mediaSessionCallback");
        field.setAccessible(true);
        return (MediaSessionCompat.Callback) field.get(AppHost.service.get());
    }

    static String text(RadioActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
