package com.garrorel.base.events;

/**
 * Posted by BaseActivity with the answer to a permission request.
 */
public class EventFilesPermissionGranted {

    public final int requestCode;
    public final boolean granted;

    public EventFilesPermissionGranted(int requestCode, boolean granted) {
        this.requestCode = requestCode;
        this.granted = granted;
    }

}
