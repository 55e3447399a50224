package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.widget.PlayWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import radiostation.StationServer;

public class WidgetTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget of the given size in dp, as the launcher reports it in portrait. */
    private int place(int minWidth, int maxHeight) {
        int id = widgets.createWidget(PlayWidgetProvider.class, R.layout.widget_small);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        return id;
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return view(widget, id).getVisibility() == View.VISIBLE ? ((TextView) view(widget, id)).getText().toString() : "-";
    }

    /** What the widget shows: its two lines ("-" when hidden) and its play or pause button. */
    private String shows(int widget) {
        return text(widget, R.id.tvTitle) + " / " + text(widget, R.id.tvInfo) + " / "
                + (view(widget, R.id.btnPlay).getVisibility() == View.VISIBLE ? "play" : "")
                + (view(widget, R.id.btnPause).getVisibility() == View.VISIBLE ? "pause" : "");
    }

    private boolean playsSong(int widget) {
        return Arrays.asList(StationServer.TITLES).contains(text(widget, R.id.tvTitle));
    }

    @Test
    public void placedWidgetShowsThePlayingStationAndSongAndItsButtonsReachTheService() throws Exception {
        int widget = place(250, 110);
        // The first widget asks the service for its state
        assertTrue(AppHost.runUntil(() -> shows(widget).equals("Sakura FM / - / play"), 10000));

        view(widget, R.id.btnPlay).performClick();
        assertEquals(RadioService.ACTION_PLAY_STREAM, shadowOf(app).peekNextStartedService().getAction());
        assertTrue(AppHost.runUntil(() -> playsSong(widget), 15000));
        assertTrue(shows(widget).endsWith(" / Sakura FM / pause"));

        view(widget, R.id.btnNext).performClick();
        assertTrue(AppHost.runUntil(() -> shows(widget).equals("J-Pop Wave / " + app.getString(R.string.connecting_to_stream) + " / pause"), 10000));
        assertTrue(AppHost.runUntil(() -> playsSong(widget) && shows(widget).endsWith(" / J-Pop Wave / pause"), 15000));

        view(widget, R.id.btnPause).performClick();
        assertTrue(AppHost.runUntil(() -> shows(widget).equals("J-Pop Wave / - / play"), 10000));
        // a status without a song, as another sender may send it, shows the station alone
        Intent status = new Intent(app, PlayWidgetProvider.class).setAction(RadioService.ACTION_WIDGET_UPDATE)
                .putExtra("channelId", RadioList.getInstance().getCurrentChannel().id).putExtra("radioTitle", "J-Pop Wave");
        app.sendBroadcast(status.putExtra("playbackState", RadioService.PlaybackState.STOPPED.ordinal()));
        app.sendBroadcast(new Intent(status).putExtra("playbackState", RadioService.PlaybackState.PAUSED.ordinal()));
        AppHost.run(300);
        assertEquals("J-Pop Wave / - / play", shows(widget));

        // A tap beside the buttons opens the app
        widgets.getViewFor(widget).performClick();
        assertEquals(RadioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachWidgetFitsItsSizeAndTakesTheLogoColors() throws Exception {
        int wide = place(300, 180);
        int flat = place(250, 60);
        int tall = place(320, 250);
        assertTrue(AppHost.runUntil(() -> shows(tall).equals("Sakura FM / - / play"), 10000));
        view(wide, R.id.btnPlay).performClick();
        assertTrue(AppHost.runUntil(() -> playsSong(wide) && playsSong(flat) && playsSong(tall), 15000));

        assertTrue(shows(wide).endsWith(" / Sakura FM / pause"));
        assertTrue(shows(tall).endsWith(" / Sakura FM / pause"));
        // A widget under 100 dp high keeps to one line: the song
        assertEquals("-", text(flat, R.id.tvInfo));
        // The logo takes at most half the width of a widget higher than that (xhdpi: 2 px a dp)
        assertEquals(150 * 2, ((ImageView) view(wide, R.id.ivLogo)).getMaxWidth());
        assertEquals(Integer.MAX_VALUE, ((ImageView) view(flat, R.id.ivLogo)).getMaxWidth());
        assertEquals(160 * 2, ((ImageView) view(tall, R.id.ivLogo)).getMaxWidth());
        // Texts wrap only in a widget over 200 dp high
        assertEquals(1, ((TextView) view(wide, R.id.tvTitle)).getMaxLines());
        assertEquals(Integer.MAX_VALUE, ((TextView) view(tall, R.id.tvTitle)).getMaxLines());

        // Sakura FM's pink logo: shown, and its light colour on the texts
        assertTrue(((ImageView) view(wide, R.id.ivLogo)).getDrawable().getIntrinsicWidth() > 0);
        int pink = ((TextView) view(wide, R.id.tvTitle)).getCurrentTextColor();
        assertTrue(pink != Color.WHITE && Color.red(pink) > Color.green(pink) && Color.red(pink) > Color.blue(pink));
    }
}
