package com.garrorel.utils;

import android.os.Bundle;

/**
 * Media session extras read by car displays.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /**
     * A reserved slot keeps its place in the car's control bar even while its action is not
     * offered, so the other buttons don't move. A false flag removes the reservation.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        setFlag(extras, SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    private static void setFlag(Bundle extras, String key, boolean reserve) {
        if (reserve)
            extras.putBoolean(key, true);
        else
            extras.remove(key);
    }

}
