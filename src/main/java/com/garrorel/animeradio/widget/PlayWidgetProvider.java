/*
 * Home-screen widget that mirrors the radio player: ACTION_WIDGET_UPDATE broadcasts carry playback
 * state, channel id, channel title and song text, and onReceive keeps them in static fields and
 * redraws only when something changed or a refresh is forced. onUpdate builds fresh views with
 * getViews, which wires the buttons to the PendingIntents made once in the constructor. It then
 * picks the texts, the play or pause button, artwork and palette tint, sizes each placed widget
 * and pushes the views. The static fields keep the last known state across provider objects, since
 * the system makes a new receiver object for each broadcast.
 */
package com.garrorel.animeradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.RemoteViewsUtils;
import com.garrorel.utils.ViewUtils;

import androidx.palette.graphics.Palette;

import java.util.Objects;

public class PlayWidgetProvider extends AppWidgetProvider {

    public static final String TAG = "PlayWidgetProvider";


    /**
     * Last song text; compared case-insensitively with incoming text, and replaced by the
     * connecting message while CONNECTING.
     */
    private static String trackName;
    private static String channelName;
    /**
     * Starts at -1 so a first broadcast carrying the default channel id 0 already counts as a
     * change.
     */
    private static int channelId = -1;
    private static RadioService.PlaybackState playbackState = RadioService.PlaybackState.STOPPED;

    /**
     * Set in onReceive for the new channel; onUpdate draws artwork and pushes views only when it
     * is non-null on this same object.
     */
    private RadioChannel radioChannel;

    private final int INTENT_FLAGS = 0;
    /**
     * One request code serves every PendingIntent; they stay distinct because PendingIntent
     * matching compares action and target component, and each intent differs in one of them.
     */
    private final int REQUEST_CODE = 32132;

    PendingIntent showAppIntent;
    PendingIntent playPendingIntent;
    PendingIntent pausePendingIntent;
    PendingIntent nextPendingIntent;
    PendingIntent prevPendingIntent;

