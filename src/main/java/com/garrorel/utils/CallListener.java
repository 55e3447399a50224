package com.garrorel.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Passes the telephony call states on to an ICallStateListener. Must be created on a thread with
 * a Looper (the service's main thread), where the states are delivered.
 */
public class CallListener extends PhoneStateListener {

    private final ICallStateListener listener;

    public CallListener(ICallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                listener.onCall();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                listener.onOffHook();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                listener.onIdle();
                break;
        }
    }

}
