/*
 * Builds and posts the single ongoing playback notification for RadioService and keeps the service
 * in the foreground with it. showNotification builds a fresh notification from track text, album
 * art and play state. It builds a MediaStyle notification with action buttons when
 * ApolloUtils.hasO() is true, a custom expanded RemoteViews layout when ApolloUtils.hasJellyBean()
 * is true, and only the collapsed layout otherwise. Every button goes through
 * retrievePlaybackActions to a PendingIntent that sends an action string back to RadioService. The
 * last built notification is kept so updatePlayState can swap the play/pause control in place and
 * checkForeground can re-promote the service, with a plain app-name notification as the fallback.
 */
package com.garrorel.animeradio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.utils.ApolloUtils;

import androidx.media.app.NotificationCompat.MediaStyle;

@SuppressLint("NewApi")
public class NotificationHelper {

    /**
     * Shared by every startForeground and notify call here, so each post replaces the same system
     * entry instead of adding a second one.
     */
    public static final int RADIO_NOTIFICATION_ID = 10;

    /**
     * Used for the channel created in the constructor and by every builder; on Android O and later
     * a builder's channel id must match a created channel for the post to be shown.
     */
    private static final String PLAYBACK_CHANNEL_ID = "playback_channel_id";

    /**
     * Keys for retrievePlaybackActions; each value is also used as the request code of that
     * action's PendingIntent.
     */
    private static final int ACTION_PLAY            = 1;
    private static final int ACTION_PAUSE           = 2;
    private static final int ACTION_NEXT            = 3;
    private static final int ACTION_PREV            = 4;
    private static final int ACTION_STOP            = 5;
    private static final int ACTION_ADD_TO_FAVORITE = 6;

    private final RadioService service;
    private final NotificationManager notificationManager;
    /**
     * Last notification built by showNotification; null before the first call and after
     * killNotification. While null, checkForeground falls back to the default notification and
     * updatePlayState does nothing.
     */
    private Notification notification = null;
    /**
     * Assigned only in the expanded-layout branch of showNotification, so it stays null if that
     * branch never ran; updatePlayState checks for this.
     */
    private RemoteViews expandedView;
    /**
     * Replaced on every showNotification call; updatePlayState edits this same object before
     * reposting.
     */
    private RemoteViews notificationTemplate;

