/*
 * Runs a two-stage sleep timer. setSleepTimer first cancels any pending timer, then sets a
 * fade-out alarm and a stop alarm through setAlarm, each an exact wakeup broadcast that comes back
 * to this receiver. The two PendingIntents are kept in static fields so that cancelSleepTimer can
 * find and cancel them later. onReceive sends each action to RadioHelper.
 */
package com.garrorel.animeradio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.base.utils.LogHelper;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    public static final String ALARM_ACTION_FADEOUT = Dependence.APP_NAME + ".ALARM_ACTION_FADEOUT";
    public static final String ALARM_ACTION_STOP = Dependence.APP_NAME + ".ALARM_ACTION_STOP";

    /**
     * These stay null until setSleepTimer has run in this process, which is why cancelSleepTimer
     * checks them before cancelling.
     */
    static PendingIntent fadeOutPendingIntent;
    static PendingIntent alarmPendingIntent;

    public static void cancelSleepTimer(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (fadeOutPendingIntent != null)
            am.cancel(fadeOutPendingIntent);
        if (alarmPendingIntent != null)
            am.cancel(alarmPendingIntent);
    }

    /**
     * Uses elapsedRealtime to match the ELAPSED_REALTIME_WAKEUP alarms, so time spent in deep
     * sleep counts. For example, a duration of 600000 fires ten minutes from now.
     */
    public static long getAlarmTime(long duration) {
        return SystemClock.elapsedRealtime() + duration;
    }

    private static PendingIntent setAlarm(Context context, String action, long duration) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // distinct type keeps intents for different durations from matching each other
        intent.setType(String.valueOf(duration));
        // The request code is the duration cast to int. FLAG_CANCEL_CURRENT replaces any earlier
        // matching PendingIntent instead of reusing its extras.
        final PendingIntent pi = PendingIntent.getBroadcast(context, (int) duration, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        long alarmTime = getAlarmTime(duration);
        // Clears any alarm already registered under this intent before setting it again, so only
        // one alarm per duration is pending.
        am.cancel(pi);

        // On API 23 and up the alarm fires even in Doze, on API 19 and up it is exact, and older
        // releases use plain set, which was exact before batching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pi);
        }

        return pi;
    }

    public static void setSleepTimer(Context context, long duration) {
        cancelSleepTimer(context);
        // fade out starts 30 seconds before playback stops
        fadeOutPendingIntent = setAlarm(context, ALARM_ACTION_FADEOUT, duration - RadioService.TIMER_FADEOUT_TIME);
        alarmPendingIntent = setAlarm(context, ALARM_ACTION_STOP, duration);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LogHelper.d(TAG, "onReceive " + intent);
            if (intent.getAction().equals(ALARM_ACTION_FADEOUT)) {
                RadioHelper.sleepTimerFadeout(context, true);
            } else if (intent.getAction().equals(ALARM_ACTION_STOP)) {
                RadioHelper.stopPlayback(context, true);
            }
            clearAbortBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
