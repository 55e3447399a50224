/*
 * Drives the dock screen, opened from the floating button over the station list, with real clicks
 * and touch events. It checks that the carousel, the player and the window agree. Each test opens
 * the app and calls openDock, which stores the dock's view, recycler and layout manager in fields
 * that every other helper reads, so openDock must come first. Playback and scrolling are
 * asynchronous, so checks wait with AppHost.runUntil until plays confirms that the list's current
 * channel, the dock's titles and the stop button all match one list position.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.un4seen.bass.BASS;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import radiostation.StationServer;

public class DockModeTest extends AppTestBase {

    /**
     * activity is set by each test and the other three by openDock. They are replaced on each
     * call, so a helper called before openDock reads null.
     */
    private RadioActivity activity;
    private View dock;
    private RecyclerView rvStations;
    private CarouselLayoutManager carousel;

    private void openDock() throws Exception {
        activity.findViewById(R.id.ivFAB).performClick();
        AppHost.run(300);
        // Whatever fragment sits in R.id.container after the click is taken as the dock. This
        // lookup must follow the 300 ms run so the fragment transaction has been carried out.
        dock = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        rvStations = dock.findViewById(R.id.rvStations);
        // getCenterItemPosition, used throughout, exists only on this layout manager, hence the
        // cast.
        carousel = (CarouselLayoutManager) rvStations.getLayoutManager();
        // The carousel shows itself with the service's first status
        assertTrue(AppHost.runUntil(() -> rvStations.getVisibility() == View.VISIBLE, 10000));
    }

    /**
     * Re-read on each call because AppTestBase drops the singleton between tests. Every position
     * in these tests is an index into this list.
     */
    private static List<RadioChannel> list() {
        return RadioList.getInstance().getList();
    }

    private String text(int id) {
        return ((TextView) dock.findViewById(id)).getText().toString();
    }

    /** The dock shows the station playing a song of the station stand-in, with the stop button. */
    private boolean plays(int position) {
        // The track title must be one of the server's fixed TITLES, so this holds only once stream
        // metadata has arrived, not merely once the channel has switched.
        return RadioList.getInstance().getCurrentChannel().equals(list().get(position))
                && text(R.id.tvStationTitle).equals(list().get(position).name)
                && Arrays.asList(StationServer.TITLES).contains(text(R.id.tvTrackTitle))
                && dock.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE;
    }

    /**
     * Only attached children are searched, by adapter position rather than child index. A position
     * that is not laid out fails the test here instead of returning null.
     */
    private View carouselItem(int position) {
        for (int i = 0; i < rvStations.getChildCount(); i++) {
            if (rvStations.getChildAdapterPosition(rvStations.getChildAt(i)) == position) {
                return rvStations.getChildAt(i);
            }
        }
        throw new AssertionError("no carousel item " + position);
    }

    /**
     * Each event sits at the view's vertical middle with downTime 0 and the given event time. A
     * series of calls with rising times therefore reads as one gesture at a chosen speed.
     */
    private static void touch(View view, int action, float x, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Only direct children of the decor view are checked for tooltips. Each visible tip's text is
     * followed by '|', and no tips give the empty string.
     */
    private String shownTips() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        StringBuilder tips = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Tooltip.TooltipView && root.getChildAt(i).getVisibility() == View.VISIBLE) {
                tips.append(((TextView) root.getChildAt(i)).getText()).append('|');
            }
        }
        return tips.toString();
    }

    /**
     * True when the bit is set in the window's current layout flags.
     */
    private static boolean windowFlag(RadioActivity activity, int flag) {
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void swipeToAnotherStationPlaysIt() throws Exception {
        activity = openApp();
        // Moves off the first station before opening the dock, so centring the playing station is
        // not the same as staying at position 0.
        activity.findViewById(R.id.btnNext).performClick();
        AppHost.run(300);
        int playing = list().indexOf(RadioList.getInstance().getCurrentChannel());
        openDock();
        assertTrue(AppHost.runUntil(() -> plays(playing), 15000));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        // The dock hides the action bar and controls and keeps the screen on. Closing it at the
        // end must undo all three.
        assertTrue(windowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // Opening the dock centres the station that plays and leaves it playing
        AppHost.run(1000);
        assertEquals(playing, carousel.getCenterItemPosition());
        assertTrue(plays(playing));

        // A slow swipe by three quarters of a station: the next one comes to the centre
        float x = rvStations.getWidth() * 0.75f;
        // Thirteen events, DOWN then twelve MOVEs, step 20 px left every 50 ms and reach x - 240
        // at 600 ms. The UP at 1000 ms is at that same x, so the finger is still for its last 400
        // ms. The lift is therefore slow and the next item comes to the centre by snapping, not by
        // a fling.
        for (int i = 0; i <= 12; i++) {
            touch(rvStations, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x - 20 * i, 50 * i);
        }
        touch(rvStations, MotionEvent.ACTION_UP, x - 240, 1000);
        assertTrue(AppHost.runUntil(() -> plays(playing + 1), 15000));
        assertEquals(playing + 1, carousel.getCenterItemPosition());

        // Closing must bring back the station list and clear both window flags, including the
        // translucent status flag the dock may have set.
        dock.findViewById(R.id.btnClose).performClick();
        AppHost.run(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StationsListFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        assertFalse(windowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertFalse(windowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
    }

    @Test
    public void dragOnTheSpectrumChangesTheStoredVolume() throws Exception {
        activity = openApp();
        openDock();
        // A tap on the centre station plays the current channel
        carouselItem(carousel.getCenterItemPosition()).performClick();
        // Position 0 because the app opened without a Next press, so the first station is the
        // current one.
        assertTrue(AppHost.runUntil(() -> plays(0), 15000));

        View spectrum = dock.findViewById(R.id.spectrumView);
        // DOWN at 0.9 and MOVE to 0.5 of the width. The move alone applies 0.5, cubed to 0.125,
        // times 10000 = 1250.
        touch(spectrum, MotionEvent.ACTION_DOWN, spectrum.getWidth() * 0.9f, 0);
        touch(spectrum, MotionEvent.ACTION_MOVE, spectrum.getWidth() * 0.5f, 0);
        AppHost.run(300);
        // Moving sets the player's volume at once (0.5 gives 1250 of 10000), but stores nothing
        assertEquals(1250, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));
        // Only the UP below writes pref_eq_volume, so a drag that is abandoned changes nothing
        // stored.
        assertFalse(Prefs.getPrefs(activity).contains("pref_eq_volume"));
        touch(spectrum, MotionEvent.ACTION_UP, spectrum.getWidth() * 0.5f, 0);
        AppHost.run(300);
        assertEquals(0.5f, Prefs.getPrefs(activity).getFloat("pref_eq_volume", -1), 0.001f);

        // The value is a fraction of the width, kept within 0.01 .. 1
        touch(spectrum, MotionEvent.ACTION_DOWN, 10, 0);
        // Lifting at -40 px clamps to the floor of 0.01, never 0. Lifting at twice the width
        // clamps to 1, and 1 cubed gives the full 10000.
        touch(spectrum, MotionEvent.ACTION_UP, -40, 0);
        AppHost.run(300);
        assertEquals(0.01f, Prefs.getPrefs(activity).getFloat("pref_eq_volume", -1), 0.001f);
        touch(spectrum, MotionEvent.ACTION_DOWN, 10, 0);
        touch(spectrum, MotionEvent.ACTION_UP, spectrum.getWidth() * 2, 0);
        AppHost.run(300);
        assertEquals(1f, Prefs.getPrefs(activity).getFloat("pref_eq_volume", -1), 0.001f);
        assertEquals(10000, BASS.BASS_GetConfig(BASS.BASS_CONFIG_GVOL_STREAM));
    }

    @Test
    public void carouselFollowsTapsAndButtons() throws Exception {
        activity = openApp();
        openDock();
        // A tap on a side station plays that one, and the carousel brings it to the centre
        carouselItem(1).performClick();
        // Both conditions are waited for together because the play and the scroll finish at
        // different times.
        assertTrue(AppHost.runUntil(() -> plays(1) && carousel.getCenterItemPosition() == 1, 15000));
        // The player buttons move the carousel along; the station they start keeps playing
        dock.findViewById(R.id.btnNext).performClick();
        assertTrue(AppHost.runUntil(() -> plays(2) && carousel.getCenterItemPosition() == 2, 15000));
        // The extra second makes sure that, once settled, the carousel does not start a different
        // station.
        AppHost.run(1000);
        assertTrue(plays(2));
        dock.findViewById(R.id.btnPrev).performClick();
        assertTrue(AppHost.runUntil(() -> plays(1) && carousel.getCenterItemPosition() == 1, 15000));
        // On its way to a random station the carousel passes others without playing them
        for (int i = 0; i < 4; i++) {
            String before = text(R.id.tvStationTitle);
            // shown collects the dock's station title at every poll while the carousel scrolls. It
            // must end with just the old and new names, which proves the stations passed on the
            // way were never shown as playing.
            Set<String> shown = new HashSet<>();
            dock.findViewById(R.id.btnRandom).performClick();
            assertTrue(AppHost.runUntil(() -> {
                shown.add(text(R.id.tvStationTitle));
                int current = list().indexOf(RadioList.getInstance().getCurrentChannel());
                // The wait also needs a station other than before, so it only ends after the
                // random choice has moved.
                return !before.equals(list().get(current).name) && plays(current) && carousel.getCenterItemPosition() == current;
            }, 15000));
            AppHost.run(1000);
            shown.add(text(R.id.tvStationTitle));
            assertEquals(new HashSet<>(Arrays.asList(before, RadioList.getInstance().getCurrentChannel().name)), shown);
        }
        // A tap on the centre station does what the play button does: the playing channel stops
        int centre = carousel.getCenterItemPosition();
        carouselItem(centre).performClick();
        assertTrue(AppHost.runUntil(() -> dock.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE
                && text(R.id.tvTrackTitle).equals(activity.getString(R.string.default_song)), 10000));
        assertEquals(centre, carousel.getCenterItemPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colorsAndBackgroundComeFromTheLogoOrArtworkAndHelpShowsTheTips() throws Exception {
        activity = openApp();
        openDock();
        // Sakura FM's logo is pink: the titles take a light pink, the blurred logo fills the back
        ViewSwitcher background = dock.findViewById(R.id.vsBackground);
        // The ViewSwitcher brings each new background in on its other image view. The test expects
        // child 1 for the first logo, child 0 after the station change and child 1 again for the
        // artwork.
        assertEquals(1, background.getDisplayedChild());
        assertEquals(100, ((BitmapDrawable) ((ImageView) dock.findViewById(R.id.ivBlurredImage2)).getDrawable()).getBitmap().getWidth());
        int pink = ((TextView) dock.findViewById(R.id.tvStationTitle)).getCurrentTextColor();
        assertTrue(Color.red(pink) > Color.green(pink) && Color.red(pink) > Color.blue(pink));

        // Lo-Fi Otaku's logo is blue grey; its blurred logo comes in with the other image view
        carouselItem(6).performClick();
        assertTrue(AppHost.runUntil(() -> plays(6) && background.getDisplayedChild() == 0, 15000));
        assertTrue(((ImageView) dock.findViewById(R.id.ivBlurredImage1)).getDrawable() instanceof BitmapDrawable);
        int blue = ((TextView) dock.findViewById(R.id.tvTrackTitle)).getCurrentTextColor();
        assertTrue(Color.blue(blue) > Color.red(blue) && Color.blue(blue) > Color.green(blue));

        // With artwork found for the songs, the centre station shows it and the colours follow it
        Bitmap artwork = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // One solid colour with green as its largest channel, which the final colour check relies
        // on.
        artwork.eraseColor(0xFF66BB6A);
        for (String title : StationServer.TITLES) {
            // Each song title plus "_artwork" is the memory-cache key the test expects the app to
            // read.
            ImageLoader.getInstance().getMemoryCache().put(title + "_artwork", artwork);
        }
        try {
            String song = text(R.id.tvTrackTitle);
            // The cache is filled while a song is already playing, so the check waits for the next
            // title before expecting the artwork.
            assertTrue(AppHost.runUntil(() -> plays(6) && !text(R.id.tvTrackTitle).equals(song), 10000));
            AppHost.run(300);
            assertSame(artwork, ((BitmapDrawable) ((ImageView) carouselItem(6)).getDrawable()).getBitmap());
            assertEquals(1, background.getDisplayedChild());
            int green = ((TextView) dock.findViewById(R.id.tvTrackTitle)).getCurrentTextColor();
            assertTrue(Color.green(green) > Color.red(green) && Color.green(green) > Color.blue(green));
        } finally {
            for (String title : StationServer.TITLES) {
                ImageLoader.getInstance().getMemoryCache().remove(title + "_artwork");
            }
        }

        dock.findViewById(R.id.btnHelp).performClick();
        AppHost.run(100);
        // The help button shows four tips in this order. Closing the dock must remove every one of
        // them.
        assertEquals(activity.getString(R.string.tooltip_dock_tap_to_start) + '|' + activity.getString(R.string.tooltip_dock_swipe) + '|'
                + activity.getString(R.string.tooltip_history) + '|' + activity.getString(R.string.tooltip_spectrum_volume) + '|', shownTips());
        dock.findViewById(R.id.btnClose).performClick();
        AppHost.run(500);
        assertEquals("", shownTips());
    }
}
