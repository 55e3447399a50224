package com.garrorel.animeradio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import android.content.BroadcastReceiver;

/*
 *This is where the hardware key is received and addressed
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    // Here come the name of our debug info
    static String tag = "MediaButtonIntent";
    // If we set this to false, the debug info will not show up in LogCat
    static boolean inDebug = true;
    /**
     * Counts registerListener calls. Only the unregister call that brings this back to 0 releases
     * the receiver from AudioManager.
     */
    private static int registrationCount;

    // This is the debug info
    public static void log(String message) {
        if (inDebug && (message != null)) {
            Log.i(tag, message);
        }
    }

    // This registers our media button receiver class
    public static void registerListener(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The count grows on every call, even when this component is already registered.
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName()));
        registrationCount++;
        log("Register, count: " + registrationCount);
    }

    private static void unregisterListener(Context context) {
        // If the registration count reaches 0 unregistration may be performed.
        if (--registrationCount == 0) {
            log("Unregister succesfull");
            // This unregister the broardcast receiver if it is no more used.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName()));
        } else {
            log("Unregister, count: " + registrationCount);
        }
    }

    // Here we fetch the info from the received hardware buttons
    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without an action are ignored.
        String intentAction = intent.getAction();
        if (intentAction != null) {
            if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)
                    || AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                // Key event sent with the media button intent
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                    //Disconnect headphones - stop playback
                    RadioHelper.stopPlayback(context, true);
                } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && event != null) {
                    // Only key-down events act, so one press triggers one action rather than one
                    // each on down and up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        log("Action ---->" + intentAction + "  KeyEvent----->" + event.toString());
                        // Get the hardware keycode
                        final int keyCode = event.getKeyCode();

                    /* So what we do now is just fill in what we want to happen when each button is pressed */

                        if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                            RadioHelper.playNextStation(context);
                        }
                        if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                            RadioHelper.playStream(context);
                        }
                        if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
                            RadioHelper.stopPlayback(context, true);
                        }
                        // Play/pause and the headset hook both start playback rather than toggling
                        // it.
                        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
                            RadioHelper.playStream(context);

                        }
                        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
                            RadioHelper.playStream(context);
                        }
                        if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                            RadioHelper.playPrevStation(context);
                        }
                        if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {
                            RadioHelper.stopPlayback(context, true);
                        }
                    }
                }
                // Aborting the ordered broadcast keeps lower-priority receivers from also acting
                // on the same button. This runs for every media button intent, including unhandled
                // keys.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            } else if (intentAction.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // Headset status changed
            }
        }
    }

}
