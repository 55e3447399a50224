package com.garrorel.utils;

/**
 * Phone call states as CallListener reports them.
 */
public interface ICallStateListener {

    // The phone rings
    void onCall();

    // A call is dialled or answered
    void onOffHook();

    // No call any more
    void onIdle();

}
