/*
 * Runs internet radio playback as a media browser service. Start intents, media session callbacks
 * and browser clients all end in handleMessage or in the resume, pause and stop helpers. Those
 * helpers set playbackState and drive one lazily created BASSMediaPlayer under a static lock.
 * Player events come back through bassEventListener, which promotes CONNECTING to PLAY, forwards
 * song metadata and schedules a bounded number of reconnects after drops. Each change goes out as
 * local broadcasts, a widget broadcast, and media session state and metadata. Calls, focus loss
 * and headset disconnects pause playback, a call's end or regained focus can resume it, and
 * initService must run first and runs only once.
 */
package com.garrorel.animeradio.service;

import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.PlayWidgetProvider;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.BASSEventListener;
import com.garrorel.basslib.player.BASSMediaPlayer;
import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.CallListener;
import com.garrorel.utils.CarHelper;
import com.garrorel.utils.ICallStateListener;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements ICallStateListener because CallListener is built with this service. Implements
 * OnAudioFocusChangeListener because this instance is what requestAudioFocus and abandonAudioFocus
 * receive.
 */
public class RadioService extends MediaBrowserServiceCompat
        implements ICallStateListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "RadioService";

    /**
     * The only browse root offered to media browser clients; onLoadChildren answers for this id
     * alone.
     */
    private static final String ROOT_ID = "AnimeRadio";
    /**
     * Action strings that handleMessage compares against, either from an incoming intent's action
     * or passed directly by the media session callback.
     */
    public static final String ACTION_INIT = Dependence.APP_NAME + ".ACTION_INIT";
    public static final String ACTION_PLAY_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_STREAM";
    public static final String ACTION_AUTOSTART = Dependence.APP_NAME + ".ACTION_AUTOSTART";
    public static final String ACTION_PLAY_NEXT_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_NEXT_STREAM";
    public static final String ACTION_PLAY_PREV_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_PREV_STREAM";
    public static final String ACTION_STOP_PLAYBACK = Dependence.APP_NAME + ".ACTION_STOP_PLAYBACK";
    public static final String ACTION_SLEEP_TIMER = Dependence.APP_NAME + ".ACTION_SLEEP_TIMER";
    public static final String ACTION_PAUSE_PLAYBACK = Dependence.APP_NAME + ".ACTION_PAUSE_PLAYBACK";
    public static final String ACTION_SEND_STATUS = Dependence.APP_NAME + ".ACTION_SEND_STATUS";
    public static final String ACTION_CHANGE_EQ_PARAM = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_PARAM";
    public static final String ACTION_CHANGE_EQ_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_ENABLED";
    public static final String ACTION_CHANGE_COMPRESSOR_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_COMPRESSOR_ENABLED";
    public static final String ACTION_SET_EQ_PRESET = Dependence.APP_NAME + ".ACTION_SET_EQ_PRESET";
    public static final String ACTION_ADD_TO_FAVORITE = Dependence.APP_NAME + ".ACTION_ADD_TO_FAVORITE";
    public static final String ACTION_STOP_SERVICE_IF_IDLE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE_IF_IDLE";
    public static final String ACTION_STOP_SERVICE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE";
    public static final String ACTION_WIDGET_UPDATE = Dependence.APP_NAME + ".ACTION_WIDGET_UPDATE";

    /**
     * Event actions sent through LocalBroadcastManager, so only receivers registered with that
     * manager in this process get them; the widget gets ACTION_WIDGET_UPDATE as an ordinary
     * broadcast instead.
     */
    public static final String EVENT_START_PLAYBACK = Dependence.APP_NAME + ".EVENT_START_PLAYBACK";
    public static final String EVENT_STOP_PLAYBACK = Dependence.APP_NAME + ".EVENT_STOP_PLAYBACK";
    public static final String EVENT_SONG_INFO = Dependence.APP_NAME + ".EVENT_SONG_INFO";
    public static final String EVENT_STATUS = Dependence.APP_NAME + ".EVENT_STATUS";
    public static final String EVENT_ERROR = Dependence.APP_NAME + ".EVENT_ERROR";
    public static final String EVENT_START_CONNECTING = Dependence.APP_NAME + ".EVENT_START_CONNECTING";
    public static final String EVENT_BUFFERING = Dependence.APP_NAME + ".EVENT_BUFFERING";
    public static final String EVENT_BUFFER_STATUS = Dependence.APP_NAME + ".EVENT_BUFFER_STATUS";

    /**
     * Extra keys shared by the action intents, the local event broadcasts and the widget update.
     */
    public static final String FIELD_SONG_INFO = "songInfo";
    public static final String FIELD_BUFFERING_PROGRESS = "buffering";
    public static final String FIELD_PLAYBACK = "playback";
    public static final String FIELD_PLAYBACK_STATE = "playbackState";
    public static final String FIELD_EQ_GAIN = "eqGain";
    public static final String FIELD_FROM_BACKGROUND = "fromBackground";
    public static final String FIELD_EQ_PRESET = "eqPreset";
    public static final String FIELD_EQ_LINE = "eqLine";
    public static final String FIELD_RADIO_TITLE = "radioTitle";
    public static final String FIELD_CHANNEL_ID = "channelId";
    public static final String FIELD_STREAM_HANDLE = "streamHandle";
    public static final String FIELD_FORCE_UPDATE = "forceUpdate";
    public static final String FIELD_ENABLED = "enabled";

    /**
     * Static, so it is shared by every instance; it guards creation, play and stop of radioPlayer.
     * Java monitors are reentrant, so stopPlayer can reach stopPlayback through tryReconnect while
     * already holding it.
     */
    private static final Object lock = new Object();
    /**
     * Milliseconds that postDelayed waits before reconnecting after a call ends or after focus
     * returns to a paused player.
     */
    public static final int END_CALL_TIMEOUT = 3000;
    /**
     * Multiplier on the saved volume while ducked: with pref_eq_volume at 1.0 the player drops to
     * 0.2.
     */
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * Fade length handed to startFadeOut by the sleep timer action.
     */
    public static final int TIMER_FADEOUT_TIME = 30000;
    /**
     * Local focus bookkeeping. NO_DUCK means there is nothing to abandon, CAN_DUCK follows a
     * transient loss, and FOCUSED follows a granted request or a gain.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;
    private static final String POWER_TAG = "radio:player_tag";

    /**
     * Shared RadioList instance; its current channel is read by every broadcast, play call and
     * metadata update.
     */
    private RadioList radioList = RadioList.getInstance();
    /**
     * Main-looper handler, so delayed retries and toasts run on the main thread whatever thread
     * queued them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by callDetect and cleared by startPlayback. onIdle resumes only while it is set, so a
     * call that arrives while stopped or paused starts nothing when it ends.
     */
    private final AtomicBoolean pausedForDial = new AtomicBoolean(false); // если ставим на паузу, поймав звонок
    /**
     * Retry budgets for tryReconnect: 10 by default, 40 when pref_keep_try_reconnect is on.
     */
    private static final int MIN_CONNECTION_ATTEMPTS = 10;
    private static final int MAX_CONNECTION_ATTEMPTS = 40;
    /**
     * Base delay before reconnecting after a dropped stream; stopPlayer adds 0–999 ms of jitter.
     */
    private static final int RECONNECT_TIMEOUT = 2000;
    /**
     * Static, so the count survives a new service instance in the same process. It is reset when a
     * stream starts and when the budget runs out.
     */
    private static int connectionAttempts = 0;

    /**
     * Channel targeted by the current connect or retry. The delayed retry and ACTION_PLAY_STREAM
     * compare against it, and any user stop clears it.
     */
    private RadioChannel connectingChannel = null;
    /**
     * Makes initService run once and lets destroyService act only after setup.
     */
    private boolean initCompleted = false;

    private FirebaseAnalytics firebaseAnalytics;
    private long time;
    private CallListener callListener;
    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private TelephonyManager telephonyManager;
    private BASSMediaPlayer radioPlayer;
    private SharedPreferences prefs;

    /**
     * Last song accepted by playerReceiveSongTitle; cleared when a stream starts so its first
     * title is not taken for a repeat.
     */
    private String lastSongArtist = "";
    private String lastSongTitle = "";
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private int random = new Random().nextInt(300);

    /**
     * Created in initService; shows, updates and removes the playback notification.
     */
    NotificationHelper notificationHelper;
    /**
     * Set when acquired and nulled by releaseWakeLock. The null check in acquireWakeLock keeps a
     * second lock from stacking on the first.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Service-side state. Its ordinal is broadcast as FIELD_PLAYBACK_STATE (STOPPED 0, PLAY 1,
     * DUCKED 2, PAUSED 3, CONNECTING 4), so reordering the constants changes the numbers receivers
     * get.
     */
    public enum PlaybackState { STOPPED, PLAY, DUCKED, PAUSED, CONNECTING }
    PlaybackState playbackState = PlaybackState.STOPPED;
    /**
     * Component handed to the media session so media button intents are addressed to
     * MediaButtonIntentReceiver.
     */
    ComponentName mediaButtonReceiver;


    /**
     * Setup is deferred to initService, which the first root request or start command triggers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
    }

    /**
     * A browser client can bind before any start command arrives, so the root request also runs
     * initService. Every caller gets the same root, with no check on the package.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        LogHelper.d(TAG, "onGetRoot", clientPackageName, clientUid);
        initService(null);
        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * Only the root id is answered, with the channel list built by RadioList; any other parentId
     * returns without sending a result.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.d(TAG, "onLoadChildren");
        if (parentId.equals(ROOT_ID)) {
            List<MediaBrowserCompat.MediaItem> children = radioList.getMediaChildren(parentId, getResources());
            result.sendResult(children);
        }
    }

    /**
     * initService runs first because handleIntent needs mediaSession and the actions need prefs
     * and notificationHelper. A start that carries an action returns START_STICKY. A start without
     * one, such as a null intent, returns START_NOT_STICKY after stopIfIdle, which stops the
     * service when playbackState is STOPPED.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initService(intent);

        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // Starts flagged with FIELD_FROM_BACKGROUND are handed to
        // notificationHelper.checkForeground before the action runs.
        if (intent != null && intent.getBooleanExtra(FIELD_FROM_BACKGROUND, false)) {
            notificationHelper.checkForeground();
        }

        if (intent != null && intent.getAction() != null) {
            LogHelper.i(TAG, "onStartCommand ", intent.getAction());

            com.google.firebase.crashlytics.FirebaseCrashlytics
                    .getInstance().log("onStartCommand " + intent.getAction());

            handleMessage(intent.getAction(), intent);
            return START_STICKY;
        }
        else {
            LogHelper.i(TAG, "onStartCommand START_NOT_STICKY " + flags + " " + startId);
            stopIfIdle();
            return START_NOT_STICKY;
        }
    }

    /**
     * Receives changes for the focus requested in tryToGetAudioFocus. A gain restores the saved
     * volume, ends ducking, and schedules a reconnect after END_CALL_TIMEOUT when the player is
     * PAUSED, whatever caused the pause, including a user pause.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = AUDIO_FOCUSED;
                radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", VOLUME_NORMAL));
                if (playbackState == PlaybackState.DUCKED) {
                    playbackState = PlaybackState.PLAY;
                }
                if (playbackState == PlaybackState.PAUSED) {
                    tryReconnect(END_CALL_TIMEOUT);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Both transient kinds count as duckable, so a transient loss that does not permit
                // ducking still only lowers the volume rather than pausing.
                audioFocus = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        ? AUDIO_NO_FOCUS_CAN_DUCK
                        : AUDIO_NO_FOCUS_NO_DUCK;

                if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) { // Lower the volume
                    playbackState = PlaybackState.DUCKED;
                    radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", VOLUME_NORMAL) * VOLUME_DUCK);
                }
                else { // Pause playback if the user allowed it
                    // pausePlayback(false) gives the player a stop delay of 0, while a user pause
                    // gives it 1000.
                    if (prefs.getBoolean("pref_pause_on_lost_audio_focus", false)) pausePlayback(false);
                }
                break;

            default:
                LogHelper.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        destroyService();
        super.onDestroy();
    }

    /**
     * Ringing and off-hook both go through callDetect; onIdle reverses it.
     */
    @Override
    public void onCall() {
        callDetect();
    }

    @Override
    public void onOffHook() {
        callDetect();
    }

    /**
     * Resumes only when the pause came from callDetect. tryReconnect sets CONNECTING and retries
     * after END_CALL_TIMEOUT, and that retry counts against the reconnect budget.
     */
    @Override
    public void onIdle() {
        LogHelper.e(TAG, "onIdle");
        if (pausedForDial.get()) {
            tryReconnect(END_CALL_TIMEOUT);
        }
    }

    /**
     * Reached on the main looper through showStreamError.
     */
    private void showNetworkError() {
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs once per instance. sendStatus needs prefs and mediaSession, through sendToWidget and
     * initMediaMetaData, so it comes last. It publishes the initial state to local receivers, the
     * widget and the session metadata.
     */
    private void initService(Intent intent) {
        if (initCompleted) return;

        // Set before any setup, so a later call from either onGetRoot or onStartCommand returns
        // immediately.
        initCompleted = true;
        LogHelper.d(TAG, "initService", intent);

        notificationHelper = new NotificationHelper(this);
        prefs = Prefs.getPrefs(this);
        initAnalytics();
        setupCallListener();
        initMediaSession();
        setupHeadsetListener();

        sendStatus();
    }

    /**
     * Only obtains the analytics instance for this context.
     */
    private void initAnalytics() {
        FirebaseAnalytics.getInstance(this);
    }

    /**
     * A partial wake lock keeps the CPU running while streaming with the screen off. It is
     * acquired without a timeout and stays held until releaseWakeLock runs on a user stop or
     * teardown.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager)
                    getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_TAG);
            wakeLock.acquire();

            LogHelper.i(TAG, "Acquire wakelock");
        }
    }

    /**
     * Errors from release are caught and printed; wakeLock is nulled only when release returns
     * normally.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) wakeLock.release();
            wakeLock = null;

            LogHelper.i(TAG, "Stop wakelock");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CallListener gets this service as its ICallStateListener. destroyService later unregisters
     * it with LISTEN_NONE.
     */
    private void setupCallListener() {
        callListener = new CallListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Wired plugs, Bluetooth headset and A2DP connection changes, ACL disconnects and adapter
     * on/off changes all reach headsetListener; destroyService unregisters it.
     */
    private void setupHeadsetListener() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(headsetListener, filter);
    }

    /**
     * Only disconnections matter, because headsetPlugChanged(true) just logs. An unplug pauses
     * only a PLAY state, not DUCKED or CONNECTING, and only when pref_pause_on_unplug (on by
     * default) allows it.
     */
    BroadcastReceiver headsetListener = new BroadcastReceiver() {
        private void headsetPlugChanged(boolean plugged) {
            LogHelper.d(TAG, "headsetPlugChanged:", plugged);
            if (!plugged) {
                if (playbackState == PlaybackState.PLAY) {
                    if (prefs.getBoolean("pref_pause_on_unplug", true)) {
                        pausePlayback(false);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (TextUtils.isEmpty(action)) return;

            LogHelper.i(TAG, "headsetListener:", action);
            LogHelper.extras(TAG, intent.getExtras());

            final int state;
            LogHelper.i(TAG, "isBluetoothA2dpOn:", audioManager.isBluetoothA2dpOn());

            // Branches are checked in this order: A2DP disconnect, wired plug, headset profile,
            // adapter state. ACL disconnects match none of them and are only logged.
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (state == BluetoothA2dp.STATE_DISCONNECTED)
                    headsetPlugChanged(false);
            }
            else if (action.equals(Intent.ACTION_HEADSET_PLUG) && !isInitialStickyBroadcast()) {
                // Registering for ACTION_HEADSET_PLUG replays the last sticky broadcast at once.
                // The isInitialStickyBroadcast check on this branch drops that replay, so
                // registering does not look like an unplug. The state extra is 1 for plugged and 0
                // for unplugged.
                state = intent.getIntExtra("state", -1);
                if (state == 1) headsetPlugChanged(true);
                else if (state == 0) headsetPlugChanged(false);
            }
            else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (state == BluetoothHeadset.STATE_CONNECTED) headsetPlugChanged(true);
                else if (state == BluetoothProfile.STATE_DISCONNECTED) headsetPlugChanged(false);
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the fallback when the extra is missing and matches no
                // case. Only TURNING_OFF acts, and only while A2DP audio is routed, so switching
                // the adapter off with a connected speaker pauses just like an unplug.
                state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogHelper.i(TAG, "Bluetooth off");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogHelper.i(TAG, "Turning Bluetooth off...");
                        if (audioManager.isBluetoothA2dpOn()) {
                            headsetPlugChanged(false);
                        }
                        break;

                    case BluetoothAdapter.STATE_ON:
                        LogHelper.i(TAG, "Bluetooth on");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogHelper.i(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    /**
     * Pauses PLAY, DUCKED or CONNECTING with a zero stop delay. STOPPED and PAUSED are left alone,
     * so a call ending never resumes a player the user had stopped.
     */
    private void callDetect() {
        if (playbackState != PlaybackState.STOPPED
                && playbackState != PlaybackState.PAUSED) {

            pausedForDial.set(true);
            pausePlayback(false);
        }
    }

    /**
     * Builds and activates the session that media buttons, car and browser clients control.
     * setSessionToken publishes it to browser clients, and the starting STOPPED state offers play
     * and the two skips.
     */
    private void initMediaSession() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mediaSession = new MediaSessionCompat(this, "RadioService " + getPackageName(), mediaButtonReceiver, null);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mediaSession.getSessionToken());

        Context context = getApplicationContext();
        // Tapping the session opens RadioActivity; FLAG_UPDATE_CURRENT reuses any pending intent
        // with request code 99.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 99, new Intent(context, RadioActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pendingIntent);
        Bundle extras = new Bundle();
        // Слоты для кнопок на машинном интерфейсе
        CarHelper.setSlotReservationFlags(extras, true, true, true);
        mediaSession.setExtras(extras);
        mediaSession.setActive(true);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    /**
     * Transport controls. Play, media id and search all go through resumePlayback, and pause is a
     * user pause with the 1000 stop delay. The skips reuse handleMessage with a null intent, which
     * those two branches never read.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            LogHelper.d(TAG, "media command:", command, "  extras=", extras);
        }

        @Override
        public void onPlay() {
            LogHelper.d(TAG, "media play");
            resumePlayback();
        }

        @Override
        public void onPause() {
            LogHelper.d(TAG, "media pause");
            pausePlayback(true);
        }

        @Override
        public void onSkipToPrevious() {
            LogHelper.d(TAG, "media skipToPrev");
            handleMessage(ACTION_PLAY_PREV_STREAM, null);
        }

        @Override
        public void onSkipToNext() {
            LogHelper.d(TAG, "media skipToNext");
            handleMessage(ACTION_PLAY_NEXT_STREAM, null);
        }

        @Override
        public void onStop() {
            LogHelper.d(TAG, "media stop");
            stopPlayback();
        }

        // mediaId must be a decimal channel id, or Integer.valueOf throws NumberFormatException.
        // The channel is made current before resumePlayback, which reads it.
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogHelper.d(TAG, "playFromMediaId mediaId:", mediaId, "  extras=", extras);

            RadioChannel channel = radioList.getChannel(Integer.valueOf(mediaId));
            radioList.setCurrentChannel(channel);
            resumePlayback();
        }
        // An empty query picks a random channel. When nothing matches, playback stops and the
        // session reports STATE_ERROR with the search_error text.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogHelper.d(TAG, "media playFromSearch  query=", query, " extras=", extras);

            RadioChannel channel = null;
            if (TextUtils.isEmpty(query))
                channel = radioList.getRandomChannel();
            else
                channel = radioList.searchForChannel(query);

            if (channel != null) {
                radioList.setCurrentChannel(channel);
                resumePlayback();
            }
            else {
                stopPlayback();
                toggleMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, getString(R.string.search_error));
            }
        }
    };

    /**
     * force becomes stopPlayer's quick flag: true gives the player a stop delay of 1000, false
     * gives 0. userStop is true, so no reconnect follows and the wake lock is released.
     */
    private void pausePlayback(boolean force) {
        playbackState = PlaybackState.PAUSED;
        stopPlayer(true, force);
    }

    /**
     * CONNECTING is set before startPlayback so that a stop arriving mid-connect shows up in
     * onStartPlayback and in pending retries.
     */
    private void resumePlayback() {
        playbackState = PlaybackState.CONNECTING;
        startPlayback();
    }

    /**
     * STOPPED makes onComplete and onError ignore late player events and lets stopIfIdle end the
     * service.
     */
    private void stopPlayback() {
        playbackState = PlaybackState.STOPPED;
        stopPlayer(true, true);
    }

    /**
     * The failure counter is reset so a later manual start gets a full set of retries. The toast
     * is posted to the main looper because this can run on a player thread.
     */
    private void showStreamError() {
        connectionAttempts = 0;
        handler.post(() -> showNetworkError());
    }

    /**
     * Marks the player CONNECTING, announces it, and schedules resumePlayback after delay while
     * the budget lasts. Example with the default budget of 10: calls 1–10 each post a retry and
     * bring the count to 10. The eleventh call shows the toast, resets the count, stops playback
     * and stops the service, and any successful start resets the count sooner.
     */
    private void tryReconnect(int delay) {
        playbackState = PlaybackState.CONNECTING;
        sendStartConnecting();

        connectingChannel = radioList.getCurrentChannel();
        int maxConnectionAttempts = (prefs.getBoolean("pref_keep_try_reconnect", false))
                ? MAX_CONNECTION_ATTEMPTS  // будем долбить пока не завершат
                : MIN_CONNECTION_ATTEMPTS; // 10 попыток на восстановление соединения, иначе выключаемся

        if (connectionAttempts < maxConnectionAttempts) {
            connectionAttempts++;

            // The task runs on the main thread after the delay. It resumes only if the service is
            // still CONNECTING and the current channel is still the one captured above. A stop or
            // a channel switch in the meantime makes the pending retry do nothing.
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (playbackState == PlaybackState.CONNECTING &&
                                connectingChannel != null &&
                                connectingChannel.equals(radioList.getCurrentChannel())) {
                            // попробуем переподключиться
                            resumePlayback();
                        }
                    }
                }, delay);
        }
        else {
            // не удалось переподключиться - всё, конец плеера
            showStreamError();
            stopPlayback();
            stopIfIdle();
        }
    }

    /**
     * Ends the service only when nothing is playing, paused or connecting. Settings actions call
     * it so that a start sent just to change a setting does not leave an idle service running.
     */
    private void stopIfIdle() {
        LogHelper.d(TAG, "stopIfIdle " + playbackState);
        if (playbackState == PlaybackState.STOPPED) {
            stopSelf();
        }
    }

    /**
     * Used by ACTION_STOP_SERVICE to remove the notification before stopSelf.
     */
    private void hideNotification() {
        notificationHelper.killNotification();
    }

    /**
     * Returns early if initService never ran, since the receiver, call listener and session exist
     * only after it, and unregisterReceiver throws for an unregistered receiver. The session is
     * deactivated before release, so initMediaMetaData skips it afterwards.
     */
    private void destroyService() {
        if (!initCompleted) return;

        LogHelper.d(TAG, "destroyService");

        unregisterReceiver(headsetListener);

        if (radioPlayer != null) radioPlayer.release();
        try {
            if (telephonyManager != null) {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            callListener = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        releaseWakeLock();
        mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * Values come from prefs with defaults 50, 5000 and 10000; the fourth argument is fixed at
     * 44100. This runs only when startPlayback first creates the player, so later pref changes
     * apply only to a new service instance.
     */
    private BASSConfig getBassConfig() {
        // Initialise bass parameters
        return new BASSConfig(null,
                prefs.getInt("pref_audio_dev_buffer_size", 50),
                prefs.getInt("pref_net_buffer_size", 5000),
                44100,
                prefs.getInt("pref_stuck_buffer_timeout", 10000),
                true);
    }

    /**
     * Dispatches one action string. intent is null only for the next and previous branches, which
     * come from the session callback; every branch that reads extras gets its intent from
     * onStartCommand. Settings branches touch only an existing player, and loadEQ reads prefs when
     * a stream initialises.
     */
    public void handleMessage(String msg, Intent intent) {
        if (msg.equals(ACTION_INIT)) {
            // nothing to do, the service is initialised in onStartCommand
        }
        else if (msg.equals(ACTION_PLAY_STREAM)) {
            // Without FIELD_CHANNEL_ID the current channel is used, which makes the action a
            // play/stop toggle for it.
            int channelId = intent.getIntExtra(FIELD_CHANNEL_ID, -1);
            LogHelper.i(TAG, "ACTION_PLAY_STREAM ", channelId);

            RadioChannel channel = null;
            if (channelId != -1) {
                channel = radioList.getChannel(channelId);
            }
            else {
                channel = radioList.getCurrentChannel();
            }

            // A request for the current channel stops it when it is playing or being connected;
            // anything else, including PAUSED or DUCKED on the same channel, switches and
            // restarts. Example: channel 3 playing and an intent with id 3 stops it, while id 5
            // makes channel 5 current and connects to it.
            if (radioList.getCurrentChannel().equals(channel)
                    && playbackState == PlaybackState.PLAY) {
                stopPlayback();
            }
            else if (radioList.getCurrentChannel().equals(channel)
                    && channel.equals(connectingChannel)
                    && playbackState == PlaybackState.CONNECTING) {
                stopPlayback();
            }
            else {
                radioList.setCurrentChannel(channel);
                resumePlayback();
            }
        }
        else if (msg.equals(ACTION_PLAY_NEXT_STREAM)) {
            // Next and previous take RadioList's neighbour of the current channel and always
            // restart, whatever the state.
            radioList.setCurrentChannel(radioList.getNextChannel());
            resumePlayback();
        }
        else if (msg.equals(ACTION_PLAY_PREV_STREAM)) {
            radioList.setCurrentChannel(radioList.getPrevChannel());
            resumePlayback();
        }
        else if (msg.equals(ACTION_STOP_PLAYBACK)) {
            stopPlayback();
            stopIfIdle();
        }
        else if (msg.equals(ACTION_SLEEP_TIMER)) {
            // The fade runs in the player and playbackState is untouched, so stopIfIdle ends the
            // service only if it was already stopped.
            if (radioPlayer != null) radioPlayer.startFadeOut(TIMER_FADEOUT_TIME);
            stopIfIdle();
        }
        else if (msg.equals(ACTION_PAUSE_PLAYBACK)) {
            pausePlayback(true);
        }
        else if (msg.equals(ACTION_SEND_STATUS)) {
            sendStatus();
            stopIfIdle();
        }
        else if (msg.equals(ACTION_AUTOSTART)) {
            // Acts only from STOPPED, so it never interrupts a paused or running stream.
            if (playbackState == PlaybackState.STOPPED) {
                resumePlayback();
            }
        }
        else if (msg.equals(ACTION_CHANGE_EQ_PARAM)) {
            int eqLine = intent.getIntExtra(FIELD_EQ_LINE, 0);
            float gain = intent.getFloatExtra(FIELD_EQ_GAIN, 0);
            if (radioPlayer != null) radioPlayer.setEQParam(eqLine, gain);

            stopIfIdle();
        }
        else if (msg.equals(ACTION_CHANGE_EQ_ENABLED)) {
            // One enabled flag switches both the equalizer and the preamp, the same pairing loadEQ
            // makes with pref_eq_enabled.
            if (radioPlayer != null) {
                radioPlayer.getEqConfig()
                        .setUseEqualizer(intent.getBooleanExtra(FIELD_ENABLED, true));
                radioPlayer.getPreamp()
                        .setUsePreamp(intent.getBooleanExtra(FIELD_ENABLED, true));
            }

            stopIfIdle();
        }
        else if (msg.equals(ACTION_CHANGE_COMPRESSOR_ENABLED)) {
            if (radioPlayer != null) {
                radioPlayer.getEqConfig()
                        .setUseCompressor(intent.getBooleanExtra(FIELD_ENABLED, true));
            }
            stopIfIdle();
        }
        else if (msg.equals(ACTION_SET_EQ_PRESET)) {
            EQPreset preset = intent.getParcelableExtra(FIELD_EQ_PRESET);
            if (radioPlayer != null) radioPlayer.setEQPreset(preset);
        }
        else if (msg.equals(ACTION_ADD_TO_FAVORITE)) {
            // The toast and the status refresh happen only when RadioList reports that it marked a
            // history entry.
            if (RadioList.getInstance().setLastHistoryFavorite(true)) {
                Toast.makeText(this, R.string.track_to_favorites, Toast.LENGTH_SHORT).show();
                sendStatus();
            }
        }
        else if (msg.equals(ACTION_STOP_SERVICE_IF_IDLE)) {
            if (playbackState == PlaybackState.STOPPED) {
                stopSelf();
            }
        }
        else if (msg.equals(ACTION_STOP_SERVICE)) {
            // Unlike ACTION_STOP_PLAYBACK, this also removes the notification before stopping the
            // service.
            stopPlayback();
            hideNotification();
            stopSelf();
        }
    }

    /**
     * quick true passes 1000 to the player's stop; false passes 0.
     */
    private void stopPlayer(boolean userStop, boolean quick) {
        stopPlayer(userStop, quick ? 1000 : 0);
    }

    /**
     * Gives up audio focus first. A user stop broadcasts EVENT_STOP_PLAYBACK, forgets the
     * connecting channel, releases the wake lock, and for a pause marks the notification as not
     * playing. A non-user stop, from onComplete or onError, schedules tryReconnect after 2000–2999
     * ms instead, so the wake lock stays held across retries.
     */
    private void stopPlayer(boolean userStop, int delay) {
        LogHelper.i(TAG, "stopPlayer ", userStop);

        giveUpAudioFocus();

        synchronized (lock) {
            if (radioPlayer != null) radioPlayer.stop(delay);

            if (userStop) {
                sendStopPlay();
                connectingChannel = null;
                releaseWakeLock();

                if (playbackState == PlaybackState.PAUSED) {
                    notificationHelper.updatePlayState(false);
                }
            }
            else {
                // если завершится разрыв соединения - дёргаем заново поток
                tryReconnect(RECONNECT_TIMEOUT + new Random().nextInt(1000));
            }
        }
    }

    /**
     * Repeats are dropped case-insensitively, so resent metadata for the same song refreshes
     * nothing. When the combined text is non-empty it is broadcast and the notification shows the
     * channel logo. If pref_look_for_track_image is on, artwork is fetched and applied later
     * through artworkLoadingCallback.
     */
    public void playerReceiveSongTitle(String artist, String title) {
        if (this.lastSongArtist.equalsIgnoreCase(artist)
                && this.lastSongTitle.equalsIgnoreCase(title)) return;

        this.lastSongArtist = artist;
        this.lastSongTitle = title;

        if (!TextUtils.isEmpty(getLastSongInfo())) {
            sendSongName(getLastSongInfo(), false);
            showNotification(artist, title, AppUtils.getChannelLogo(radioList.getCurrentChannel()), true);
            if (prefs.getBoolean("pref_look_for_track_image", true)) {
                ArtworkLoader.getImage(getLastSongInfo(), artworkLoadingCallback);
            }
        }
    }

    /**
     * Called from onInitCompleted to push the saved equalizer into the player. The preset is
     * EQ_LINES floats under keys starting with pref_eq_preset_, each 0 when missing. Preamp,
     * bandwidth, volume and balance follow. pref_eq_enabled drives both preamp and equalizer, and
     * the compressor stays off unless enabled.
     */
    private void loadEQ() {
        radioPlayer.setEQPreset(new EQPreset("",
                Prefs.getFloatArray(prefs, "pref_eq_preset_", EQConfig.EQ_LINES, 0.0f)));

        radioPlayer.getPreamp().updatePreAmp(prefs.getFloat("pref_eq_preamp", 0));
        radioPlayer.getPreamp().setUsePreamp(prefs.getBoolean("pref_eq_enabled", true));

        radioPlayer.setEQParam(EQConfig.EQ_PARAM_BANDWIDTH, prefs.getFloat("pref_eq_bandwidth", 0.0f));
        radioPlayer.setEQParam(EQConfig.EQ_PARAM_VOLUME, prefs.getFloat("pref_eq_volume", VOLUME_NORMAL));
        radioPlayer.setEQParam(EQConfig.EQ_PARAM_BALANCE, prefs.getFloat("pref_eq_balance", 0.0f));

        radioPlayer.getEqConfig().setUseEqualizer(prefs.getBoolean("pref_eq_enabled", true));
        radioPlayer.getEqConfig().setUseCompressor(prefs.getBoolean("pref_compressor_enabled", false));
    }

    /**
     * Full snapshot for UI receivers. FIELD_PLAYBACK is true only in PLAY, so a ducked stream
     * reports false while FIELD_PLAYBACK_STATE carries 2. The stream handle is added only once the
     * player exists, and a current channel in RadioList is required.
     */
    private void sendStatus() {
        Intent intent = new Intent();
        intent.setAction(EVENT_STATUS);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        intent.putExtra(FIELD_SONG_INFO, getLastSongInfo());
        intent.putExtra(FIELD_PLAYBACK, playbackState == PlaybackState.PLAY);
        intent.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());

        if (radioPlayer != null) intent.putExtra(FIELD_STREAM_HANDLE, radioPlayer.getHandle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendToWidget(true);
    }

    /**
     * Sent both when a retry is scheduled and when the player reports connecting. It also moves
     * the session to STATE_CONNECTING, which offers pause and stop.
     */
    private void sendStartConnecting() {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_CONNECTING);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        sendToWidget(true);
    }

    /**
     * The buffering value becomes both the session position and its buffered position.
     */
    private void sendBuffering(int buffering) {
        Intent intent = new Intent();
        intent.setAction(EVENT_BUFFERING);
        intent.putExtra(FIELD_BUFFERING_PROGRESS, buffering);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, buffering, null);
    }

    /**
     * forceUpdateWidget is passed on as FIELD_FORCE_UPDATE: song changes send false and arriving
     * artwork sends true.
     */
    protected void sendSongName(String songInfo, boolean forceUpdateWidget) {
        Intent intent = new Intent();
        intent.setAction(EVENT_SONG_INFO);
        intent.putExtra(FIELD_SONG_INFO, songInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendToWidget(forceUpdateWidget);
    }

    private void sendStartPlay(int handle) {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_PLAYBACK);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        intent.putExtra(FIELD_STREAM_HANDLE, handle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        sendToWidget(true);
    }

    /**
     * The session gets STATE_PAUSED here for pauses and full stops alike, so controllers keep a
     * play action.
     */
    private void sendStopPlay() {
        Intent intent = new Intent();
        intent.setAction(EVENT_STOP_PLAYBACK);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        sendToWidget(true);
    }



    /**
     * Explicit broadcast to PlayWidgetProvider followed by a metadata refresh, so every status,
     * start, stop, connecting and song update also rebuilds the session metadata.
     */
    private void sendToWidget(boolean forceUpdateWidget) {
        LogHelper.i(TAG, "sendToWidget", forceUpdateWidget, getLastSongInfo());

        Intent widgetUpdate = new Intent(this, PlayWidgetProvider.class);
        widgetUpdate.setAction(ACTION_WIDGET_UPDATE);
        widgetUpdate.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        widgetUpdate.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        widgetUpdate.putExtra(FIELD_SONG_INFO, getLastSongInfo());
        widgetUpdate.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());
        widgetUpdate.putExtra(FIELD_FORCE_UPDATE, forceUpdateWidget);
        sendBroadcast(widgetUpdate);

        initMediaMetaData();
    }

    /**
     * Artist holds the combined song text, title holds the channel name, and duration is set to
     * -1. While playing, ArtworkLoader is asked for the song image with no callback, and a
     * non-null result is used. Otherwise, or when not playing, the channel logo is used, and lock
     * screen art is set only when pref_lockscreen_notification (on by default) allows it.
     */
    private void initMediaMetaData() {
        LogHelper.i(TAG, "initMediaMetaData");
        MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
        metaData.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, getLastSongInfo());
        metaData.putText(MediaMetadataCompat.METADATA_KEY_TITLE, radioList.getCurrentChannel().name);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);

        Bitmap bmp = null;
        if (playbackState == PlaybackState.PLAY) {
            bmp = ArtworkLoader.getImage(getLastSongInfo(), null);
        }
        if (bmp == null) bmp = AppUtils.getChannelLogo(radioList.getCurrentChannel());

        if (bmp != null) {
            metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bmp);
            if (prefs.getBoolean("pref_lockscreen_notification", true)) {
                metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bmp);
            }
        }
        // Skipped once the session is inactive, as it is after destroyService.
        if (mediaSession.isActive()) mediaSession.setMetadata(metaData.build());
    }

    /**
     * Steps in order: clear the call flag, request focus, then under the lock create the player
     * once per instance, record the target channel and play. The proxy_server string is passed
     * only when use_proxy is on, otherwise an empty string. The focus result is not checked, and
     * the wake lock is taken as soon as connecting begins.
     */
    private void startPlayback() {
        LogHelper.i(TAG, "startPlayer");
        pausedForDial.set(false);

        tryToGetAudioFocus();
        synchronized (lock) {
            if (radioPlayer == null) {
                radioPlayer = new BASSMediaPlayer(this, bassEventListener, getBassConfig());
            }

            connectingChannel = radioList.getCurrentChannel();
            if (!prefs.getBoolean("use_proxy", false)) {
                radioPlayer.play(radioList.getCurrentChannel().getStream(), "");
            }
            else {
                radioPlayer.play(radioList.getCurrentChannel().getStream(), prefs.getString("proxy_server", ""));
            }
            acquireWakeLock();
        }
    }

    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "giveUpAudioFocus");
        // Focus is abandoned only when it is held or ducked, so repeated stops do not call
        // abandonAudioFocus again.
        if (audioFocus != AUDIO_NO_FOCUS_NO_DUCK && audioManager.abandonAudioFocus(this)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Requests only when not already FOCUSED; a denied request leaves audioFocus unchanged.
     */
    private void tryToGetAudioFocus() {
        LogHelper.d(TAG, "tryToGetAudioFocus");

        if (audioFocus != AUDIO_FOCUSED && audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_FOCUSED;
        }
    }

    /**
     * Example: artist Foo and title Bar give "Foo - Bar", an empty title gives "Foo", and both
     * empty give an empty string, which playerReceiveSongTitle ignores.
     */
    private String getLastSongInfo() {
        return lastSongArtist + (TextUtils.isEmpty(lastSongTitle)
                ? "" : " - " + lastSongTitle);
    }

    /**
     * The channel name comes from the current channel. canNotify is false for the connecting
     * placeholder and true for song updates.
     */
    private void showNotification(String artist, String title, Bitmap bmp, boolean canNotify) {
        LogHelper.i(TAG, "showNotification " + canNotify);

        String channelName = radioList.getCurrentChannel().name;
        notificationHelper.showNotification(
                channelName, artist, title, bmp, mediaSession, true, canNotify);
    }

    private void toggleMediaPlaybackState(int state) {
        toggleMediaPlaybackState(state, 0, null);
    }

    /**
     * Maps a session state to the actions controllers may use. Stopped and error offer play and
     * the skips, paused adds stop, and playing, connecting and buffering offer pause, stop and the
     * skips. Only buffering reports a position, other states leave the session unchanged, and an
     * IllegalStateException from the session is printed.
     */
    private void toggleMediaPlaybackState(int state, long bufferProgress, String error) {
        PlaybackStateCompat playbackstate = null;
        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED:
                playbackstate = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
                break;

            case PlaybackStateCompat.STATE_PAUSED:
                playbackstate = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
                break;

            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_CONNECTING:
                playbackstate = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
                break;

            case PlaybackStateCompat.STATE_BUFFERING:
                playbackstate = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .setState(state, bufferProgress, 1.0f).setBufferedPosition(bufferProgress)
                    .build();
                break;

            case PlaybackStateCompat.STATE_ERROR:
                playbackstate = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .setErrorMessage(error)
                    .build();
                break;
        }
        if (playbackstate != null) {
            try {
                mediaSession.setPlaybackState(playbackstate);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Artwork arrives asynchronously. It is applied only if the song it was fetched for is still
     * current and the stream is still playing; otherwise it is dropped.
     */
    ArtworkLoadingCallback artworkLoadingCallback = new ArtworkLoadingCallback() {
        @Override
        public void onArtworkLoaded(String info, Bitmap bitmap) {
            if (getLastSongInfo().equalsIgnoreCase(info)
                    && RadioService.this.playbackState == PlaybackState.PLAY) {
                sendSongName(getLastSongInfo(), true);
                showNotification(lastSongArtist, lastSongTitle, bitmap, true);
            }
        }
    };

    /**
     * Player events. onComplete and onError take the non-user stop path that schedules reconnects,
     * but only while the service is not STOPPED.
     */
    BASSEventListener bassEventListener = new BASSEventListener() {
        // A finished stream is treated like a drop: a stop delay of 1000, then a reconnect.
        @Override
        public void onComplete() {
            LogHelper.i(TAG, "onComplete");
            if (playbackState != PlaybackState.STOPPED) {
                stopPlayer(false, true);
            }
        }

        // An error stops with a delay of 0 and schedules a reconnect.
        @Override
        public void onError(int errorCode) {
            LogHelper.i(TAG, "onError ", errorCode);
            if (playbackState != PlaybackState.STOPPED) {
                stopPlayer(false, false);
            }
        }

        // Shows the buffering text with the channel logo and canNotify false.
        @Override
        public void onStartConnecting() {
            LogHelper.i(TAG, "onStartConnecting");
            sendStartConnecting();
            showNotification(getString(R.string.buffering), "", AppUtils.getChannelLogo(radioList.getCurrentChannel()), false);
        }

        // The buffer level is broadcast only when pref_show_buffer_bar is on; unlike onBuffering
        // it leaves the session alone.
        @Override
        public void onBufferStatus(int buffer) {
            if (prefs.getBoolean("pref_show_buffer_bar", false)) {
                Intent intent = new Intent();
                intent.setAction(EVENT_BUFFER_STATUS);
                intent.putExtra(FIELD_BUFFERING_PROGRESS, buffer);
                LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onBuffering(int buffering) {
            sendBuffering(buffering);
        }

        @Override
        public void onInitCompleted(int streamHandle) {
            LogHelper.i(TAG, "onInitCompleted");
            loadEQ();
        }

        // Each metadata event is recorded in history with the current channel id before
        // playerReceiveSongTitle applies its repeat check.
        @Override
        public void onMetaInfo(String artist, String title) {
            LogHelper.i(TAG, "onMetaInfo " + artist + " - " + title);
            radioList.addToHistory(artist, title, radioList.getCurrentChannel().id);
            playerReceiveSongTitle(artist, title);
        }

        @Override
        public void onReleased() {
            LogHelper.i(TAG, "onReleased");
        }

        // A stream that finishes connecting after the user stopped is torn down again. Otherwise
        // the stream is live: the state becomes PLAY and the retry budget resets.
        @Override
        public void onStartPlayback(int streamHandle) {
            LogHelper.i(TAG, "onStartPlayback");
            if (playbackState == PlaybackState.STOPPED) {
                stopPlayback();
            } else {
                playbackState = PlaybackState.PLAY;
                connectionAttempts = 0;
                // reset last song info so the new stream's title is always sent
                lastSongArtist = "";
                lastSongTitle = "";

                sendStartPlay(streamHandle);
                playerReceiveSongTitle("", "");
            }
        }

        // Broadcasts the stop without changing playbackState.
        @Override
        public void onStopPlayback() {
            LogHelper.i(TAG, "onStopPlayback");
            sendStopPlay();
        }
    };
}
