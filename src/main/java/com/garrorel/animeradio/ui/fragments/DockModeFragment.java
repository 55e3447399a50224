/*
 * Shows a station carousel with playback controls, titles, a spectrum view and a blurred
 * background that changes with each station and song. initFragment builds the views and carousel,
 * then registers a RadioHelper whose listener drives every later screen update. Connect, playback,
 * song and status events update the titles, the play and stop buttons, the centered carousel item,
 * the artwork and the palette-derived colors. User actions go out through RadioHelper's static
 * calls: a drag, a side tap or a button starts a stream, and the result comes back as events.
 * Fullscreen mode, fixed by the creation argument, adds window flags and colors the buttons; the
 * windowed mode hides the main controls, close and help.
 */
package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.DefaultChildSelectionListener;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.views.OnSeekChangeListener;
import com.garrorel.animeradio.views.SpectrumView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.TooltipUtils;
import com.garrorel.utils.ViewUtils;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DockModeFragment extends BaseFragment {
    private static final String TAG = "DockModeFragment";
    @BindView(R.id.btnClose)
    ImageButton btnClose;
    @BindView(R.id.btnEQ)
    ImageButton btnEQ;
    @BindView(R.id.btnHelp)
    ImageButton btnHelp;
    @BindView(R.id.btnNext)
    ImageButton btnNext;
    @BindView(R.id.btnPlay)
    ImageButton btnPlay;
    @BindView(R.id.btnPrev)
    ImageButton btnPrev;
    @BindView(R.id.btnRandom)
    ImageButton btnRandom;
    @BindView(R.id.btnStop)
    ImageButton btnStop;
    @BindView(R.id.controlsLine)
    View controlsLine;
    @BindView(R.id.ivBlurredImage1)
    ImageView ivBlurredImage1;
    @BindView(R.id.ivBlurredImage2)
    ImageView ivBlurredImage2;
    @BindView(R.id.mainControls)
    View mainControls;
    @BindView(R.id.rvStations)
    RecyclerView rvStations;
    @BindView(R.id.spectrumView)
    SpectrumView spectrumView;
    @BindView(R.id.tooltipAnchorCenter)
    View tooltipAnchorCenter;
    @BindView(R.id.tvStationTitle)
    TextView tvStationTitle;
    @BindView(R.id.tvTrackTitle)
    TextView tvTrackTitle;
    @BindView(R.id.vsBackground)
    ViewSwitcher vsBackground;
    private static final String STATE_IS_FULLSCREEN = "outstate:isFullscreen";
    private static final String STATE_CHANNEL_HANDLE = "outstate:channelHandle";

    /**
     * Carousel holder that last got song artwork. When artwork moves to another holder, this one's
     * own image is restored first.
     */
    private StationsDockAdapter.ViewHolder lastViewHolder = null;
    private StationsDockAdapter adapter;
    private CarouselLayoutManager layoutManager;
    private RadioHelper radioHelper;
    private RadioList radioList = RadioList.getInstance();
    /**
     * Id of the channel whose logo and background are shown. Starting at -9999 makes the first
     * updateImages() load the logo unless a channel has that id.
     */
    private int displayChannelId = -9999;
    /**
     * Playback handle taken from status and playback events. It is handed to spectrumView and kept
     * in the saved state.
     */
    private int channelHandle = 0;
    private Handler handler = new Handler();
    private String lastLoadedImage = "";
    /**
     * Adapter position of the channel now centered. onSongInfo uses it to find the holder that
     * shows the artwork.
     */
    private int centerItemPosition = 0;
    /**
     * Set when the user drags the carousel, cleared when checkScrollPosition() moves it. Only the
     * user's moves play the new center item: the first layout's item 0, the stations passed on the
     * way to the channel being connected and that channel itself (playing it again stops it) not.
     */
    private boolean isUserScroll = false;

    /**
     * The spectrum view also works as a volume seek bar. Each change sets the volume at once, and
     * only the final value is saved under pref_eq_volume.
     */
    private OnSeekChangeListener onSeekChangeListener =
            new OnSeekChangeListener()
    {
        @Override
        public void onSeekChanged(final SpectrumView seekBar, final float progress)
        {
            RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_VOLUME, progress);
        }

        @Override
        public void onSeekComplete(final SpectrumView seekBar, final float progress)
        {
            RadioHelper.changeEQ(getContext(), EQConfig.EQ_PARAM_VOLUME, progress);
            Prefs.getPrefs(getContext()).edit().putFloat("pref_eq_volume", progress).apply();
        }
    };

    /**
     * Builds the UI before any radio event can arrive, since those handlers use layoutManager and
     * rvStations.
     */
    private void bindUI() {
        // colorizeButtons acts only in fullscreen mode, so the windowed layout keeps the buttons'
        // own drawables.
        if (isFullscreen()) {
            hideToolbar();
            hideControls();
        }
        else {
            mainControls.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
        }

        colorizeButtons(getResources().getColor(R.color.colorAccent));
        tvTrackTitle.setSelected(true);
        spectrumView.setHandle(channelHandle);
        spectrumView.setOnSeekChangeListener(onSeekChangeListener);

        showToolTips(false);

        // Horizontal carousel; the second argument is the carousel's circular-layout flag. At most
        // three items are shown, with the zoom listener scaling them around the center.
        layoutManager = new CarouselLayoutManager(LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        layoutManager.setMaxVisibleItems(3);

        adapter = new StationsDockAdapter();
        rvStations.setLayoutManager(layoutManager);
        rvStations.setHasFixedSize(true);
        rvStations.setAdapter(adapter);
        // CenterScrollListener settles the carousel on a centered item once a scroll ends. That in
        // turn fires onCenterItemChanged below.
        rvStations.addOnScrollListener(new com.azoft.carousellayoutmanager.CenterScrollListener());
        rvStations.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Only a finger drag sets the flag. Programmatic scrolls from checkScrollPosition
                // clear it, so they never start playback.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    isUserScroll = true;
            }
        });
        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener()
        {
            @Override
            public void onCenterItemChanged(int adapterPosition)
            {
                // -1 means no item is centered. The visibility check stops a carousel change from
                // starting a stream while the fragment is not shown.
                if (-1 != adapterPosition && isUserScroll && isVisible()) {
                    playChannel(radioList.getList().get(adapterPosition));
                    centerItemPosition = adapterPosition;
                }
            }
        });

        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener()
        {
            @Override
            public void onCenterItemClicked(final RecyclerView recyclerView,
                                            final CarouselLayoutManager carouselLayoutManager,
                                            final View v)
            {
                // A tap on the centered item acts like the play button and replays the current
                // channel.
                btnPlayClick(btnPlay);
            }

            @Override
            public void onBackItemClicked(
                    RecyclerView source, CarouselLayoutManager carouselLayoutManager,
                    View clickedView)
            {
                // A tap on a side item plays that station at once. getPosition returns -1 for a
                // view that is not laid out, and that case is skipped.
                int position = carouselLayoutManager.getPosition(clickedView);
                if (-1 != position) {
                    playChannel(radioList.getList().get(position));
                    centerItemPosition = position;
                }
            }
        }, rvStations, layoutManager);

        // The carousel stays hidden until the first onLastStatus event scrolls it to the current
        // channel and fades it in.
        rvStations.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the carousel to the current channel without starting playback. Example: the current
     * channel is at index 3, the center is at 1, and there are 5 items, so the carousel scrolls to
     * 3 and centerItemPosition becomes 3.
     */
    private void checkScrollPosition(boolean andSmooth) {
        int currentIndex = radioList.getList().indexOf(radioList.getCurrentChannel());
        // indexOf yields -1 when the current channel is not in the list. An index past the
        // carousel's item count is also skipped, so the scroll calls never get an out-of-range
        // position.
        if (currentIndex >= 0
            && layoutManager.getCenterItemPosition() != currentIndex
            && currentIndex < layoutManager.getItemCount())
        {
            isUserScroll = false;
            if (andSmooth)
                rvStations.smoothScrollToPosition(currentIndex);
            else
                layoutManager.scrollToPosition(currentIndex);
        }
        // This runs even when no scroll happened, so centerItemPosition can become -1. In that
        // case findViewHolderForAdapterPosition finds no holder.
        centerItemPosition = currentIndex;
    }

    private void colorizeButtons(int color) {
        if (isFullscreen()) {
            btnStop.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_stop), color));
            btnPlay.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_play), color));
            btnPrev.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_prev), color));
            btnNext.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_next), color));
            btnRandom.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_shuffle), color));
            btnEQ.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_equalizer), color));
            btnClose.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_close), color));
            btnHelp.setImageDrawable(ViewUtils.colorizeDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_help), color));
        }
    }

    public static Fragment getInstance(boolean isFullscreen) {
        Fragment fragment = new DockModeFragment();
        Bundle args = new Bundle();
        args.putBoolean(STATE_IS_FULLSCREEN, isFullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isFullscreen() {
        // A missing flag counts as fullscreen.
        return getArguments().getBoolean(STATE_IS_FULLSCREEN, true);
    }

    /**
     * Plays only. The carousel follows later, when onStartConnecting calls
     * checkScrollPosition(true).
     */
    private void playAndScrollStation(RadioChannel channel) {
        playChannel(channel);
    }

    private void playChannel(RadioChannel channel) {
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    private void showToolTips(boolean forcely) {
        // Ids 201 to 204 tell the four tooltips apart. forcely is passed straight through: bindUI
        // passes false, while the help button and EventShowHelp pass true.
        TooltipUtils.showTooltip(getContext(), 201, tooltipAnchorCenter, getString(R.string.tooltip_dock_tap_to_start), Tooltip.Gravity.TOP, forcely);
        TooltipUtils.showTooltip(getContext(), 202, tooltipAnchorCenter, getString(R.string.tooltip_dock_swipe), Tooltip.Gravity.BOTTOM, forcely);
        TooltipUtils.showTooltip(getContext(), 203, tvTrackTitle, getString(R.string.tooltip_history), Tooltip.Gravity.CENTER, forcely);
        TooltipUtils.showTooltip(getContext(), 204, spectrumView, getString(R.string.tooltip_spectrum_volume), Tooltip.Gravity.CENTER, forcely);
    }

    /**
     * The light swatch tints the titles, peaks and buttons. The dark swatch tints the bars and the
     * controls line. A null swatch leaves those colors as they are. Each new blurred image goes
     * into the other ViewSwitcher child before it is shown, so the two image views alternate. blurKey
     * is the key passed for the blur, e.g. the channel logo or songTitle + "_bg".
     */
    private void updateBackground(Bitmap bitmap, String blurKey) {
        if (bitmap != null && isVisible())
        {
            androidx.palette.graphics.Palette palette = androidx.palette.graphics.Palette.from(bitmap).generate();
            androidx.palette.graphics.Palette.Swatch forLight = AppUtils.getLightSwatch(palette);
            if (forLight != null) {
                tvStationTitle.setTextColor(forLight.getRgb());
                tvTrackTitle.setTextColor(forLight.getRgb());
                spectrumView.setPeaksColor(forLight.getRgb());
                colorizeButtons(forLight.getRgb());
            }
            androidx.palette.graphics.Palette.Swatch forDark = AppUtils.getDarkSwatch(palette);
            if (forDark != null) {
                spectrumView.setBarsColor(forDark.getRgb());
                controlsLine.setBackgroundColor(forDark.getRgb());
            }
            if (vsBackground.getDisplayedChild() == 0) {
                vsBackground.showNext();
                ivBlurredImage2.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, blurKey));
            }
            else {
                vsBackground.showPrevious();
                ivBlurredImage1.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, blurKey));
            }
        }
    }

    private void updateImages() {
        // Reloads the logo and background only when the current channel changes, so repeated
        // status events do not regenerate the palette and blur.
        if (displayChannelId != radioList.getCurrentChannel().id) {
            displayChannelId = radioList.getCurrentChannel().id;
            // Uses the channel's logo field as the blur key.
            updateBackground(AppUtils.getChannelLogo(radioList.getCurrentChannel(), 100), radioList.getCurrentChannel().logo);
        }
    }

    private void updateSongName(String station, String song) {
        if (isVisible()) {
            if (!TextUtils.isEmpty(station))
                tvStationTitle.setText(station);

            // Text equal to the current title, ignoring case, is not set again. A null song never
            // matches and falls through to default_song.
            if (tvTrackTitle.getText().toString().equalsIgnoreCase(song))
                return;

            // An empty song shows default_song unless the title is already empty, in which case the
            // check above returns first.
            if (!TextUtils.isEmpty(song)) {
                tvTrackTitle.setText(song);
            }
            else
                tvTrackTitle.setText(getString(R.string.default_song));
        }
    }

    @OnClick
    public void btnCloseClick(View view){
        navigateUp();
    }

    @OnClick
    public void btnEQClick(View view){
        // The EQ button toggles: it opens the EQ settings, or navigates up when they are already
        // showing.
        if (!isFragmentVisible(EQSettingsFragment.class))
            showFragment(EQSettingsFragment.getInstance(), true);
        else
            navigateUp();
    }

    @OnClick
    public void btnHelpClick(View view){
        showToolTips(true);
    }

    @OnClick
    public void btnNextClick(View view){
        playAndScrollStation(radioList.getNextChannel());
    }

    @OnClick
    public void btnPlayClick(View view){
        playChannel(radioList.getCurrentChannel());
    }

    @OnClick
    public void btnPrevClick(View view){
        playAndScrollStation(radioList.getPrevChannel());
    }

    @OnClick
    public void btnStopClick(View view){
        RadioHelper.stopPlayback(getContext(), false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_dock_mode;
    }

    @Override
    protected void initFragment(Bundle savedState) {
        bindUI();
        // The listener is registered after bindUI, so every event handler finds the views and
        // layout manager already built.
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);
        if (isFullscreen()) {
            // Fullscreen keeps the screen on and, from KitKat on, makes the status bar
            // translucent. releaseFragment clears these flags.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @OnClick
    public void onBtnRandomClick(View v) {
        playAndScrollStation(radioList.getRandomChannel());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {
        if (isVisible())
            showToolTips(true);
    }

    @OnClick
    public void onTextsClick() {
        // The history menu opens only when there is at least one entry to act on.
        if (radioList.getHistory().size() > 0) {
            HistoryFragment.showHistoryItemMenu(getContext(), radioList.getLastHistoryItem());
        }
    }

    @Override
    protected void releaseFragment() {
        // The spectrum view is stopped and the listener unregistered, so no more radio events
        // reach views being torn down.
        spectrumView.stop();
        radioHelper.unregister();
        // Resets the button tint to the accent color in place of the last palette color.
        colorizeButtons(getResources().getColor(R.color.colorAccent));
        if (isFullscreen()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // A missing key gives 0, the same as the field's initial value.
        channelHandle = savedState.getInt(STATE_CHANNEL_HANDLE);
        spectrumView.setHandle(channelHandle);
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt(STATE_CHANNEL_HANDLE, channelHandle);
    }

    private RadioEventsListener radioEventsListener = new RadioEventsListener() {

        @Override
        public void onBuffering(int progress) {
            if (isVisible()) {
                // A null station keeps the station title. The song line shows the buffering text
                // plus the percent; progress 42 gives the buffering string followed by " 42%".
                updateSongName(null, getString(R.string.buffering) + " " + progress + "%");
            }
        }

        @Override
        public void onBufferStatus(int progress) {
        }

        @Override
        public void onLastStatus(boolean isPlaying, int channelId, int channelHandle, String station, String songName) {
            // The handle is stored even while the fragment is hidden, so saveState and a later
            // setHandle use the latest value.
            DockModeFragment.this.channelHandle = channelHandle;
            if (isVisible()) {
                checkScrollPosition(false);
                if (rvStations.getVisibility() == View.INVISIBLE) {
                    // Shows the carousel once, after its first scroll to the current channel, with
                    // a 500 ms fade.
                    FadeInBitmapDisplayer.animate(rvStations, 500);
                    rvStations.setVisibility(View.VISIBLE);
                }
                if (isPlaying) {
                    btnPlay.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                }
                else {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.GONE);
                }
                updateImages();
                // Song info is posted 10 ms later on the main thread. The station name is read
                // from the current channel at that moment, not from the station argument.
                handler.postDelayed(() -> songInfoDelayed(channelId, songName), 10);
                spectrumView.setHandle(channelHandle);
            }
        }

        private void songInfoDelayed(int channelId, String songName) {
            onSongInfo(channelId, radioList.getCurrentChannel().name, songName);
        }

        @Override
        public void onSongInfo(int channelId, String station, String songTitle) {
            if (isVisible()) {
                updateSongName(station, songTitle);
                // If no artwork comes back for the song title, the titles are updated but the
                // carousel image and background stay as they are.
                Bitmap artwork = ArtworkLoader.getImage(songTitle, null);
                if (artwork != null) {
                    // The lookup returns null when the centered position is not laid out,
                    // including -1. In that case only the background changes.
                    StationsDockAdapter.ViewHolder viewHolder = (StationsDockAdapter.ViewHolder)rvStations.findViewHolderForAdapterPosition(centerItemPosition);
                    if (viewHolder != null) {
                        if (viewHolder != lastViewHolder) {
                            if (lastViewHolder != null)
                                lastViewHolder.restoreImage();
                        }
                        lastViewHolder = viewHolder;
                        lastViewHolder.showImage(artwork);
                    }
                    // The "_bg" suffix keeps the song's blur key apart from the song title itself.
                    updateBackground(artwork, songTitle + "_bg");
                }
            }
        }

        @Override
        public void onStartConnecting(int channelId, String station) {
            // The spectrum animation and the smooth scroll to the new channel run even when the
            // fragment is hidden. Only the text, buttons and images wait for visibility.
            spectrumView.startConnecting();
            // checkScrollPosition clears isUserScroll, so this smooth scroll does not replay the
            // station it lands on.
            checkScrollPosition(true);
            if (isVisible()) {
                updateSongName(radioList.getCurrentChannel().name, getString(R.string.connecting_to_stream));
                // The stop button shows while connecting, so the connection can be cancelled
                // before playback starts.
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                updateImages();
            }
        }

        @Override
        public void onStartPlayback(int channelId, int channelHandle, String station) {
            DockModeFragment.this.channelHandle = channelHandle;
            if (isVisible()) {
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                updateImages();
                spectrumView.setHandle(channelHandle);
            }
        }

        @Override
        public void onStopPlayback(int channelId, String station, boolean isLinkError) {
            if (isVisible()) {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                // An empty song makes updateSongName show default_song, unless the title is
                // already empty.
                updateSongName(station, "");
            }
        }
    };
}
