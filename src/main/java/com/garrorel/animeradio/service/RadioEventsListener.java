/*
 * Callbacks through which RadioHelper's receiver passes RadioService broadcasts to app code; stop
 * and error events both arrive as onStopPlayback, told apart by isLinkError.
 */
package com.garrorel.animeradio.service;

public interface RadioEventsListener {

    void onStartPlayback(int channelId, int streamHandle, String radioTitle);

    void onStopPlayback(int channelId, String radioTitle, boolean isLinkError);

    void onLastStatus(boolean playback, int channelId, int streamHandle, String radioTitle, String songInfo);

    void onStartConnecting(int channelId, String radioTitle);

    void onSongInfo(int channelId, String radioTitle, String songInfo);

    void onBufferStatus(int percents);

    void onBuffering(int percents);

}
