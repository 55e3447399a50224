/*
 * Shows radio stations grouped in an expandable list, starts playback when a station is tapped,
 * and opens a per-station menu on long press; favorites, search text, filters and deletions all go
 * through the RadioList singleton, after which the adapter is refreshed. A RadioHelper registered
 * in initFragment delivers playback events to radioEventsListener, which marks the playing or
 * connecting station in the adapter, and releaseFragment unregisters it. Search text typed in the
 * SearchView is stored in RadioList and the adapter is invalidated so the groups are rebuilt.
 * Expanded groups, search text and scroll position are written to a static Bundle handed out by
 * getInternalSaveState. Custom stations can be exported as a .pls file once write-storage
 * permission is granted, which arrives as an EventBus event.
 */
package com.garrorel.animeradio.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import com.garrorel.animeradio.Dependence;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationsFragment extends BaseFragmentWithMenu {
	private static final String TAG = "StationsFragment";

	private static final String STATE_SEARCH_FILTER = "outstate:search_filter";
	private static final String STATE_EXPANDED_GROUPS = "outstate:expanded_groups";
	private static final String STATE_FIRST_ITEM = "outstate:first_item";

	/**
	 * Request code passed to askPermission and matched in onEvent, so only this fragment's
	 * permission result resumes the export.
	 */
	private static final int ASK_WRITE_PERMISSION_CODE = 6116;

	/**
	 * Static, so one Bundle is shared by every instance of this fragment and outlives any single
	 * one.
	 */
	private static Bundle saveState = new Bundle();

	@BindView(R.id.lvChannels)
	ExpandableListView lvChannels;

	private RadioHelper radioHelper;

	private RadioChannel currentChannel;

	private StationsListAdapter stationsAdapter;

	private SearchView searchView;

	/**
	 * Empty string means no filter; bindUI fills it from RadioList's stored search text when it is
	 * still empty.
	 */
	private String searchFilter = "";

	public static Fragment getInstance() {
		return new StationsFragment();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_stations;
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		radioHelper = new RadioHelper(getContext(), radioEventsListener);
		radioHelper.register(true);

		bindUI();

		showToolTips(false);

		FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Stations", null);
	}

	@Override
	protected int getMenuResource() {
		return R.menu.player_menu;
	}

	private RadioActivity getBaseActivity() {
		return (RadioActivity) getActivity();
	}

	ChannelClickListener channelClickListener = new ChannelClickListener() {
		@Override
		public void onClick(RadioChannel channel) {
			playChannel(channel);
		}

		@Override
		public void onLongClick(RadioChannel channel) {
			showChannelMenu(channel);
		}

		@Override
		public void setFavorite(RadioChannel channel, boolean favoriteValue) {
			if (favoriteValue) addToFavorites(channel);
			else removeFromFavorites(channel);
		}
	};

	private void bindUI() {
		showControls();
		showToolbar();

		// Takes the search text kept in RadioList when no filter is set yet, so the SearchView set
		// up later in setupOptionsMenu shows the same query.
		if (TextUtils.isEmpty(searchFilter))
			searchFilter = RadioList.getInstance().getSearchText();

		setTitle(R.string.app_name);

		stationsAdapter = new StationsListAdapter(getContext(), channelClickListener);

		lvChannels.setAdapter(stationsAdapter);

		lvChannels.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Taps are ignored while the fragment is not visible, but the event is still
				// consumed by returning true.
				if (isVisible()) {
					RadioChannel channel = (RadioChannel) stationsAdapter.getChild(groupPosition, childPosition);
					playChannel(channel);
				}
				return true;
			}
		});

		expandStartGroups();

		lvChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (isVisible()) {
					// The id is read as a packed position: only child rows open the station menu,
					// while group rows fall through to false so the default long-press handling
					// runs.
					long positionType = ExpandableListView.getPackedPositionType(id);
					if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
						int itemId = ExpandableListView.getPackedPositionChild(id);
						RadioChannel channel = stationsAdapter.getChildById(itemId);
						showChannelMenu(channel);
						return true;
					}
				}
				return false;
			}
		});

	}

	@Override
	protected void releaseFragment() {
		radioHelper.unregister();
	}

	private void showFilterDialog() {
		new StationFilterDialog(getContext(), RadioList.getInstance().getInternalGroups(), updateFilterListener).show();
	}

	@Override
	protected void setupOptionsMenu(final Menu menu) {
		MenuItem mnu = menu.findItem(R.id.action_search);
		searchView = (SearchView) mnu.getActionView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String newText) {
					searchFilter = newText;
					updateSearch();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Queries shorter than two characters clear the filter: typing "a" shows the
					// full list, while "ab" filters by "ab".
					if (newText.length() < 2) {
						searchFilter = "";
						updateSearch();
						return true;
					}
					searchFilter = newText;
					updateSearch();
					return true;
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					searchFilter = "";
					updateSearch();
					// Returning false lets SearchView carry out its own close handling after the
					// filter is reset.
					return false;
				}
			});

			// Puts a filter that already exists back into the expanded search view without
			// submitting it, then drops focus so the keyboard stays hidden.
			if (!TextUtils.isEmpty(searchFilter)) {
				searchView.setIconified(false);
				searchView.setQuery(searchFilter, false);
				searchView.clearFocus();
			}

			searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchView.setQuery("", false);
					searchView.onActionViewCollapsed();
				}
			});

			ImageView v = searchView.findViewById(androidx.appcompat.R.id.search_button);
			v.setImageResource(R.drawable.ic_action_search);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.item_add) {
			EditStationDialog.newInstance(new RadioChannel(), this).show(getFragmentManager(), "EditStationDialog");
			return true;
		} else if (id == R.id.action_filter) {
			showFilterDialog();
			return true;
		} else if (id == R.id.item_eq) {
			showFragment(EQSettingsFragment.getInstance(), true);
			return true;
		} else if (id == R.id.item_settings) {
			showFragment(PrefsFragment.getInstance(), true);
			return true;
		} else if (id == R.id.item_sleep) {
			SleepTimeDialog.newInstance().show(getFragmentManager(), "SleepTimeDialog");
			return true;
		} else if (id == R.id.item_export) {
			exportCustomStations();
			return true;
		}

		return false;
	}

	/**
	 * Expands every group flagged defaultExpanded; if none is flagged, all groups are expanded
	 * instead, so with three unflagged groups all three open.
	 */
	private void expandStartGroups() {
		int opened = 0;
		for (int p = 0; p < stationsAdapter.getGroupCount(); p++) {
			GroupItem group = (GroupItem) stationsAdapter.getGroup(p);
			if (group.defaultExpanded) {
				lvChannels.expandGroup(p);
				opened++;
			}
		}
		if (opened == 0)
			for (int p = 0; p < stationsAdapter.getGroupCount(); p++)
				lvChannels.expandGroup(p);
	}

	private void playChannel(RadioChannel channel) {
		// A null channel, such as one the adapter could not resolve, is ignored and currentChannel
		// keeps its old value.
		if (channel == null)
			return;
		RadioHelper.playStream(getContext(), channel.id, channel.name);
		currentChannel = channel;
	}

	protected void showChannelMenu(final RadioChannel channel) {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(R.string.what);
		// The menu indices must follow the order of the string arrays: custom stations get edit,
		// share and delete, built-in ones get copy stream link, share and open site.
		if (channel.isCustom)
			b.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							EditStationDialog.newInstance(channel, StationsFragment.this).show(getFragmentManager(), "EditStationDialog");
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
		else
			b.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
		b.create().show();
	}

	DialogInterface.OnClickListener updateFilterListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateAdapters();
		}
	};

	private void updateAdapters() {
		stationsAdapter.notifyDataSetInvalidated();
	}

	public void updateData() {
		stationsAdapter.notifyDataSetChanged();
	}

	protected void addToFavorites(RadioChannel c) {
		RadioList.getInstance().setChannelFavorite(c.id, true);
		// When a non-custom channel becomes the only favorite, the expanded groups are moved down
		// one position, as the list gains a group ahead of them; otherwise a plain refresh is
		// enough.
		if (!c.isCustom && RadioList.getInstance().getFavorites().size() == 1)
			shiftOpenedGroupsDown();
		else
			stationsAdapter.notifyDataSetChanged();
	}

	protected void removeFromFavorites(RadioChannel c) {
		RadioList.getInstance().setChannelFavorite(c.id, false);
		// The reverse of addToFavorites: removing the last favorite of a non-custom channel moves
		// the expanded groups up one position.
		if (!c.isCustom && RadioList.getInstance().getFavorites().size() == 0)
			shiftOpenedGroupsUp();
		else
			stationsAdapter.notifyDataSetChanged();
	}

	protected void deleteChannel(final RadioChannel c) {
		AlertDialog.Builder diaBox = new AlertDialog.Builder(getContext());
		diaBox.setTitle(c.name);
		diaBox.setMessage(R.string.delete_station_confirmation);
		// The channel is removed only after the user confirms; the negative button just dismisses
		// the dialog.
		diaBox.setPositiveButton(android.R.string.yes, (di, i) -> {
			RadioList.getInstance().removeChannel(c);
			stationsAdapter.notifyDataSetChanged();
		});
		diaBox.setNegativeButton(android.R.string.no, null);
		diaBox.show();
	}


	protected void shareChannel(String name) {
		// Fills the @station@ and @link@ placeholders in the share text with the station name and
		// the app link.
		AppUtils.shareDialog(getContext(), getString(R.string.share_station_text).replace("@station@", name).replace("@link@", AppUtils.getAppUrl()));
	}

	/**
	 * Expanded indices are captured before the data changes, then every group is collapsed and the
	 * old ones are re-expanded one lower: groups 0 and 2 open become groups 1 and 3.
	 */
	private void shiftOpenedGroupsDown() {
		List<Integer> oldGroupsPos = new ArrayList<>();
		for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
			if (lvChannels.isGroupExpanded(i)) {
				oldGroupsPos.add(i);
			}
		stationsAdapter.notifyDataSetChanged();
		for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
			lvChannels.collapseGroup(i);
		for (int i = 0; i < oldGroupsPos.size(); i++)
			lvChannels.expandGroup(oldGroupsPos.get(i) + 1);
	}

	private void shiftOpenedGroupsUp() {
		List<Integer> oldGroupsPos = new ArrayList<>();
		// Reads indices 1 through the group count, before the refresh, skipping group 0; after
		// collapsing, each is re-expanded one higher, so 1 and 3 become 0 and 2.
		for (int i = 1; i < stationsAdapter.getGroupCount() + 1; i++)
			if (lvChannels.isGroupExpanded(i)) {
				oldGroupsPos.add(i);
			}
		stationsAdapter.notifyDataSetChanged();
		for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
			lvChannels.collapseGroup(i);
		for (int i = 0; i < oldGroupsPos.size(); i++)
			lvChannels.expandGroup(oldGroupsPos.get(i) - 1);
	}

	@Override
	protected void saveState(Bundle outState) {
		// The search filter is saved even when the list view is gone; the group and scroll data
		// need the view.
		outState.putString(STATE_SEARCH_FILTER, searchFilter);

		if (lvChannels != null) {
			int count = stationsAdapter.getGroupCount();
			// One flag per group, indexed by group position, so restoreState re-expands the same
			// positions.
			boolean[] expandedGroups = new boolean[count];
			for (int i = 0; i < count; i++)
				expandedGroups[i] = lvChannels.isGroupExpanded(i);

			outState.putBooleanArray(STATE_EXPANDED_GROUPS, expandedGroups);
			outState.putInt(STATE_FIRST_ITEM, lvChannels.getFirstVisiblePosition());
		}
	}

	@Override
	protected void restoreState(Bundle savedState) {
		// Missing filter falls back to empty, meaning no filter.
		searchFilter = savedState.getString(STATE_SEARCH_FILTER, "");

		boolean[] expandedGroups = savedState.getBooleanArray(STATE_EXPANDED_GROUPS);
		// Groups and scroll position are restored only when an expanded-groups array was saved,
		// which happens only when the list view existed at save time.
		if (expandedGroups != null) {
			for (int i = 0; i < expandedGroups.length; i++)
				if (expandedGroups[i])
					lvChannels.expandGroup(i);
			lvChannels.setSelection(savedState.getInt(STATE_FIRST_ITEM, 0));
		}
	}

	@Override
	protected Bundle getInternalSaveState() {
		return saveState;
	}

	RadioEventsListener radioEventsListener = new RadioEventsListener() {
		@Override
		public void onStartPlayback(int radioId, int streamId, String streamName) {
			// Each callback resolves the station from radioId through RadioList and passes its id
			// to the adapter for highlighting.
			currentChannel = RadioList.getInstance().getChannel(radioId);
			stationsAdapter.setPlaying(true, currentChannel.id);
		}

		@Override
		public void onStartConnecting(int radioId, String streamName) {
			currentChannel = RadioList.getInstance().getChannel(radioId);
			stationsAdapter.setConnecting(currentChannel.id);
		}

		@Override
		public void onBuffering(int percents) {

		}

		@Override
		public void onSongInfo(int radioId, String streamName, String songInfo) {
		}

		@Override
		public void onBufferStatus(int perc) {
		}

		@Override
		public void onStopPlayback(int radioId, String streamName, boolean isLinkError) {
			// Zero is passed as the station id while stopped, together with playing set to false.
			stationsAdapter.setPlaying(false, 0);
		}

		@Override
		public void onLastStatus(boolean isPlaying, int radioId, int streamId, String streamName, String metaData) {
			currentChannel = RadioList.getInstance().getChannel(radioId);
			stationsAdapter.setPlaying(isPlaying, currentChannel.id);
		}
	};

	@Subscribe
	public void onEvent(EventFilesPermissionGranted event) {
		// The export reruns only for this fragment's request code and only if the permission was
		// granted; a denial does nothing.
		if (event.requestCode == ASK_WRITE_PERMISSION_CODE)
			if (event.granted) {
				exportCustomStations();
			}
	}

	private void exportCustomStations() {
		// With no custom stations there is nothing to write, so a toast is shown and no permission
		// is requested.
		if (RadioList.getInstance().getCustomChannels().size() == 0) {
			Toast.makeText(getContext(), R.string.no_custom_stations, Toast.LENGTH_SHORT).show();
			return;
		}

		// Without write permission the export stops here and resumes from onEvent once the grant
		// arrives.
		if (!getBaseActivity().isHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			getBaseActivity().askPermission(ASK_WRITE_PERMISSION_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			try {
				// Writes the playlist into the public Downloads folder and registers it with
				// DownloadManager so it shows up as a completed download. A failure is printed and
				// shown to the user.
				File pls = RadioList.getInstance().exportCustomStations(getString(R.string.app_name) + "_my_stations.pls", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
				DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
				dm.addCompletedDownload(getString(R.string.your_stations_playlist), getString(R.string.your_stations_playlist_info), false, "audio/x-scpls", pls.getAbsolutePath(), pls.length(), true);
				Toast.makeText(getContext(), getString(R.string.playlist_was_saved_to) + pls.getAbsolutePath(), Toast.LENGTH_LONG).show();
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(getContext(), e1.toString(), Toast.LENGTH_LONG).show();
			}
	}

	protected void updateSearch() {
		// Apostrophes are stripped before the text is stored, so "it's" is searched as "its".
		RadioList.getInstance().setSearchText(searchFilter.replaceAll("'", ""));
		// While hidden, the text is still stored in RadioList, but the list is not rebuilt and no
		// toast appears.
		if (isVisible()) {
			updateAdapters();

			if (!searchFilter.equalsIgnoreCase("")) {
				// The count comes from RadioList.getList() after the new search text is set, and
				// is only shown for a non-empty filter.
				Toast.makeText(getContext(), getString(R.string.found) + " " + RadioList.getInstance().getList().size(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventShowHelp e) {
		if (isVisible())
			showToolTips(true);
	}

	private void showToolTips(boolean force) {
		// force is false on first start and true when the help event asks for the tooltip again.
		TooltipUtils.showTooltip(getContext(), 300, lvChannels, getString(R.string.tooltip_stations), Tooltip.Gravity.CENTER, force);
	}
}
