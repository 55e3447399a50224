/*
 * Streams audio from a URL through the BASS native library on Android, with an equalizer, preamp
 * and buffer monitoring. The constructor applies the BASS settings, opens the output device, loads
 * plugins and starts a 500 ms status timer. play() stops the current stream and opens the new URL
 * on a worker thread, which keeps the stream only if no later play() has started. It then posts a
 * poll on the main looper that starts playback once the buffer is full. streamHandle and
 * requestNumber are shared by the timer thread, worker threads and the main thread, and lock
 * guards only request numbering and the handle hand-over.
 */
package com.garrorel.basslib.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.basslib.player.config.PreampConfig;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class BASSMediaPlayer {

    /**
     * Delay in ms before the first start-up poll and between later polls.
     */
    private static final int UPDATE_TIMEOUT = 100;

    private static final String TAG = "BASSMediaPlayer";

    /**
     * Makes the request-number increment and the compare-then-assign of streamHandle in
     * OpenURL.run atomic with respect to each other.
     */
    private final Object lock = new Object();

    /**
     * Time in ms when the buffer fill first read zero, or -1 while it is not stuck at zero.
     */
    private long lastBufferZeroStatus = -1;

    private int streamHandle;
    private int requestNumber;

    private Timer infoTimer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    private Runnable timer;

    private EQConfig eqConfig;
    private BASSConfig bassConfig;
    private PreampConfig preampConfig;
    private BASSEventListener eventListener;
    /**
     * Last buffering percentage reported; a new one is sent only if it is more than 15 points
     * higher.
     */
    private int oldProgress = 0;
    private static boolean inDebug = true;

    /**
     * Runs every 500 ms on the Timer thread. Example: fill reads 0 at t=1000, so 1000 is recorded;
     * further zero readings go to checkForBufferStuck; any positive fill clears the mark. The
     * first zero reading only records the time and never reports a stall.
     */
    private TimerTask bassStatusTask = new TimerTask() {
        @Override
        public void run() {
            if (streamHandle == 0) {
                return;
            }

            int status = getBufferFill();
            if (status == 0 && lastBufferZeroStatus == -1) {
                lastBufferZeroStatus = System.currentTimeMillis();
            } else if (status == 0 && lastBufferZeroStatus > 0) {
                checkForBufferStuck();
            } else if (status > 0) {
                lastBufferZeroStatus = -1;
            }

            if (eventListener != null) {
                eventListener.onBufferStatus(status);
            }
        }
    };

    public BASSMediaPlayer(Context context, BASSEventListener eventListener, BASSConfig bassConfig) {
        this.context = context;
        this.eventListener = eventListener;
        this.bassConfig = bassConfig;
        eqConfig = new EQConfig();
        preampConfig = new PreampConfig();
        // Started at delay 0, but the task returns at once while streamHandle is still 0.
        infoTimer = new Timer();
        // poll the buffer status every 500ms
        infoTimer.scheduleAtFixedRate(bassStatusTask, 0, 500);
        // Runs before initBass so the buffer and device settings are already in place when
        // BASS_Init opens the device.
        updateConfig();
        initBass();
    }

    private void checkForBufferStuck() {
        // Example: stuckBufferTimeout 5000, first zero at 10000, now 15200 gives 5200, which stops
        // the stream and reports an error; at 12000 it only logs.
        long stuck = System.currentTimeMillis() - lastBufferZeroStatus;
        if (stuck >= getConfig().stuckBufferTimeout) {
            // Read before stop(false), whose BASS calls would replace the last error code.
            int errorCode = BASS.BASS_ErrorGetCode();
            stop(false);
            if (eventListener != null) {
                eventListener.onError(errorCode);
            }
        } else {
            log("Buffer stuck for " + stuck);
        }
    }

    // update stream title from metadata
    private void DoMeta() {
        // Shoutcast example: "StreamTitle='Artist - Song';" gives the text after the 13-character
        // prefix up to "';", then splits at the first " - " into artist "Artist" and title "Song".
        // Without " - ", all the text is the artist and the title stays "". Without a closing
        // "';", the text runs to the end. If there is no StreamTitle, nothing is reported.
        String title = "";
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(streamHandle, info); // get the stream channels
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META); // get the stream title
        if (meta != null) { // got Shoutcast metadata
            String artist;
            meta = HtmlManipulator.unescapeHtml3(meta);
            int start = meta.indexOf("StreamTitle='");
            if (start >= 0) {
                int end = meta.indexOf("';", start + 13);
                artist = meta.substring(start + 13, end == -1 ? meta.length() : end);
                if (artist.indexOf(" - ", 0) != -1) {
                    title = artist.substring(artist.indexOf(" - ", 0) + 3, artist.length());
                    artist = artist.substring(0, artist.indexOf(" - ", 0));
                }

                if (eventListener != null) {
                    eventListener.onMetaInfo(artist, title);
                }
            }
        } else { // try Icecast/OGG tags
            // Tag prefixes match case-insensitively, and a later tag overwrites an earlier one.
            // With only a title, it goes in the artist slot with an empty title. With no title
            // tag, nothing is reported.
            String[] ogg = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (ogg != null) {
                String artist_ = null;
                String title_ = null;
                for (String s : ogg) {
                    String tag = HtmlManipulator.unescapeHtml3(s);
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist_ = tag.substring(7);
                    } else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        title_ = tag.substring(6);
                    }
                }

                if (title_ != null) { // got artist & title
                    if (artist_ != null) {
                        if (eventListener != null) {
                            eventListener.onMetaInfo(artist_, title_);
                        }
                    } else {
                        if (eventListener != null) {
                            eventListener.onMetaInfo(title_, "");
                        }
                    }
                }
            } else {
                if (eventListener != null) {
                    eventListener.onMetaInfo("", "");
                }
            }
        }
    }

    // stream syncs
    private final BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        // Registered for both Shoutcast and Ogg metadata changes, so either kind re-reads the
        // tags.
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            DoMeta();
        }
    };

    private final BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            if (eventListener != null) {
                eventListener.onComplete();
            }
        }
    };

    private boolean haveDataToStart(int status) {
        // status is a fill percentage from getBufferFill, so only a full buffer (100) qualifies.
        return status > 99;
    }

    private final BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            // Proceeds only for a call with data and a zero length from the newest request, so
            // calls tied to an older, replaced request are ignored.
            if (buffer == null || length != 0 || (Integer) user != requestNumber) {
                return;
            }

            try {
                CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
                ByteBuffer temp = ByteBuffer.allocate(buffer.limit());
                temp.put(buffer);
                ((Buffer) temp).position(0);
                decoder.decode(temp).toString().split("\0");
            } catch (Exception exc) {
            }
        }
    };

    // open a URL
    private class OpenURL implements Runnable {
        String url;
        int new_request;

        // Numbered on the caller's thread, so the latest play() always holds the highest number.
        private OpenURL(String url) {
            this.url = url;
            synchronized (lock) {
                new_request = ++requestNumber;
            }
        }

        public void run() {
            // Buffering progress starts again from 0 for each connection.
            oldProgress = 0;

            log("connecting...");

            if (eventListener != null) {
                eventListener.onStartConnecting();
            }

            int handle;
            // BASS_StreamCreateURL blocks while it connects, which is why it runs on its own
            // thread. AUTOFREE has BASS free the stream once it stops. floatPoint only adds float
            // samples.
            if (bassConfig.floatPoint) {
                handle = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_SAMPLE_FLOAT | BASS.BASS_STREAM_BLOCK
                        | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, new_request);
            } else {
                handle = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK
                        | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, new_request);
            }

            // Example: play A takes request 1 and play B takes request 2 before A connects; A's
            // worker sees 1 != 2, frees its handle and leaves streamHandle to B.
            synchronized (lock) {
                if (new_request != requestNumber) {
                    if (handle != 0) {
                        log("Stop conflict stream " + handle);
                        if (!BASS.BASS_StreamFree(handle)) {
                            log("BASS_StreamFree failed");
                        }
                    }
                    return;
                } else {
                    streamHandle = handle;
                    log("New stream " + streamHandle);
                }
            }

            // A failed open leaves streamHandle at 0, so the status task and stop() ignore it.
            if (streamHandle == 0) {
                log("Can't play the stream");
                if (eventListener != null) eventListener.onError(BASS.BASS_ErrorGetCode());
            } else {
                if (eventListener != null) eventListener.onInitCompleted(streamHandle);
                initEQ();
                // The poll runs on the main thread from here until playback starts or stop removes
                // it.
                handler.postDelayed(timer, UPDATE_TIMEOUT);
            }
        }
    }

    private void initBass() {
        log("initBass " +
                AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) + " " +
                BASS.BASS_GetConfig(BASS.BASS_CONFIG_FLOAT));

        // initialize default output device
        if (!BASS.BASS_Init(-1, bassConfig.freq, 0)) {
            log("Can't initialize device " + BASS.BASS_ErrorGetCode());
            if (eventListener != null) {
                eventListener.onError(BASS.BASS_ErrorGetCode());
            }
            return;
        }

        loadPlugins();

        log("BASS_GetVersion " + BASS.BASS_GetVersion());
        log("BASS_FX_GetVersion " + BASS_FX.BASS_FX_GetVersion());

        timer = new Runnable() {
            @Override
            public void run() {
                // The poll clears the zero-fill mark on every run, so the stall check mostly
                // counts from after start-up.
                lastBufferZeroStatus = -1;
                int status = getBufferFill();
                // A connected position of 0 means the download has ended, so a short stream that
                // never fills the buffer still starts.
                if (haveDataToStart(status) ||
                        BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_CONNECTED) ==
                                0) { // got enough/all data
                    // set sync for end of stream
                    BASS.BASS_ChannelSetSync(
                            streamHandle, BASS.BASS_SYNC_END, 0, EndSync, 0);
                    // set sync for in-stream metadata updates
                    BASS.BASS_ChannelSetSync(
                            streamHandle, BASS.BASS_SYNC_META, 0, MetaSync, 0);
                    // set sync for Ogg metadata updates
                    BASS.BASS_ChannelSetSync(
                            streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0);

                    // Volume starts at 0 and slides to 1 over 1000 ms after play, a fade-in.
                    BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0);

                    // start playing
                    BASS.BASS_ChannelPlay(streamHandle, false);

                    BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 1, 1000);

                    if (eventListener != null) {
                        eventListener.onStartPlayback(streamHandle);
                    }

                    // Reads the current title once; later changes arrive through MetaSync.
                    DoMeta();
                } else { // still buffering
                    // display the buffering progress
                    if (eventListener != null) {
                        // Example: oldProgress 20, fill 40 is reported and stored; a following 50
                        // is not above 55 and is skipped.
                        if (status > oldProgress + 15) {
                            oldProgress = status;
                            eventListener.onBuffering(status);
                        }
                    }
                    handler.postDelayed(this, UPDATE_TIMEOUT);
                }
            }
        };
    }

    private void initEQ() {
        preampConfig.initPreamp(streamHandle);
        eqConfig.initEQ(streamHandle);

        BASS.BASS_ChannelSetAttribute(streamHandle, 5, 0);
    }

    private void loadPlugins() {
        // Every file in the app's native library folder is offered to BASS as a plugin, and the
        // result is not checked.
        String path = context.getApplicationInfo().nativeLibraryDir;

        File dir = new File(path);
        File[] files = dir.listFiles();

        for (File file : files) {
            log("load plugin " + file.getName());
            BASS.BASS_PluginLoad(path + "/" + file.getName(), 0);

        }
    }

    public int getBufferFill() {
        // Buffered bytes times 100 over the end position. The long multiply avoids int overflow.
        // Example: 48000 of 64000 gives 75.
        return (int) (BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFER) * 100L
                / BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_END));
    }

    public BASSConfig getConfig() {
        return bassConfig;
    }

    public EQConfig getEqConfig() {
        return eqConfig;
    }

    public int getHandle() {
        return streamHandle;
    }

    public PreampConfig getPreamp() {
        return preampConfig;
    }

    public void log(String msg) {
        if (inDebug && msg != null) {
            // Request number and handle in the tag tell apart the log lines of overlapping
            // streams.
            Log.d(TAG + "_" + requestNumber + "_" + streamHandle, msg);
        }
    }

    public void pause() {
        // Keeps streamHandle, unlike stop, yet sends the same onStopPlayback event.
        BASS.BASS_ChannelPause(streamHandle);
        if (eventListener != null) {
            eventListener.onStopPlayback();
        }
    }

    public void play(String link, String proxy) {
        log("play " + link);

        // The proxy is a global BASS setting, applied before the new connection is opened.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxy);

        stop(true);

        // OpenURL takes its request number here on the caller's thread, before the worker starts.
        new Thread(new OpenURL(link)).start(); // open URL
    }

    public void release() {
        log("release");
        stop(false);
        // The EQ and preamp are released before BASS_Free.
        eqConfig.release();
        preampConfig.release();

        // free BASS
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0); // free all plugins

        // A cancelled Timer cannot schedule again, so the instance is not reusable after release.
        infoTimer.cancel();

        if (eventListener != null) {
            eventListener.onReleased();
        }
    }

    public void setEQParam(int param, float value) {
        if (param == EQConfig.EQ_PARAM_PREAMP) {
            preampConfig.updatePreAmp(value);
        } else if (param == EQConfig.EQ_PARAM_BANDWIDTH) {
            // Maps 0..1 to a bandwidth of 0.5..2.0, for example 0.5 gives 1.25.
            eqConfig.updateEQBandwidth(0.5f + 1.5f * value);
        } else if (param == EQConfig.EQ_PARAM_VOLUME) {
            eqConfig.updateEQVolume(value);
        } else if (param == EQConfig.EQ_PARAM_BALANCE) {
            eqConfig.updateBalance(value);
        } else {
            // Any param not matched above is treated as a band index, with value scaled by
            // EQ_GAIN_MAX.
            eqConfig.updateEQBand(param, value * EQConfig.EQ_GAIN_MAX);
        }
    }

    public void setEQPreset(EQPreset preset) {
        eqConfig.loadPreset(preset);
    }

    public void setEventListener(BASSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setVolume(float volume) {
        eqConfig.updateEQVolume(volume);
    }

    public void startFadeOut(int duration) {
        log("Stop stream " + streamHandle);
        if (duration > 0) {
            // Slides to 0 and keeps the stream and handle, whereas stop slides to -1.
            if (!BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0, duration)) {
                log("BASS_ChannelSlideAttribute failed");
            }
        }
    }

    public void stop() {
        stop(0);
    }

    public void stop(boolean withFade) {
        // true means a 1000 ms fade.
        stop(withFade ? 1000 : 0);
    }

    public void stop(int duration) {
        if (streamHandle == 0) {
            return;
        }

        // stop the stream
        log("Stop stream " + streamHandle);
        if (duration > 0) {
            // A slide target of -1 makes BASS stop the channel when the slide ends, and AUTOFREE
            // then frees it. If the slide cannot start, the stream is freed at once.
            if (!BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, -1, duration)) {
                log("BASS_ChannelSlideAttribute failed");
                BASS.BASS_StreamFree(streamHandle);
            }
        } else {
            BASS.BASS_ChannelStop(streamHandle);
            BASS.BASS_StreamFree(streamHandle);
        }

        // Cleared at once, even during a fade, so the status task and later stop calls treat the
        // player as idle. The start-up poll of this stream ends with it.
        handler.removeCallbacks(timer);
        streamHandle = 0;

        if (eventListener != null) {
            eventListener.onStopPlayback();
        }
    }

    public void updateConfig() {
        // Playlist URLs are processed by BASS_StreamCreateURL.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);

        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0); // disable BASS_StreamCreateURL pre-buffering

        String userAgent = bassConfig.netAgent;
        if (userAgent != null) {
            BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, userAgent);
        }

        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, bassConfig.netBuffer);
        // Disables AAudio output.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_ANDROID_AAUDIO, 0);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, bassConfig.devBuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, bassConfig.playBuffer);

        // A 20 ms device period and two update threads.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_PERIOD, 20);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATETHREADS, 2);
    }

    public void log(String[] msg) {
        if (inDebug && msg != null) {
            // One log line per array element, under the same tag as the single-message form.
            for (String s : msg) {
                Log.d(TAG + "_" + requestNumber + "_" + streamHandle, s);
            }
        }
    }
}
