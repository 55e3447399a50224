package com.garrorel.basslib.player;

/**
 * Receives the events of BASSMediaPlayer. Calls come from the connecting thread, the main looper,
 * the status timer or BASS's own threads.
 */
public interface BASSEventListener {

    void onComplete();

    void onError(int errorCode);

    void onStartConnecting();

    void onBufferStatus(int buffer);

    void onBuffering(int buffering);

    void onInitCompleted(int streamHandle);

    void onMetaInfo(String artist, String title);

    void onReleased();

    void onStartPlayback(int streamHandle);

    void onStopPlayback();
}
