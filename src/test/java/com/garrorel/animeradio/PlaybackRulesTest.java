/*
 * Checks how playback reacts to interruptions and to unusual song titles: phone calls, a station
 * that drops every connection, audio focus changes, headset unplugging, titles without an artist
 * or with HTML entities, and switching stations while the first one still buffers. Most tests
 * start playback with startPlaying, then feed an event through a Robolectric shadow, a broadcast
 * or the service's media session callback, and read the result from the play button (visible means
 * stopped), toasts, the history and the player's volume. The activity, dropping, dropper and tries
 * fields are shared between a test, breakStation and closeDropping; tries counts the connections
 * the dropping server accepted, that is, the app's reconnect attempts.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.un4seen.bass.BASS;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import radiostation.StationServer;

/**
 * Interruptions (calls, a broken stream, audio focus, headset) and the song titles.
 */
public class PlaybackRulesTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private RadioActivity activity;
    /**
     * Stands in the station's port after breakStation; null when a test never broke the station.
     */
    private ServerSocket dropping;
    private Thread dropper;
    /**
     * Atomic because the dropper thread increments it while the test thread reads it.
     */
    private final AtomicInteger tries = new AtomicInteger();

    /**
     * Closing the socket makes the blocked accept() throw, which ends the dropper's loop; join
     * then waits up to five seconds for the thread to finish.
     */
    @After
    public void closeDropping() throws Exception {
        if (dropping != null) {
            dropping.close();
            dropper.join(5000);
        }
    }

    /**
     * A ringing call stops playback, it stays stopped while the call is active, and the call's end
     * resumes the same station.
     */
    @Test
    public void callPausesAndItsEndResumes() throws Exception {
        startPlaying();
        phone(TelephonyManager.CALL_STATE_RINGING);
        stopped();
        phone(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        phone(TelephonyManager.CALL_STATE_IDLE);
        PlaybackTest.playing(activity, "Sakura FM");

        // a player that a car or headset stopped stays stopped through a call
        PlaybackTest.sessionCallback().onStop();
        stopped();
        phone(TelephonyManager.CALL_STATE_RINGING);
        phone(TelephonyManager.CALL_STATE_IDLE);
        // Runs the app for a while before the check so a late resume would have had time to show.
        AppHost.run(4000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
    }

    /**
     * With every connection dropped, the app reconnects exactly ten times, then shows the network
     * error, stops and resets the title to the default song.
     */
    @Test
    public void brokenStreamReconnectsTenTimesThenGivesUp() throws Exception {
        startPlaying();
        breakStation();

        assertTrue(AppHost.runUntil(() -> networkErrorShown(), 45000));
        assertEquals(10, tries.get());
        stopped();
        assertEquals(app.getString(R.string.default_song), PlaybackTest.text(activity, R.id.tvTrackTitle));

        // given up ends as a user's stop: no notification, no service, and a call's end doesn't start it
        assertTrue(AppHost.runUntil(() -> AppHost.service == null, 5000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero posted notifications: giving up removed the player's notification.
        assertEquals(0, shadowOf(manager).size());
        phone(TelephonyManager.CALL_STATE_RINGING);
        phone(TelephonyManager.CALL_STATE_IDLE);
        AppHost.run(4000);
        // The count is still ten, so the call's end opened no new connection.
        assertEquals(10, tries.get());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void keepTryingToReconnectGoesPastTenTries() throws Exception {
        // Set before playback starts; the test then flips it back off while the retries run.
        Prefs.getPrefs(app).edit().putBoolean("pref_keep_try_reconnect", true).commit();
        startPlaying();
        breakStation();

        assertTrue(AppHost.runUntil(() -> tries.get() > 10, 45000));
        // While it keeps retrying past ten, no network error toast has been shown.
        assertNotEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // each try reads the preference: without it the next failed try is the last
        Prefs.getPrefs(app).edit().putBoolean("pref_keep_try_reconnect", false).commit();
        assertTrue(AppHost.runUntil(() -> networkErrorShown(), 10000));
        // The count is the assertion message, so a failure shows how many tries ran; twelve leaves
        // room for a try already under way when the preference changed.
        assertTrue(String.valueOf(tries.get()), tries.get() <= 12);
        stopped();
    }

    @Test
    public void audioFocusLossDucksOrPausesAndUnplugPauses() throws Exception {
        startPlaying();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service handed over in its last focus request; calling it acts as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // the stream volume: a fifth of the user's volume on the player's cubic scale
        assertEquals(80, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10000, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));
        // A lasting focus loss keeps playing while pref_pause_on_lost_audio_focus is unset; with
        // it set to true the same loss stops playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.run(300);
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        Prefs.getPrefs(app).edit().putBoolean("pref_pause_on_lost_audio_focus", true).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        stopped();

        activity.findViewById(R.id.btnPlay).performClick();
        PlaybackTest.playing(activity, "Sakura FM");
        // With pref_pause_on_unplug false an unplug keeps playing; after the key is removed the
        // default applies, under which the unplug stops playback.
        Prefs.getPrefs(app).edit().putBoolean("pref_pause_on_unplug", false).commit();
        // A "state" of 0 on ACTION_HEADSET_PLUG means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.run(300);
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        Prefs.getPrefs(app).edit().remove("pref_pause_on_unplug").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        stopped();

        // a pause while ducked gives the focus up, so its return doesn't resume the stream
        activity.findViewById(R.id.btnPlay).performClick();
        PlaybackTest.playing(activity, "Sakura FM");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        PlaybackTest.sessionCallback().onPause();
        stopped();
        // After the pause the service's audioFocus field is 0, so the later focus gain has nothing
        // to resume.
        assertEquals(0, field(AppHost.service.get(), "audioFocus"));
    }

    @Test
    public void songTitlesWithoutArtistAndWithEntities() throws Exception {
        // The test overwrites the shared StationServer.TITLES array, so a copy is kept and written
        // back in finally for later tests.
        String[] titles = StationServer.TITLES.clone();
        try {
            Arrays.fill(StationServer.TITLES, "Only A Title");
            Prefs.getPrefs(app).edit().putBoolean("pref_show_buffer_bar", true).commit();
            activity = openApp();
            activity.findViewById(R.id.btnPlay).performClick();
            assertTrue(AppHost.runUntil(() -> PlaybackTest.text(activity, R.id.tvTrackTitle).equals("Only A Title"), 20000));
            // no artist, no song for the history
            assertEquals(0, RadioList.getInstance().getHistory().size());
            ProgressBar buffer = activity.findViewById(R.id.pbBuffer);
            // With pref_show_buffer_bar on, the buffer bar shows and reaches 100.
            assertTrue(AppHost.runUntil(() -> buffer.getVisibility() == View.VISIBLE && buffer.getProgress() == 100, 5000));

            // Named and numeric entities are decoded, and the title is split at its first " - "
            // only, so "Rain - Remix ♫" stays whole as the track.
            Arrays.fill(StationServer.TITLES, "Zo&eacute; &amp; Kai - Rain - Remix &#9835;");
            assertTrue(AppHost.runUntil(() -> PlaybackTest.text(activity, R.id.tvTrackTitle)
                    .equals("Zo\u00e9 & Kai - Rain - Remix \u266b"), 10000));
            HistoryItem last = RadioList.getInstance().getLastHistoryItem();
            assertEquals("Zo\u00e9 & Kai", last.artist);
            assertEquals("Rain - Remix \u266b", last.track);
        } finally {
            System.arraycopy(titles, 0, StationServer.TITLES, 0, titles.length);
        }
    }

    /**
     * Each EVENT_START_PLAYBACK broadcast's stream handle is recorded; pressing next while the
     * first stream is still opening must start only the new stream, so the list ends with just the
     * current handle.
     */
    @Test
    public void switchDuringBufferingStartsOnlyTheNewStream() throws Exception {
        List<Integer> starts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                starts.add(intent.getIntExtra("streamHandle", -1));
            }
        }, new IntentFilter(RadioService.EVENT_START_PLAYBACK));
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        // The first station has a stream handle, so the switch below happens while it is still
        // opening.
        assertTrue(AppHost.runUntil(() -> handle() != 0, 10000));
        activity.findViewById(R.id.btnNext).performClick();
        PlaybackTest.playing(activity, "J-Pop Wave");
        // Extra time lets any late start of the first stream arrive before the list is compared.
        AppHost.run(500);
        assertEquals(Arrays.asList(handle()), starts);
    }

    private void startPlaying() throws Exception {
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        PlaybackTest.playing(activity, "Sakura FM");
    }

    private void phone(int callState) throws InterruptedException {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric passes the new call state to the app's phone listener; the run lets the app
        // act on it.
        shadowOf(phone).setCallState(callState, "5550100");
        AppHost.run(300);
    }

    private void stopped() throws InterruptedException {
        // A visible play button is the sign that playback has stopped.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
    }

    private boolean networkErrorShown() {
        return app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
    }

    // The station goes down, and in its place a server takes each connection and drops it at once.
    private void breakStation() throws Exception {
        AppHost.station.stop();
        // The stopped station may still hold the port, so the bind is retried: attempts with i = 0
        // to 50 make 51 tries with 100 ms sleeps between them, and the 51st failure is rethrown.
        for (int i = 0; dropping == null; i++) {
            try {
                dropping = new ServerSocket(AppHost.STATION_PORT);
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        dropper = new Thread(() -> {
            try {
                while (true) {
                    // Each connection is closed as soon as it is accepted and counts as one
                    // reconnect try; the loop ends when closeDropping closes the socket.
                    dropping.accept().close();
                    tries.incrementAndGet();
                }
            } catch (Exception e) {
                // closed after the test
            }
        });
        dropper.start();
    }
}
