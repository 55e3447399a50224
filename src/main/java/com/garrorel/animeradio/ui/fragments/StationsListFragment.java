/*
 * Shows the radio stations as an expandable list of groups backed by the shared RadioList
 * singleton. A tap starts playback through RadioHelper, a long tap opens a per-channel menu, and
 * the favorite toggle updates RadioList; all three go through one ChannelClickListener. When a
 * non-custom channel creates or empties the favorites list, the indexes of the open groups move by
 * one. Toolbar search text is kept in searchFilter and pushed into RadioList before the adapter is
 * invalidated. RadioEventsListener callbacks mark the connecting or playing channel in the
 * adapter, between registration in initFragment and unregistration in releaseFragment.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.ads.AdsProvider;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.adapters.ChannelClickListener;
import com.garrorel.animeradio.adapters.StationsListAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import com.garrorel.animeradio.ui.dialogs.StationFilterDialog;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.base.events.EventFilesPermissionGranted;
import com.garrorel.base.ui.fragments.BaseFragmentWithMenu;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.TooltipUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class StationsListFragment extends BaseFragmentWithMenu {
    /**
     * Filled by StationsListFragment_ViewBinding and set back to null on unbind, which is why
     * saveState checks it for null.
     */
    @BindView(R.id.listView)
    ExpandableListView lvChannels;

    /**
     * Matched in onEvent(EventFilesPermissionGranted), so that granting storage access resumes the
     * export.
     */
    private static final int ASK_WRITE_PERMISSION_CODE = 6116;
    /**
     * Bundle keys shared by saveState and restoreState.
     */
    private static final String STATE_EXPANDED_GROUPS = "outstate:expanded_groups";
    private static final String STATE_FIRST_ITEM = "outstate:first_item";
    private static final String STATE_SEARCH_FILTER = "outstate:search_filter";
    private static final String TAG = "StationsListFragment";
    /**
     * Static, so every instance hands the same Bundle to the base class through
     * getInternalSaveState.
     */
    private static Bundle saveState = new Bundle();
    private RadioList radioList = RadioList.getInstance();
    private StationsListAdapter stationsAdapter;
    /**
     * An empty string means no filter. bindUI refills it from RadioList when it is empty.
     */
    private String searchFilter = "";
    private SearchView searchView;
    private RadioHelper radioHelper;
    /**
     * The single entry point for list row events and for the favorite toggle inside the adapter
     * rows.
     */
    private ChannelClickListener clickListener = new ChannelClickListener() {
        @Override
        public void onClick(RadioChannel channel) {
            playChannel(channel);
        }

        @Override
        public void onLongClick(RadioChannel channel) {
            showChannelMenu(channel);
        }

        @Override
        public void setFavorite(RadioChannel channel, boolean added) {
            if (added)
                addToFavorites(channel);
            else
                removeFromFavorites(channel);
        }
    };

    /**
     * The adapter must be set before expandStartGroups runs, because that method reads the group
     * count from it.
     */
    private void bindUI() {
        showControls();
        showToolbar();

        // Keeps the search text stored in RadioList when this fragment has none of its own, for
        // example when a new instance is created.
        if (TextUtils.isEmpty(searchFilter))
            searchFilter = radioList.getSearchText();

        setTitle(R.string.app_name);
        stationsAdapter = new StationsListAdapter(getContext(), clickListener);
        lvChannels.setAdapter(stationsAdapter);
        lvChannels.setOnChildClickListener((elv, v, groupPosition, childPosition, id) -> onChildClicked(elv, v, groupPosition, childPosition, id));
        lvChannels.setOnItemLongClickListener((adapterView, view, position, id) -> onItemLongClicked(adapterView, view, position, id));
        expandStartGroups();
    }

    /**
     * Always returns true, so the click is consumed even while the fragment is not visible and
     * nothing is played.
     */
    private boolean onChildClicked(ExpandableListView elv, View v, int groupPosition, int childPosition, long id) {
        if (isVisible())
            clickListener.onClick((RadioChannel) stationsAdapter.getChild(groupPosition, childPosition));
        return true;
    }

    private boolean onItemLongClicked(AdapterView<?> adapterView, View view, int position, long id) {
        // The id is read as a packed position. Only child rows are handled; a long click on a
        // group header returns false and is left unconsumed.
        if (isVisible() && ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            clickListener.onLongClick(stationsAdapter.getChildById(ExpandableListView.getPackedPositionChild(id)));
            return true;
        }
        return false;
    }

    /**
     * Opens every group flagged defaultExpanded. If none is flagged, for example with three
     * unflagged groups, all three are opened.
     */
    private void expandStartGroups() {
        boolean expanded = false;

        for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
            if (((GroupItem) stationsAdapter.getGroup(i)).defaultExpanded) {
                lvChannels.expandGroup(i);
                expanded = true;
            }

        if (!expanded) {
            for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
                lvChannels.expandGroup(i);
            }
        }
    }

    /**
     * With zero custom stations it only shows a toast. Without write permission it asks for it,
     * and onEvent calls this method again once the permission is granted.
     */
    private void exportCustomStations() {
        if (radioList.getCustomChannels().size() == 0) {
            Toast.makeText(getContext(), R.string.no_custom_stations, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!getBaseActivity().isHasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getBaseActivity().askPermission(ASK_WRITE_PERMISSION_CODE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            try {
                // Writes "<app name> my stations.pls" into the public Downloads directory through
                // RadioList, which returns the written file.
                File myPath = radioList.exportCustomStations(getString(R.string.app_name) + " my stations.pls",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                );

                // The MIME type audio/x-scpls matches the .pls playlist. The false disables media
                // scanning, and the true shows a notification.
                DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // Show the downloaded file in the system`s downloads app
                manager.addCompletedDownload(
                        getString(R.string.your_stations_playlist),
                        getString(R.string.your_stations_playlist_info),
                        false,
                        "audio/x-scpls",
                        myPath.getAbsolutePath(),
                        myPath.length(),
                        true);

                Toast.makeText(getContext(), getString(R.string.playlist_was_saved_to) + myPath.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs only from the Yes button of deleteChannel. The dialog and button arguments are unused.
     */
    private void removeChannelConfirmed(RadioChannel channel, DialogInterface dialog, int which) {
        radioList.removeChannel(channel);
        stationsAdapter.notifyDataSetChanged();
    }

    /**
     * Casts the host activity, so a host other than RadioActivity throws ClassCastException.
     */
    private RadioActivity getBaseActivity() {
        return (RadioActivity) getActivity();
    }

    /**
     * Returns a new fragment with no arguments. Its state comes from the static Bundle and from
     * RadioList.
     */
    public static Fragment getInstance() {
        return new StationsListFragment();
    }

    /**
     * Playback is started through RadioHelper; the list highlight changes later, when
     * radioEventsListener gets the connecting and playback callbacks.
     */
    private void playChannel(RadioChannel channel) {
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    /**
     * Records the open group indexes before notifyDataSetChanged, collapses every group, and
     * reopens each index one higher. For example, open groups 0 and 2 become 1 and 3. An index
     * that would reach the group count is dropped.
     */
    private void shiftOpenedGroupsDown() {
        List<Integer> expandedGroups = new ArrayList<>();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
            if (lvChannels.isGroupExpanded(i))
                expandedGroups.add(i);
        }
        stationsAdapter.notifyDataSetChanged();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
            lvChannels.collapseGroup(i);
        }
        for (int i = 0; i < expandedGroups.size(); i++) {
            int currentItem = expandedGroups.get(i);
            if (currentItem + 1 < stationsAdapter.getGroupCount())
                lvChannels.expandGroup(currentItem + 1);
        }
    }

    /**
     * Scans indexes 1 through the group count inclusive, so an open group at index 0 is not
     * carried over. Each recorded index is reopened one lower; for example, open groups 1 and 3
     * become 0 and 2.
     */
    private void shiftOpenedGroupsUp() {
        List<Integer> expandedGroups = new ArrayList<>();
        for (int i = 1; i < stationsAdapter.getGroupCount() + 1; i++) {
            if (lvChannels.isGroupExpanded(i))
                expandedGroups.add(i);
        }
        stationsAdapter.notifyDataSetChanged();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
            lvChannels.collapseGroup(i);
        }
        for (int i = 0; i < expandedGroups.size(); i++) {
            lvChannels.expandGroup(expandedGroups.get(i) - 1);
        }
    }

    /**
     * Both listener callbacks are empty, so nothing in this fragment reacts when the interstitial
     * is shown or dismissed.
     */
    private void showAds() {
        MyApp.getContext().adsManager.showInterstitial(getActivity(), new AdsProvider.OnInterstitialListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {
            }
        });
    }


    /**
     * The filter dialog gets updateFilterListener, so a confirmed choice invalidates the adapter.
     */
    private void showFilterDialog() {
        new StationFilterDialog(getContext(), radioList.getInternalGroups(), updateFilterListener).show();
    }

    /**
     * initFragment passes force false, and the help event passes true.
     */
    private void showToolTips(boolean force) {
        TooltipUtils.showTooltip(getContext(), 300, lvChannels, getString(R.string.tooltip_stations), Tooltip.Gravity.CENTER, force);
    }

    /**
     * Used after search and filter changes. Only the adapter is invalidated; the open groups are
     * not shifted.
     */
    private void updateAdapters() {
        stationsAdapter.notifyDataSetInvalidated();
    }

    /**
     * Sets the favorite flag in RadioList. For a non-custom channel that just became the only
     * favorite (size 1), the open groups are shifted down; every other case is a plain refresh.
     */
    protected void addToFavorites(RadioChannel channel) {
        radioList.setChannelFavorite(channel.id, true);
        if (!channel.isCustom) {
            if (radioList.getFavorites().size() == 1) {
                shiftOpenedGroupsDown();
            } else
                stationsAdapter.notifyDataSetChanged();
        } else
            stationsAdapter.notifyDataSetChanged();
    }

    /**
     * Only the Yes button removes the channel. No has a null listener and just dismisses the
     * dialog.
     */
    protected void deleteChannel(RadioChannel channel) {
        new AlertDialog.Builder(getContext())
                .setTitle(channel.name)
                .setMessage(R.string.delete_station_confirmation)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> removeChannelConfirmed(channel, dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    protected Bundle getInternalSaveState() {
        return saveState;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_stations_list;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.player_menu;
    }

    /**
     * The helper registered here is unregistered in releaseFragment. bindUI creates the adapter
     * that the radio callbacks update.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) {
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);

        bindUI();
        showToolTips(false);

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Stations", null);
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread. Only a granted result
     * for the export request code restarts the export.
     */
    @Subscribe
    public void onEvent(EventFilesPermissionGranted e) {
        if (e.requestCode == ASK_WRITE_PERMISSION_CODE && e.granted)
            exportCustomStations();
    }

    /**
     * Shows the station tooltip with force true, and only while the fragment is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp e) {
        if (isVisible()) {
            showToolTips(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_add) {
            // Opens the editor with an empty RadioChannel and passes this fragment to the dialog.
            EditStationDialog.newInstance(new RadioChannel(), this).show(getParentFragmentManager(), "EditStationDialog");
            return true;
        }
        if (itemId == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        if (itemId == R.id.item_eq) {
            showFragment(EQSettingsFragment.getInstance(), true);
            return true;
        }
        if (itemId == R.id.item_settings) {
            showFragment(PrefsFragment.getInstance(), true);
            return true;
        }
        if (itemId == R.id.item_sleep) {
            SleepTimeDialog.newInstance().show(getChildFragmentManager(), "SleepTimeDialog");
            return true;
        }
        if (itemId == R.id.item_export) {
            exportCustomStations();
            return true;
        }
        // Unlike the other items, history opens HistoryFragment and an interstitial, and then
        // reaches the final return false.
        if (itemId == R.id.item_history) {
            showFragment(HistoryFragment.getInstance(), true);
            showAds();
        }
        return false;
    }

    @Override
    protected void releaseFragment() {
        radioHelper.unregister();
    }

    /**
     * The mirror of addToFavorites. Removing the last non-custom favorite (size 0) shifts the open
     * groups up; every other case is a plain refresh.
     */
    protected void removeFromFavorites(RadioChannel channel) {
        radioList.setChannelFavorite(channel.id, false);
        if (!channel.isCustom) {
            if (radioList.getFavorites().size() == 0) {
                shiftOpenedGroupsUp();
            } else
                stationsAdapter.notifyDataSetChanged();
        } else
            stationsAdapter.notifyDataSetChanged();
    }

    /**
     * A missing expansion array leaves the default expansion and the scroll position untouched.
     * Otherwise, each true entry i reopens group i, and the list scrolls to the saved first
     * visible row (0 if the row is absent).
     */
    @Override
    protected void restoreState(Bundle state) {
        searchFilter = state.getString(STATE_SEARCH_FILTER, "");
        boolean[] expandedGroups = state.getBooleanArray(STATE_EXPANDED_GROUPS);
        if (expandedGroups != null) {
            for (int i = 0; i < expandedGroups.length; i++)
                if (expandedGroups[i])
                    lvChannels.expandGroup(i);
            lvChannels.setSelection(state.getInt(STATE_FIRST_ITEM, 0));
        }
    }

    /**
     * The search text is always saved. The expansion array, sized to the current group count, and
     * the first visible row are saved only while the list view is bound.
     */
    @Override
    protected void saveState(Bundle state) {
        state.putString(STATE_SEARCH_FILTER, searchFilter);
        if (lvChannels != null) {
            boolean[] expandedGroups = new boolean[stationsAdapter.getGroupCount()];
            for (int i = 0; i < expandedGroups.length; i++) {
                expandedGroups[i] = lvChannels.isGroupExpanded(i);
            }
            state.putBooleanArray(STATE_EXPANDED_GROUPS, expandedGroups);
            state.putInt(STATE_FIRST_ITEM, lvChannels.getFirstVisiblePosition());
        }
    }

    /**
     * Wires the toolbar SearchView to searchFilter and shows the saved text again when a filter
     * exists.
     */
    @Override
    protected void setupOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Typed text shorter than two characters clears the filter: "a" shows
                    // everything, while "ab" filters. A submitted query is applied at any length.
                    if (newText.length() >= 2) {
                        searchFilter = newText;
                        updateSearch();
                        return true;
                    }
                    searchFilter = "";
                    updateSearch();
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    searchFilter = query;
                    updateSearch();
                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                public boolean onClose() {
                    searchFilter = "";
                    updateSearch();

                    // Returning false lets SearchView perform its default close after the filter
                    // is cleared.
                    return false;
                }
            });
            // Expands the search field and refills the saved text without submitting it.
            // clearFocus removes focus from the refilled field.
            if (!TextUtils.isEmpty(searchFilter)) {
                searchView.setIconified(false);
                searchView.setQuery(searchFilter, false);
                searchView.clearFocus();
            }
            searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //close the searchView
                    searchView.setQuery("", false);
                    // The setQuery("", false) above fires onQueryTextChange with empty text, which
                    // clears the filter before the view collapses.
                    searchView.onActionViewCollapsed();
                }
            });
            ((ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button)).setImageResource(R.drawable.ic_action_search);
        }
    }

    protected void shareChannel(String name) {
        AppUtils.shareDialog(getContext(), getString(R.string.share_station_text).replace("@station@", name).replace("@link@", AppUtils.getAppUrl()));
    }

    /**
     * The item indexes must follow the order of the array resources. Custom channels get 0 edit, 1
     * share and 2 delete; built-in ones get 0 copy stream URL, 1 share and 2 open site.
     */
    protected void showChannelMenu(RadioChannel channel) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(R.string.what);
        if (channel.isCustom) {
            adb.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    switch (which) {
                        case 0:
                            EditStationDialog.newInstance(channel, StationsListFragment.this).show(getFragmentManager(), "EditStationDialog");
                            break;
                        case 1:
                            shareChannel(channel.name);
                            break;
                        case 2:
                            deleteChannel(channel);
                            break;
                    }
                }
            });
        } else {
            adb.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    switch (which) {
                        case 0:
                            AppUtils.copyToClipboard(getContext(), channel.stream);
                            break;
                        case 1:
                            shareChannel(channel.name);
                            break;
                        case 2:
                            AppUtils.openURL(getContext(), channel.site);
                            break;
                    }
                }
            });
        }
        adb.create().show();
    }

    /**
     * A public refresh that reapplies the current RadioList data without changing which groups are
     * open.
     */
    public void updateData() {
        stationsAdapter.notifyDataSetChanged();
    }

    /**
     * Strips single quotes before storing the text, so "it's" is stored as "its". The invalidation
     * and the result-count toast happen only while the fragment is visible, and the toast only
     * when a filter is set.
     */
    protected void updateSearch() {
        radioList.setSearchText(searchFilter.replaceAll("'", ""));
        if (isVisible()) {
            updateAdapters();
            if (!searchFilter.equalsIgnoreCase(""))
                Toast.makeText(getContext(), getString(R.string.found) + " " + radioList.getList().size(), Toast.LENGTH_SHORT).show();
        }
    }

    DialogInterface.OnClickListener updateFilterListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            updateAdapters();
        }
    };
    /**
     * Highlights RadioList's current channel rather than the channelId argument. A stop clears the
     * highlight with id 0, and the buffering and song callbacks are ignored.
     */
    private RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int channelId, String radioTitle) {
            stationsAdapter.setConnecting(radioList.getCurrentChannel().id);
        }

        @Override
        public void onStartPlayback(int channelId, int streamHandle, String radioTitle) {
            stationsAdapter.setPlaying(true, radioList.getCurrentChannel().id);
        }

        @Override
        public void onStopPlayback(int channelId, String radioTitle, boolean isLinkError) {
            stationsAdapter.setPlaying(false, 0);
        }

        @Override
        public void onLastStatus(boolean playing, int channelId, int streamHandle, String radioTitle, String songInfo) {
            stationsAdapter.setPlaying(playing, radioList.getCurrentChannel().id);
        }

        @Override
        public void onBuffering(int percents) {
        }

        @Override
        public void onBufferStatus(int percents) {
        }

        @Override
        public void onSongInfo(int channelId, String radioTitle, String songInfo) {
        }
    };
}
