/*
 * Shows the current station and song, switches between the play and stop buttons, and starts
 * channels that the RadioList singleton picks through RadioHelper's static calls. The buttons
 * never change the play or stop state themselves: that state comes back only through
 * radioEventsListener. initFragment sets the starting texts and registers a RadioHelper with that
 * listener, and releaseFragment stops the spectrum and unregisters it.
 */
package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.views.SpectrumView;
import com.garrorel.base.ui.fragments.BaseFragment;

/**
 * The player controls under the station list. The buttons do what DockModeFragment's handlers of
 * the same names do; the round button opens DockModeFragment full screen.
 */
public class ControlsFragment extends BaseFragment {
    ImageButton btnPlay;
    ImageButton btnStop;
    ImageButton btnNext;
    ImageButton btnPrev;
    ImageButton btnRandom;
    ImageButton btnEQ;
    TextView tvTrackTitle;
    TextView tvStationTitle;
    ImageView ivFAB;
    View textsView;
    ProgressBar pbBuffer;
    SpectrumView spectrumView;

    private RadioHelper radioHelper;
    private RadioList radioList = RadioList.getInstance();

    /**
     * Play and stop take turns: exactly one of them is visible.
     */
    private void showPlaying(boolean isPlaying) {
        btnPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        btnStop.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty station keeps the previous title, so onBuffering can pass null and change
     * only the track line. An empty song shows default_song.
     */
    private void updateSongName(String station, String song) {
        if (!TextUtils.isEmpty(station))
            tvStationTitle.setText(station);
        tvTrackTitle.setText(TextUtils.isEmpty(song) ? getString(R.string.default_song) : song);
    }

    private void playChannel(RadioChannel channel) {
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    public void btnPlayClick(View view) {
        playChannel(radioList.getCurrentChannel());
    }

    public void btnStopClick(View view) {
        RadioHelper.stopPlayback(getContext(), false);
    }

    public void btnNextClick(View view) {
        // Next, previous and random only choose a channel and start it. The buttons change when
        // onStartConnecting or onStartPlayback arrives.
        playChannel(radioList.getNextChannel());
    }

    public void btnPrevClick(View view) {
        playChannel(radioList.getPrevChannel());
    }

    public void onBtnRandomClick(View view) {
        playChannel(radioList.getRandomChannel());
    }

    public void btnEQClick(View view) {
        // Works as a toggle: it opens the EQ settings, or closes them by navigating up when they
        // are already visible.
        if (!isFragmentVisible(EQSettingsFragment.class))
            showFragment(EQSettingsFragment.getInstance(), true);
        else
            navigateUp();
    }

    public void onFabClick() {
        showFragment(DockModeFragment.getInstance(true), true);
    }

    public void onTextsClick() {
        // getLastHistoryItem is asked for only when the history has at least one item.
        if (radioList.getHistory().size() > 0) {
            HistoryFragment.showHistoryItemMenu(getContext(), radioList.getLastHistoryItem());
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_controls;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // A marquee TextView scrolls only while it is selected.
        tvTrackTitle.setSelected(true);
        // Starting state before any callback: the current channel's name, the default song and the
        // play button. onLastStatus replaces it when it arrives.
        updateSongName(radioList.getCurrentChannel().name, "");
        showPlaying(false);
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);
    }

    @Override
    protected void releaseFragment() {
        // The spectrum is stopped before the listener that feeds it stream handles is
        // unregistered.
        spectrumView.stop();
        radioHelper.unregister();
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void restoreState(Bundle inState) {
    }

    private RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartPlayback(int channelId, int streamHandle, String radioTitle) {
            showPlaying(true);
            // The spectrum view draws from the stream handle given here and in onLastStatus.
            spectrumView.setHandle(streamHandle);
        }

        @Override
        public void onStopPlayback(int channelId, String radioTitle, boolean isLinkError) {
            showPlaying(false);
            // The buffer bar is shown only by onBufferStatus, so a stop must hide it.
            pbBuffer.setVisibility(View.GONE);
            updateSongName(radioTitle, "");
        }

        @Override
        public void onLastStatus(boolean playback, int channelId, int streamHandle, String radioTitle, String songInfo) {
            showPlaying(playback);
            updateSongName(radioTitle, songInfo);
            spectrumView.setHandle(streamHandle);
        }

        @Override
        public void onStartConnecting(int channelId, String radioTitle) {
            // The stop button shows while connecting, so a connection can be cancelled before
            // playback starts.
            showPlaying(true);
            spectrumView.startConnecting();
            updateSongName(radioTitle, getString(R.string.connecting_to_stream));
        }

        @Override
        public void onSongInfo(int channelId, String radioTitle, String songInfo) {
            updateSongName(radioTitle, songInfo);
        }

        @Override
        public void onBufferStatus(int percents) {
            // The service sends buffer status only while pref_show_buffer_bar is on.
            boolean show = Prefs.getPrefs(getContext()).getBoolean("pref_show_buffer_bar", false);
            // The pref is read on every update, so switching it takes effect on the next status.
            pbBuffer.setVisibility(show ? View.VISIBLE : View.GONE);
            pbBuffer.setProgress(percents);
        }

        @Override
        public void onBuffering(int percents) {
            // For example, 40 shows the buffering text followed by " 40%", while the station title
            // stays.
            updateSongName(null, getString(R.string.buffering) + " " + percents + "%");
        }
    };
}