    /**
     * Uses the application context so the PendingIntents exist before any callback hands in a
     * context.
     */
    public PlayWidgetProvider() {

        MyApp context = MyApp.getContext();

        Intent playIntent = new Intent(context, RadioService.class);
        playIntent.setAction(RadioService.ACTION_PLAY_STREAM);
        Intent pauseIntent = new Intent(context, RadioService.class);
        pauseIntent.setAction(RadioService.ACTION_PAUSE_PLAYBACK);
        Intent nextIntent = new Intent(context, RadioService.class);
        nextIntent.setAction(RadioService.ACTION_PLAY_NEXT_STREAM);
        Intent prevIntent = new Intent(context, RadioService.class);
        prevIntent.setAction(RadioService.ACTION_PLAY_PREV_STREAM);

        // From API 26 services started from the background must be foreground services, so
        // getForegroundService is used there, and the platform then requires RadioService to call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            playPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, playIntent, INTENT_FLAGS);
            pausePendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, pauseIntent, INTENT_FLAGS);
            nextPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, nextIntent, INTENT_FLAGS);
            prevPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, prevIntent, INTENT_FLAGS);
        } else {
            playPendingIntent = PendingIntent.getService(context, REQUEST_CODE, playIntent, INTENT_FLAGS);
            pausePendingIntent = PendingIntent.getService(context, REQUEST_CODE,  pauseIntent, INTENT_FLAGS);
            nextPendingIntent = PendingIntent.getService(context, REQUEST_CODE,  nextIntent, INTENT_FLAGS);
            prevPendingIntent = PendingIntent.getService(context, REQUEST_CODE,  prevIntent, INTENT_FLAGS);
        }

        showAppIntent = PendingIntent.getActivity(context, REQUEST_CODE,
                new Intent(context, RadioActivity.class), INTENT_FLAGS);

    }

    /**
     * Returns new views on each call: tapping the widget body opens RadioActivity and each button
     * sends its service action.
     */
    private RemoteViews getViews(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        remoteViews.setOnClickPendingIntent(R.id.rlWidget, showAppIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnPlay, this.playPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnPause, this.pausePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnNext, this.nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnPrev, this.prevPendingIntent);


        // Before Lollipop a widget host cannot inflate vector drawables from a resource id, so the
        // icons are rasterized into bitmaps here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            remoteViews.setImageViewBitmap(R.id.btnPlay, ViewUtils.vectorToBitmap(context, R.drawable.ic_action_play_widget));
            remoteViews.setImageViewBitmap(R.id.btnPause, ViewUtils.vectorToBitmap(context, R.drawable.ic_action_pause_widget));
            remoteViews.setImageViewBitmap(R.id.btnNext, ViewUtils.vectorToBitmap(context, R.drawable.ic_action_next_widget));
            remoteViews.setImageViewBitmap(R.id.btnPrev, ViewUtils.vectorToBitmap(context, R.drawable.ic_action_prev_widget));

        } else {

            remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.ic_action_play_widget);
            remoteViews.setImageViewResource(R.id.btnPause, R.drawable.ic_action_pause_widget);
            remoteViews.setImageViewResource(R.id.btnNext, R.drawable.ic_action_next_widget);
            remoteViews.setImageViewResource(R.id.btnPrev, R.drawable.ic_action_prev_widget);
        }

        return remoteViews;
    }

    /**
     * newHeight is in dp and is turned into px with the screen density, keeping the aspect ratio;
     * e.g. a 300x200 bitmap with newHeight 48 at density 2.0 gives h = 96 and w = 300 * 96 / 200 =
     * 144.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int newHeight, Context context) {
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;

        int h = (int) (newHeight * densityMultiplier);
        int w = (int) ((double) (bitmap.getWidth() * h) / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogHelper.i(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogHelper.i(TAG, "onEnabled");
        // Requests the current status through RadioHelper so a newly placed widget gets content
        // without waiting for a playback change.
        RadioHelper.requestStatus(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(RadioService.ACTION_WIDGET_UPDATE)) {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // Only this provider's widgets are refreshed; when none are placed the broadcast is
            // ignored.
            int widgetIds[] = widgetManager.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));

            if (widgetIds.length > 0) {

                // State arrives as an enum ordinal; a missing extra maps to ordinal 0.
                RadioService.PlaybackState state = RadioService.PlaybackState.values()[intent.getIntExtra("playbackState", 0)];
                int newChannelId = intent.getIntExtra("channelId", 0);
                channelName = intent.getStringExtra("radioTitle");
                String trackNameNew = Objects.toString(intent.getStringExtra("songInfo"), "");

                // Redraws on a forced update or on a change of channel, song text (case ignored)
                // or state; a new channelName alone is stored but does not trigger a redraw.
                if (intent.getBooleanExtra("forceUpdate", false)
                        || channelId != newChannelId
                        || !trackName.equalsIgnoreCase(trackNameNew)
                        || playbackState != state) {

                    channelId = newChannelId;
                    trackName = trackNameNew;
                    playbackState = state;
                    radioChannel = RadioList.getInstance().getChannel(newChannelId);

                    onUpdate(context, widgetManager, widgetIds);
                }
            }
        }

        // Still passed to super so the standard widget broadcasts reach onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        LogHelper.i(TAG, "onUpdate: ", playbackState, channelId, trackName);

        // build the widget views
        RemoteViews views = getViews(context);

        boolean hasChannelTitle;

        // True when there is no song text; beyond choosing the texts, it later decides per widget
        // whether tvInfo may show.
        hasChannelTitle = TextUtils.isEmpty(trackName);

        // Connecting: channel as title, connecting message as info. The message is stored in
        // trackName, so the next broadcast's song text is compared against it. If the song was
        // empty, hasChannelTitle is already true and the size loop hides tvInfo again.
        if (playbackState == RadioService.PlaybackState.CONNECTING) {

            trackName = context.getString(R.string.connecting_to_stream);
            views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
            views.setTextViewText(R.id.tvTitle, channelName);
            views.setTextViewText(R.id.tvInfo, trackName);

        } else if (hasChannelTitle ||
                playbackState == RadioService.PlaybackState.STOPPED ||
                playbackState == RadioService.PlaybackState.PAUSED) {

            // Stopped, paused or no song: the channel name is the only text, and hasChannelTitle
            // is forced true so the size loop keeps tvInfo hidden.
            views.setTextViewText(R.id.tvTitle, channelName);
            views.setViewVisibility(R.id.tvInfo, View.GONE);

            hasChannelTitle = true;

        } else {
            // Playing with a song: the song is the title and the channel name is the second line.
            views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
            views.setTextViewText(R.id.tvTitle, trackName);
            views.setTextViewText(R.id.tvInfo, channelName);
        }

        // Exactly one of play and pause is visible; CONNECTING and PLAY show pause.
        if (playbackState == RadioService.PlaybackState.PAUSED ||
                playbackState == RadioService.PlaybackState.STOPPED) {

            views.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            views.setViewVisibility(R.id.btnPause, View.GONE);

        } else {
            views.setViewVisibility(R.id.btnPlay, View.GONE);
            views.setViewVisibility(R.id.btnPause, View.VISIBLE);
        }


        if (this.radioChannel != null) {

            Bitmap bm = null;
            Bitmap artwork = null;

             // Track artwork is sought only while playing, with song text longer than one
             // character and the preference on (default true); a null result falls back to the
             // channel logo below.
             if (trackName.length() > 1 &&
                     playbackState == RadioService.PlaybackState.PLAY
                     && Prefs.getPrefs(context).getBoolean("pref_look_for_track_image", true) ) {

                bm = ArtworkLoader.getImage(trackName, null);
                artwork = ImageViewUtils.getBlurredImage(context, bm, trackName);

            }

            if (bm == null) {

                LogHelper.i(TAG, "null image", trackName, playbackState);

                bm = AppUtils.getChannelLogo(radioChannel);
                artwork = ImageViewUtils.getBlurredImage(context, bm, radioChannel.logo);
            }

            if (bm != null) {

                views.setImageViewBitmap(R.id.ivLogo, bm);
                views.setImageViewBitmap(R.id.ivBlurredBg, artwork);

                // Text and buttons take a light swatch from the shown image; with no swatch the
                // layout's own colors stay, since the views are rebuilt each time.
                Palette.Swatch swatch = AppUtils.getLightSwatch(Palette.from(bm).generate());
                if (swatch != null) {
                    views.setTextColor(R.id.tvTitle, swatch.getRgb());
                    views.setTextColor(R.id.tvInfo, swatch.getRgb());

                    RemoteViewsUtils.setImageTint(views, R.id.btnPlay, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnPause, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnNext, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnPrev, swatch.getRgb());
                }
            }

            // The same views object is reused for every widget, but each pass resets every
            // size-dependent property, so nothing carries over from the previous widget.
            for (int appWidgetId : appWidgetIds) {

                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

                // Size options are in dp. In portrait a widget is narrow and tall, so min width
                // and max height are used; landscape swaps to max width and min height.
                boolean isPortrait = (context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT);

                int minWidth;
                int maxHeight;

                if (isPortrait) {
                    minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                } else {
                    minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                }

                // Half the width caps the logo width when the widget is taller than that; e.g.
                // minWidth 250, maxHeight 180: 180 > 125, so the cap is dpToPx(125), while 320 by
                // 110 leaves the width uncapped.
                int normalImageWidth = minWidth / 2;

                if (maxHeight > normalImageWidth) {

                    RemoteViewsUtils.setImageViewMaxHeight(views, R.id.ivLogo, Integer.MAX_VALUE);
                    RemoteViewsUtils.setImageViewMaxWidth(views, R.id.ivLogo, AppUtils.dpToPx(normalImageWidth));

                } else {
                    RemoteViewsUtils.setImageViewMaxHeight(views, R.id.ivLogo, Integer.MAX_VALUE);
                    RemoteViewsUtils.setImageViewMaxWidth(views, R.id.ivLogo, Integer.MAX_VALUE);
                }


                // Above 200 dp of height the texts may wrap; at 200 or less each stays on one
                // line.
                if (maxHeight > 200) {
                    RemoteViewsUtils.setSingleLine(views, R.id.tvTitle, false);
                    RemoteViewsUtils.setSingleLine(views, R.id.tvInfo, false);
                } else {
                    RemoteViewsUtils.setSingleLine(views, R.id.tvTitle, true);
                    RemoteViewsUtils.setSingleLine(views, R.id.tvInfo, true);
                }

                // The info line needs at least 100 dp and a second text; this overrides the
                // visibility chosen earlier.
                if (maxHeight >= 100 && !hasChannelTitle) {
                    views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tvInfo, View.GONE);
                }

                // push update for this widget to the home screen
                appWidgetManager.updateAppWidget(appWidgetId, views);

            }
        }
    }

}
