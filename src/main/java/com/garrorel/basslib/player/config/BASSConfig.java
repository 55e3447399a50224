package com.garrorel.basslib.player.config;

/**
 * BASS settings that BASSMediaPlayer.updateConfig applies. Buffer sizes and timeouts are in ms.
 */
public class BASSConfig {

    public String netAgent;
    public int devBuffer;
    public int netBuffer;
    public int freq;
    public int stuckBufferTimeout;
    public boolean floatPoint;
    // playback buffer length, BASS's own default
    public int playBuffer = 500;

    public BASSConfig(String netAgent, int devBuffer, int netBuffer, int freq, int stuckBufferTimeout,
                      boolean floatPoint) {
        this.netAgent = netAgent;
        this.devBuffer = devBuffer;
        this.netBuffer = netBuffer;
        this.freq = freq;
        this.stuckBufferTimeout = stuckBufferTimeout;
        this.floatPoint = floatPoint;
    }
}
