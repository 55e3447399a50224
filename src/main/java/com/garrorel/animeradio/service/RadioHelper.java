/*
 * Connects app code to RadioService in both directions. Each static method builds an explicit
 * intent for RadioService with one action string and its extras, then sends it through
 * startServiceCompat, which picks startForegroundService or startService. An instance registers
 * EventReceiver with LocalBroadcastManager for the service's EVENT_* broadcasts and turns each one
 * into a call on the given RadioEventsListener. register and unregister are paired on the same
 * instance, and events arrive only between the two calls.
 */
package com.garrorel.animeradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.config.EQPreset;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RadioHelper {

    /**
     * Log tag shared by the static and instance methods.
     */
    static String TAG = "RadioHelper";

    private final EventReceiver receiver;
    private final Context context;
    private final RadioEventsListener radioEventsListener;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the helper; that thread must have one.
     */
    private final Handler handler = new Handler();

    public RadioHelper(Context ctx, RadioEventsListener listener) {
        context = ctx;
        radioEventsListener = listener;
        receiver = new EventReceiver();
    }

    /**
     * Subscribes the receiver to every RadioService event this class dispatches. With
     * sendStatusRequest true, a status request follows after 100 ms, so the service's EVENT_STATUS
     * reply reaches onLastStatus once the receiver is in place.
     */
    public void register(boolean sendStatusRequest) {
        LogHelper.i(TAG, "register " + sendStatusRequest);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(RadioService.EVENT_START_PLAYBACK);
        filter.addAction(RadioService.EVENT_STOP_PLAYBACK);
        filter.addAction(RadioService.EVENT_STATUS);
        filter.addAction(RadioService.EVENT_ERROR);
        filter.addAction(RadioService.EVENT_SONG_INFO);
        filter.addAction(RadioService.EVENT_START_CONNECTING);
        filter.addAction(RadioService.EVENT_BUFFERING);
        filter.addAction(RadioService.EVENT_BUFFER_STATUS);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        if (sendStatusRequest) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sent with fromBackground false, so this request always goes through
                    // startService.
                    requestStatus(context, false);
                }
            }, 100);
        }
    }

    /**
     * Removes the receiver added by register on this same instance.
     */
    public void unregister() {
        LogHelper.i(TAG, "unregister");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Asks the service to broadcast its current state; EventReceiver hands that reply to
     * onLastStatus.
     */
    public static void requestStatus(Context context, boolean fromBackground) {
        LogHelper.i(TAG, "requestStatus");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_SEND_STATUS);
        startServiceCompat(context, intent, fromBackground);
    }

    /**
     * Starts playback of a given channel, with channelId and radioTitle sent as extras under those
     * keys. Like the next, previous and autostart requests, it always passes fromBackground true.
     */
    public static void playStream(Context context, int channelId, String radioTitle) {
        LogHelper.i(TAG, "playStream");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_PLAY_STREAM);
        intent.putExtra("channelId", channelId);
        intent.putExtra("radioTitle", radioTitle);
        startServiceCompat(context, intent, true);
    }

    /**
     * Same play action, but without channel extras.
     */
    public static void playStream(Context context) {
        LogHelper.i(TAG, "playStream");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_PLAY_STREAM);
        startServiceCompat(context, intent, true);
    }

    public static void playNextStation(Context context) {
        LogHelper.i(TAG, "playNextStation");
        final Intent playIntent = new Intent(context, RadioService.class);
        playIntent.setAction(RadioService.ACTION_PLAY_NEXT_STREAM);
        startServiceCompat(context, playIntent, true);
    }

    public static void playPrevStation(Context context) {
        LogHelper.i(TAG, "playPrevStation");
        final Intent playIntent = new Intent(context, RadioService.class);
        playIntent.setAction(RadioService.ACTION_PLAY_PREV_STREAM);
        startServiceCompat(context, playIntent, true);
    }

    /**
     * EQ and compressor changes use the two-argument overload, so fromBackground is false and they
     * always go through plain startService.
     */
    public static void changeEQ(Context context, int line, float value) {
        LogHelper.i(TAG, "changeEQ");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_CHANGE_EQ_PARAM);
        intent.putExtra("eqLine", line);
        intent.putExtra("eqGain", value);
        startServiceCompat(context, intent);
    }

    public static void stopPlayback(Context context, boolean fromBackground) {
        LogHelper.i(TAG, "stopPlayback");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_STOP_PLAYBACK);
        startServiceCompat(context, intent, fromBackground);
    }

    public static void autoStart(Context context) {
        LogHelper.i(TAG, "autoStart");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_AUTOSTART);
        startServiceCompat(context, intent, true);
    }

    /**
     * Whether the service counts as idle is decided by the service on receiving
     * ACTION_STOP_SERVICE_IF_IDLE.
     */
    public static void stopServiceIfIdle(Context context, boolean fromBackground) {
        LogHelper.i(TAG, "stopServiceIfIdle");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        startServiceCompat(context, intent, fromBackground);
    }

    public static void stopService(Context context, boolean fromBackground) {
        LogHelper.i(TAG, "stopService");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_STOP_SERVICE);
        startServiceCompat(context, intent, fromBackground);
    }

    public static void setEnableCompressor(Context context, boolean state) {
        LogHelper.i(TAG, "setEnableCompressor");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_CHANGE_COMPRESSOR_ENABLED);
        intent.putExtra("enabled", state);
        startServiceCompat(context, intent);
    }

    public static void setEnableEQ(Context context, boolean state) {
        LogHelper.i(TAG, "setEnableEQ");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_CHANGE_EQ_ENABLED);
        intent.putExtra("enabled", state);
        startServiceCompat(context, intent);
    }

    public static void setEQPreset(Context context, EQPreset preset) {
        LogHelper.i(TAG, "setEQPreset");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_SET_EQ_PRESET);
        intent.putExtra("eqPreset", preset);
        startServiceCompat(context, intent);
    }

    public static void sleepTimerFadeout(Context context, boolean fromBackground) {
        LogHelper.i(TAG, "stopOnTimer");
        final Intent intent = new Intent(context, RadioService.class);
        intent.setAction(RadioService.ACTION_SLEEP_TIMER);
        startServiceCompat(context, intent, fromBackground);
    }

    /**
     * Defaults fromBackground to false.
     */
    private static void startServiceCompat(Context context, Intent intent) {
        startServiceCompat(context, intent, false);
    }

    /**
     * Writes fromBackground into the intent so the service sees how it was started. When it is
     * true and the SDK is above N_MR1 (Android O and later), startForegroundService is used, which
     * obliges the service to call startForeground soon after; NotificationHelper.checkForeground
     * and showNotification make that call. Otherwise startService runs, and an
     * IllegalStateException, which Android throws for disallowed background starts, only prints a
     * stack trace, so that request is dropped.
     */
    private static void startServiceCompat(Context context, Intent intent, boolean fromBackground) {
        FirebaseCrashlytics.getInstance().log("startServiceCompat " + intent.getAction() + " " + fromBackground);
        intent.putExtra("fromBackground", fromBackground);
        if(fromBackground == true && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            context.startForegroundService(intent);
        else {
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-static inner class so it can reach the outer radioEventsListener. Missing extras read
     * as 0, false or null, and an action matching none of the branches is ignored.
     */
    class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i(TAG, "receive " + intent.getAction());
            if (intent.getAction().equals(RadioService.EVENT_START_PLAYBACK) == true) {
                radioEventsListener.onStartPlayback(
                        intent.getIntExtra("channelId", 0),
                        intent.getIntExtra("streamHandle", 0),
                        intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_STOP_PLAYBACK) == true) {
                // A normal stop and EVENT_ERROR both call onStopPlayback and differ only in
                // isLinkError: false here, true for the error.
                radioEventsListener.onStopPlayback(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"),
                        false);
            } else if (intent.getAction().equals(RadioService.EVENT_ERROR) == true) {
                radioEventsListener.onStopPlayback(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"),
                        true);
            } else if (intent.getAction().equals(RadioService.EVENT_SONG_INFO) == true) {
                radioEventsListener.onSongInfo(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"),
                        intent.getStringExtra("songInfo"));
            } else if (intent.getAction().equals(RadioService.EVENT_START_CONNECTING) == true) {
                radioEventsListener.onStartConnecting(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_STATUS) == true) {
                radioEventsListener.onLastStatus(
                        intent.getBooleanExtra("playback", false),
                        intent.getIntExtra("channelId", 0),
                        intent.getIntExtra("streamHandle", 0),
                        intent.getStringExtra("radioTitle"),
                        intent.getStringExtra("songInfo"));
            } else if (intent.getAction().equals(RadioService.EVENT_BUFFERING) == true) {
                // Both buffering events read the same "buffering" extra, defaulting to 0.
                radioEventsListener.onBuffering(intent.getIntExtra("buffering", 0));
            } else if (intent.getAction().equals(RadioService.EVENT_BUFFER_STATUS) == true) {
                radioEventsListener.onBufferStatus(intent.getIntExtra("buffering", 0));
            }
        }
    }
}
