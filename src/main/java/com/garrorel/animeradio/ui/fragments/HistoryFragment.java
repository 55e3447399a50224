/*
 * Shows the song history in a sticky-header list, refreshes it when the radio service reports song
 * events, and offers actions for each entry. initFragment creates a HistoryAdapter and attaches it
 * to the list. It then registers a RadioHelper whose listener calls notifyDataSetChanged.
 * releaseFragment unregisters that helper, so the two calls form a pair. Tapping an entry opens a
 * dialog whose four choices run a web search, a YouTube search, a clipboard copy or a share, each
 * using the text "artist - track". The clear menu action asks for confirmation, then empties the
 * shared RadioList history and refreshes the adapter.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.adapters.HistoryAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.base.ui.fragments.BaseFragmentWithMenu;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.TooltipUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends BaseFragmentWithMenu {

    @BindView(R.id.listView)
    StickyListHeadersListView listView;

    HistoryAdapter historyAdapter;
    private RadioHelper radioHelper;

    /**
     * The tapped position is resolved through the adapter; showHistoryItemMenu returns without
     * showing anything if getItem yields null.
     */
    private android.widget.AdapterView.OnItemClickListener onHistoryItemClick = new android.widget.AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            showHistoryItemMenu(getContext(), historyAdapter.getItem(position));
        }
    };

    public HistoryFragment() {
    }

    /**
     * The history lives in the RadioList singleton, so clearing it there affects every reader of
     * it; the adapter is notified so this list redraws at once.
     */
    private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
        RadioList.getInstance().clearHistory();
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is cleared until the positive button is pressed; the negative button has no listener
     * and only dismisses the dialog.
     */
    private void clearHistory() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_clear_history)
                .setMessage(R.string.delete_history_confirmation)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onClearHistoryConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static Fragment getInstance() {
        return new HistoryFragment();
    }

    static private void shareSong(Context context, String title) {
        String shareText = context.getString(R.string.share_song_text)
                .replace("@song@", title)
                .replaceAll("@link@", AppUtils.getAppUrl());
        AppUtils.shareDialog(context, shareText);
    }

    /**
     * Static so any screen with a Context can open this menu; for artist "X" and track "Y" the
     * title is "X - Y", the single string every action uses.
     */
    public static void showHistoryItemMenu(Context context, HistoryItem historyEntry) {
        if (historyEntry == null) return;
        final String title = historyEntry.artist + " - " + historyEntry.track;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.what);
        builder.setItems(R.array.song_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index is the clicked position in the song_menu array, so that array's
                // entries must stay in the order of these cases; any other index does nothing.
                switch (item) {
                    case 0:
                        webSearchSong(context, title);
                        break;
                    case 1:
                        youtubeSearch(context, title);
                        break;
                    case 2:
                        AppUtils.copyToClipboard(context, title);
                        break;
                    case 3:
                        shareSong(context, title);
                        break;
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        showControls();
        showToolbar();
        setTitle(R.string.tab_history);
        historyAdapter = new HistoryAdapter(getContext());

        listView.setAdapter(historyAdapter);

        // The adapter must exist before registering because the listener's song callbacks call
        // notifyDataSetChanged on it; releaseFragment undoes this registration.
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(false);
        listView.setOnItemClickListener(onHistoryItemClick);

        // Reports this screen to Firebase Analytics under the name "History".
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "History", null);
    }

    private void showToolTips(boolean force) {
        TooltipUtils.showTooltip(getContext(), 400,
                listView, getString(R.string.tooltip_history),
                Tooltip.Gravity.CENTER,
                force);
    }

    /**
     * Runs on the main thread for each EventShowHelp posted on EventBus; only a visible fragment
     * shows the tooltip, so hidden tabs ignore the request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {
        if (isVisible()) showToolTips(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_history;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.history_menu;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void setupOptionsMenu(Menu menu) {

    }

    /**
     * Only action_clear is handled here; returning false leaves every other item to the hosting
     * activity or other fragments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            clearHistory();
            return true;
        }
        return false;
    }

    @Override
    protected void releaseFragment() {
        // Stops event delivery so the listener no longer calls into the adapter once the fragment
        // is released.
        radioHelper.unregister();
    }

    /**
     * Only the two callbacks that carry song text refresh the list; connection, buffering and
     * playback callbacks are left empty.
     */
    RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int stationID, String radioTitle) {

        }

        @Override
        public void onBufferStatus(int percent) {

        }

        @Override
        public void onBuffering(int percent) {

        }

        @Override
        public void onStartPlayback(int stationID, int streamHandle, String radioTitle) {

        }

        @Override
        public void onStopPlayback(int stationID, String radioTitle, boolean isLinkError) {

        }

        @Override
        public void onSongInfo(int stationID, String radioTitle, String song) {
            historyAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLastStatus(boolean playing, int stationID, int streamHandle, String radioTitle, String song) {
            historyAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Sends the title as the query of a web-search intent; if starting it throws, the stack trace
     * is printed and a short error toast is shown.
     */
    private static void webSearchSong(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, title);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restricts the search intent to the YouTube app's package; if starting it fails, the results
     * page opens in a browser with the title URL-encoded, so "A & B" becomes "A%20%26%20B".
     */
    private static void youtubeSearch(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        intent.putExtra(SearchManager.QUERY, title);
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            AppUtils.openURL(context, "http://www.youtube.com/results?lclk=video&search_query=" + Uri.encode(title));
        }
    }
}
