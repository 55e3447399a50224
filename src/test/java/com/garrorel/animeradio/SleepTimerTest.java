/*
 * Robolectric tests of the sleep timer dialog opened from the options menu. Set schedules two
 * ELAPSED_REALTIME_WAKEUP alarms to AlarmReceiver, a fade-out 30 s before the stop. Cancel removes
 * both, and firing them in turn fades the BASS stream and then stops playback and the service.
 * Reopening the dialog shows the minutes left, rounded up. Each test assigns activity first, since
 * openDialog and alarmManager read it.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garrorel.animeradio.alarm.AlarmReceiver;
import com.garrorel.animeradio.base.R;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class SleepTimerTest extends AppTestBase {

    private RadioActivity activity;

    @Test
    public void setSchedulesTheFadeOutHalfAMinuteBeforeTheStop() throws Exception {
        activity = openApp();
        Dialog dialog = openDialog();
        // A fresh dialog offers 10 minutes.
        assertEquals("10 min", text(dialog));
        click(dialog, R.id.btnTime15);
        assertEquals("15 min", text(dialog));
        // The time is taken just before Set, so the alarm times can be checked within a 1 s
        // tolerance.
        long now = SystemClock.elapsedRealtime();
        click(dialog, R.id.btnSet);
        assertFalse(dialog.isShowing());
        assertEquals("Playback stops in 15 min", ShadowToast.getTextOfLatestToast());
        // For 15 minutes, the fade-out fires 870000 ms after now and the stop fires 900000 ms
        // after now.
        assertAlarms(now, 15);

        // a new timer replaces the running one
        dialog = openDialog();
        click(dialog, R.id.btnTime30);
        now = SystemClock.elapsedRealtime();
        click(dialog, R.id.btnSet);
        // Still exactly two alarms, now timed for 30 minutes, so the new timer replaced the old
        // alarms instead of adding to them.
        assertAlarms(now, 30);
    }

    @Test
    public void cancelRemovesBothAlarms() throws Exception {
        activity = openApp();
        Dialog dialog = openDialog();
        // Set is pressed with the default 10 minutes.
        click(dialog, R.id.btnSet);
        assertEquals(2, alarms().size());
        dialog = openDialog();
        click(dialog, R.id.btnCancel);
        assertFalse(dialog.isShowing());
        assertEquals("Sleep timer cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmsFadeTheStreamAndThenStopPlayback() throws Exception {
        activity = openApp();
        activity.findViewById(R.id.btnPlay).performClick();
        // Waits up to 20 s for a stream handle that BASS reports as playing.
        assertTrue(AppHost.runUntil(() -> handle() != 0 && BASS.BASS_ChannelIsActive(handle()) == BASS.BASS_ACTIVE_PLAYING, 20000));
        int stream = handle();
        click(openDialog(), R.id.btnSet);
        List<ScheduledAlarm> alarms = alarms();
        // The end of the fade-in slide is saved to bound the fade-out that follows.
        long fadeInEnd = slideEnd(stream);

        // The first alarm is the fade-out, in the order assertAlarms checks.
        shadowOf(alarmManager()).fireAlarm(alarms.get(0));
        AppHost.run(500);
        // the volume slides down over the last 30 s (the fade-in took 1 s) while the stream plays on
        assertTrue(slideEnd(stream) >= fadeInEnd + 29000 && slideEnd(stream) <= System.currentTimeMillis() + 30000);
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(stream));

        // The stop alarm must end both the stream and the service, polled for up to 10 s.
        shadowOf(alarmManager()).fireAlarm(alarms.get(1));
        assertTrue(AppHost.runUntil(() -> BASS.BASS_ChannelIsActive(stream) == BASS.BASS_ACTIVE_STOPPED
                && AppHost.service == null, 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void dialogShowsTheMinutesLeftOfARunningTimer() throws Exception {
        activity = openApp();
        Dialog dialog = openDialog();
        click(dialog, R.id.btnTime30);
        click(dialog, R.id.btnSet);

        // 10 min 1 s into a 30 minute timer leaves 19 min 59 s, shown rounded up.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10).plusSeconds(1));
        // 19 min 59 s left
        assertEquals("20 min", text(openDialog()));
        // Another 20 minutes passes the stop time, so no timer is running any more.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        // the timer has run out: the last length chosen
        assertEquals("30 min", text(openDialog()));
    }

    private Dialog openDialog() throws Exception {
        // The sleep item is opened through onMenuItemSelected on the options menu, not through the
        // toolbar.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.item_sleep));
        AppHost.run(300);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        AppHost.run(300);
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvTimeValue)).getText().toString();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms();
    }

    private void assertAlarms(long setAt, int minutes) {
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        String[] actions = {AlarmReceiver.ALARM_ACTION_FADEOUT, AlarmReceiver.ALARM_ACTION_STOP};
        // Offsets from setAt in ms: for 30 minutes these are 1770000 for the fade-out and 1800000
        // for the stop.
        long[] times = {minutes * 60000L - 30000, minutes * 60000L};
        for (int i = 0; i < 2; i++) {
            // The PendingIntent's saved intent shows which action and receiver the alarm will
            // trigger.
            Intent intent = shadowOf(alarms.get(i).operation).getSavedIntent();
            assertEquals(actions[i], intent.getAction());
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(i).type);
            // A delta of 1000 ms allows for the time between reading the clock and pressing Set.
            assertEquals(setAt + times[i], alarms.get(i).triggerAtTime, 1000);
        }
    }

    /** When the last attribute slide of the stand-in's channel ends. */
    private static long slideEnd(int stream) throws Exception {
        // The BASS class keeps its channels in a static streams map keyed by handle; each
        // channel's slide field holds its current attribute slide task.
        Object channel = ((Map<?, ?>) field(BASS.class, "streams")).get(stream);
        return ((TimerTask) field(channel, "slide")).scheduledExecutionTime();
    }
}