    public NotificationHelper(RadioService service) {
        this.service = service;
        notificationManager = ((NotificationManager) service.getSystemService(service.NOTIFICATION_SERVICE));
        // Channels exist only on Android O and later; creating a channel whose id already exists
        // keeps the single existing channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String appName = service.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(PLAYBACK_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(true);
            // A null sound keeps the channel silent, so repeated track updates do not play a
            // notification sound.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Minimal notification with only the small icon, app name and tap intent. It is used whenever
     * the full notification is missing or could not be posted, so startForeground still receives a
     * valid notification.
     */
    private Notification getDefaultNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, PLAYBACK_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_radio);
        builder.setContentIntent(getPendingIntent());
        builder.setContentTitle(service.getString(R.string.app_name));
        return builder.build();
    }

    /**
     * Tapping opens RadioActivity; FLAG_ACTIVITY_NEW_TASK is required because the start comes from
     * a service context rather than an activity.
     */
    private PendingIntent getPendingIntent() {
        Intent notificationIntent = new Intent(service, RadioActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(service, 0, notificationIntent, 0);
    }

    /**
     * Fills the collapsed layout's text and image. The second line joins artist and album:
     * "Artist" and "Album" give "Artist - Album", while an empty or null album gives just
     * "Artist". A null or recycled bitmap cannot be drawn, so the default image is used instead.
     */
    private void initCollapsedLayout(RemoteViews views, String title, String artist, String album, Bitmap albumArt) {
        views.setTextViewText(R.id.notification_base_line_one, title);
        String subText = artist + (TextUtils.isEmpty(album) ? "" : " - " + album);
        views.setTextViewText(R.id.notification_base_line_two, subText);

        final Resources res = service.getResources();
        final float imgHeight = res.getDimension(R.dimen.notification_big_icon_height);
        final float imgWidth = res.getDimension(R.dimen.notification_big_icon_width);
        if (albumArt != null && !albumArt.isRecycled()) {
            views.setImageViewBitmap(R.id.notification_base_image, albumArt);
        } else {
            views.setImageViewResource(R.id.notification_base_image, R.drawable.default_image);
        }
    }

    /**
     * Puts title, artist and album on separate lines of the expanded layout, with the same bitmap
     * fallback as the collapsed one; expandedView must already exist when this runs.
     */
    private void initExpandedLayout(String title, String artist, String album, Bitmap albumArt) {

        expandedView.setTextViewText(R.id.notification_expanded_base_line_one, title);
        expandedView.setTextViewText(R.id.notification_expanded_base_line_two, artist);
        expandedView.setTextViewText(R.id.notification_expanded_base_line_three, album);

        if (albumArt != null && !albumArt.isRecycled()) {
            expandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
        } else {
            expandedView.setImageViewResource(R.id.notification_expanded_base_image, R.drawable.default_image);
        }
    }

    /**
     * Both the play and pause buttons always carry their own intent, and the playing flag only
     * chooses which one is visible. For example, while playing only pause shows, and tapping it
     * sends the pause action. The collapse button sends the stop-service action.
     */
    private void initExpandedPlaybackActions(boolean playing) {
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, retrievePlaybackActions(ACTION_PLAY));
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_pause, retrievePlaybackActions(ACTION_PAUSE));

        if(playing) {
            expandedView.setViewVisibility(R.id.notification_expanded_base_play, View.GONE);
            expandedView.setViewVisibility(R.id.notification_expanded_base_pause, View.VISIBLE);
        } else {
            expandedView.setViewVisibility(R.id.notification_expanded_base_play, View.VISIBLE);
            expandedView.setViewVisibility(R.id.notification_expanded_base_pause, View.GONE);
        }

        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, retrievePlaybackActions(ACTION_NEXT));
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retrievePlaybackActions(ACTION_PREV));

        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, retrievePlaybackActions(ACTION_STOP));

        expandedView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_action_play);
        expandedView.setImageViewResource(R.id.notification_expanded_base_pause, R.drawable.ic_action_pause);
        expandedView.setImageViewResource(R.id.notification_expanded_base_previous, R.drawable.ic_action_prev);
        expandedView.setImageViewResource(R.id.notification_expanded_base_next, R.drawable.ic_action_next);
        expandedView.setImageViewResource(R.id.notification_expanded_base_collapse, R.drawable.ic_action_close);
    }

    /**
     * Unlike the expanded layout, the collapsed one has a single toggle button. While playing it
     * shows the pause icon and sends pause; otherwise it shows the play icon and sends play.
     * updatePlayState calls this again to flip the button.
     */
    private void initPlaybackActions(RemoteViews views, boolean playing) {
        views.setOnClickPendingIntent(R.id.notification_base_play, retrievePlaybackActions(playing ? ACTION_PAUSE : ACTION_PLAY));
        views.setOnClickPendingIntent(R.id.notification_base_next, retrievePlaybackActions(ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.notification_base_previous, retrievePlaybackActions(ACTION_PREV));
        views.setOnClickPendingIntent(R.id.notification_base_collapse, retrievePlaybackActions(ACTION_STOP));

        views.setImageViewResource(R.id.notification_base_play, playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
        views.setImageViewResource(R.id.notification_base_previous, R.drawable.ic_action_prev);
        views.setImageViewResource(R.id.notification_base_next, R.drawable.ic_action_next);
        views.setImageViewResource(R.id.notification_base_collapse, R.drawable.ic_action_close);
    }

    /**
     * Maps an action key to a PendingIntent that starts RadioService with the matching action
     * string; a key with no case reaches default and yields null.
     */
    private final PendingIntent retrievePlaybackActions(final int which) {
        PendingIntent pendingIntent = null;

        // An explicit component makes every intent below go to RadioService by class rather than
        // being resolved by action.
        final ComponentName serviceName = new ComponentName(service, RadioService.class);
        Intent intent;
        switch (which) {
            case ACTION_NEXT:
                intent = new Intent(RadioService.ACTION_PLAY_NEXT_STREAM);
                intent.setComponent(serviceName);
                // Because the request code equals the key, each button gets its own PendingIntent
                // record instead of sharing one.
                pendingIntent = PendingIntent.getService(service, ACTION_NEXT, intent, 0);
                break;
            case ACTION_PREV:
                intent = new Intent(RadioService.ACTION_PLAY_PREV_STREAM);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(service, ACTION_PREV, intent, 0);
                break;
            case ACTION_STOP:
                intent = new Intent(RadioService.ACTION_STOP_SERVICE);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(service, ACTION_STOP, intent, 0);
                break;
            case ACTION_ADD_TO_FAVORITE:
                intent = new Intent(RadioService.ACTION_ADD_TO_FAVORITE);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(service, ACTION_ADD_TO_FAVORITE, intent, 0);
                break;
            case ACTION_PLAY:
                intent = new Intent(RadioService.ACTION_PLAY_STREAM);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(service, ACTION_PLAY, intent, 0);
                break;
            case ACTION_PAUSE:
                intent = new Intent(RadioService.ACTION_PAUSE_PLAYBACK);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(service, ACTION_PAUSE, intent, 0);
                break;
            default:
                break;
        }
        return pendingIntent;
    }

    private void showSystemMessage() {
        service.startForeground(RADIO_NOTIFICATION_ID, getDefaultNotification());
    }

    /**
     * Promotes the service to the foreground with the last full notification. It uses the default
     * notification instead when none is stored or when startForeground throws, so the service is
     * never left without a foreground notification.
     */
    void checkForeground() {
        if (notification != null) {
            try {
                service.startForeground(RADIO_NOTIFICATION_ID, notification);
            } catch (final Throwable ignored) {
                showSystemMessage();
            }
        } else {
            showSystemMessage();
        }
    }

    /**
     * Leaves the foreground and removes the notification. Clearing the field makes later
     * checkForeground calls use the default notification until showNotification runs again.
     */
    public void killNotification() {
        service.stopForeground(true);
        notification = null;
    }

    /**
     * Builds a new notification on each call. onlyUpdate chooses between reposting through
     * NotificationManager and calling startForeground. mediaSession is dereferenced only in the
     * MediaStyle branch and must be non-null there.
     */
    public void showNotification(String title, String artist, String album, Bitmap albumArt, MediaSessionCompat mediaSession, boolean playing, boolean onlyUpdate) {
        notificationTemplate = new RemoteViews(service.getPackageName(), R.layout.notification_template_base);
        initCollapsedLayout(notificationTemplate,title, artist, album, albumArt);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, PLAYBACK_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_radio);
        builder.setContentIntent(getPendingIntent());
        builder.setContentTitle(title);
        // Same artist/album joining rule as the collapsed layout, used here as the standard
        // content text.
        String subText = artist + (TextUtils.isEmpty(album) ? "" : " - " + album);

        builder.setContentText(subText);
        // Later posts under the same id update silently instead of alerting again on every track
        // change.
        builder.setOnlyAlertOnce(true);
        builder.setContent(notificationTemplate);

        initPlaybackActions(notificationTemplate, playing);

        if (ApolloUtils.hasO()) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_SERVICE);

            if (ApolloUtils.hasLollipop()) {
                final boolean enabledLockscreen = Prefs.getPrefs(service).getBoolean("pref_enable_lockscreen_controls", true);
                // 1 = public, 0 = private lockscreen visibility
                builder.setVisibility(enabledLockscreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);
            }

            MediaStyle mediaStyle = new MediaStyle();
            // The session token ties the media-style controls to the given MediaSessionCompat.
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // The indices refer to the order of the addAction calls below: 0 close, 1 prev, 2 play
            // or pause, 3 next, 4 favorite. So the compact view shows prev, play/pause and next.
            mediaStyle.setShowActionsInCompactView(1, 2, 3);
            mediaStyle.setShowCancelButton(true);
            mediaStyle.setCancelButtonIntent(retrievePlaybackActions(ACTION_STOP));
            builder.setStyle(mediaStyle);
            builder.setLargeIcon(albumArt);

            builder.addAction(R.drawable.ic_action_close, "close", retrievePlaybackActions(ACTION_STOP));
            builder.addAction(R.drawable.ic_action_prev, "prev", retrievePlaybackActions(ACTION_PREV));
            // Slot 2 holds play or pause depending on state; updatePlayState relies on this index
            // when it swaps the action.
            if(playing)
                builder.addAction(R.drawable.ic_action_pause, "pause", retrievePlaybackActions(ACTION_PAUSE));
            else
                builder.addAction(R.drawable.ic_action_play, "play", retrievePlaybackActions(ACTION_PLAY));
            builder.addAction(R.drawable.ic_action_next, "next", retrievePlaybackActions(ACTION_NEXT));
            builder.addAction(R.drawable.ic_action_favorite_outline, "add to favorite", retrievePlaybackActions(ACTION_ADD_TO_FAVORITE));

            notification = builder.build();
        } else if (ApolloUtils.hasJellyBean()) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_SERVICE);

            if (ApolloUtils.hasLollipop()) {
                final boolean enabledLockscreen = Prefs.getPrefs(service).getBoolean("pref_enable_lockscreen_controls", true);
                builder.setVisibility(enabledLockscreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);
            }

            // A new expanded layout is made on each call. setCustomBigContentView receives this
            // object, and the two init calls after build fill its buttons, texts and image.
            expandedView = new RemoteViews(service.getPackageName(), R.layout.notification_template_expanded_base);

            builder.setCustomBigContentView(expandedView);
            notification = builder.build();
            initExpandedPlaybackActions(playing);
            initExpandedLayout(title, artist, album, albumArt);
        } else {
            notification = builder.build();
        }

        // If posting throws, the same route (notify or startForeground) is retried with the
        // default notification, so a foreground start still gets a notification.
        try {
            if (onlyUpdate)
                notificationManager.notify(RADIO_NOTIFICATION_ID, notification);
            else
                service.startForeground(RADIO_NOTIFICATION_ID, notification);
        } catch (Throwable e) {
            if(onlyUpdate)
                notificationManager.notify(RADIO_NOTIFICATION_ID, getDefaultNotification());
            else
                service.startForeground(RADIO_NOTIFICATION_ID, getDefaultNotification());
        }
    }

    /**
     * Flips play/pause on the stored notification without rebuilding it, then reposts it under the
     * same id; it does nothing until showNotification has stored one. For example, on the
     * MediaStyle path, playing false replaces actions[2] with a play action that sends
     * ACTION_PLAY.
     */
    public void updatePlayState(boolean playing) {
        if(notification != null && notificationManager != null) {
            if(notificationTemplate != null) {
                notificationTemplate.setImageViewResource(R.id.notification_base_play, playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
                initPlaybackActions(notificationTemplate, playing);
            }
            if (ApolloUtils.hasO()) {
                // Writes the play/pause slot only when the stored notification has at least three
                // actions.
                if(notification.actions.length > 2) {
                    notification.actions[2] = playing ?
                            new Notification.Action(R.drawable.ic_action_pause, "pause", retrievePlaybackActions(ACTION_PAUSE)) :
                            new Notification.Action(R.drawable.ic_action_play, "play", retrievePlaybackActions(ACTION_PLAY));
                }
            } else if (ApolloUtils.hasJellyBean()) {
                // expandedView exists only if the expanded-layout branch ran earlier.
                if (expandedView != null)
                    initExpandedPlaybackActions(playing);
            }
            notificationManager.notify(RADIO_NOTIFICATION_ID, notification);
        }
    }
}
