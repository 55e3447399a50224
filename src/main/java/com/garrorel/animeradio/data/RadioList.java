/*
 * Keeps the app's radio station catalogue in a lazily created singleton. Bundled stations and
 * groups come from a JSON asset, user-added stations from an XML file in the cache directory, and
 * favorites and play history from a database helper. The constructor loads these in a fixed
 * sequence and merges custom and then bundled stations into one master list that id and name
 * lookups search. Display groups and their flattened channel list are built on demand from that
 * list, the search text and the sort preference, and cached until invalidateCache clears them
 * after a change. Next, previous and random navigation walk the flattened list, and the current
 * station's id is saved in preferences so it is restored at the next start.
 */
package com.garrorel.animeradio.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.j256.ormlite.stmt.QueryBuilder;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.db.DatabaseHelper;
import com.garrorel.animeradio.db.DatabaseHelperStable;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

import com.google.gson.Gson;

public class RadioList {
    /**
     * Created on the first getInstance call and then shared, so every caller sees the same lists,
     * caches and preference listener.
     */
    private static RadioList instance;

    /**
     * Upper bound on the rows getHistory fetches; older rows stay in the database but are not
     * listed.
     */
    private static final int SONG_COUNT = 300;
    private static final String TAG = "RadioList";
    /**
     * One week in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604,800,000, used by the constructor as
     * the age limit for removeOldHistory.
     */
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000l;
    /**
     * User stations in insertion order. getCustomChannels returns this same list, and each public
     * edit method follows a change with a save, buildList and invalidateCache so the file, the
     * master list and the caches agree.
     */
    private final ArrayList<RadioChannel> customChannels;
    private RadioChannel currentChannel;
    /**
     * Always trimmed and lower-cased by setSearchText, so matchSearch can compare it directly with
     * lower-cased names; empty means no filter.
     */
    private String searchText = "";
    /**
     * Next id for a new custom station; it is kept above every id read from playlist.xml.
     */
    private int lastCustomId;
    private DatabaseHelper databaseHelper;
    private DatabaseHelperStable stableDatabaseHelper;
    private SharedPreferences prefs;
    private ArrayList<HistoryItem> historyList = new ArrayList<>();
    /**
     * Master list: custom stations first, then bundled ones in asset order. buildList rebuilds it,
     * and getChannel, getFavorites, getBitrates and the name lookups search it.
     */
    private ArrayList<RadioChannel> originChannels = new ArrayList<>();
    /**
     * Caches for getGroupedList and getGroups. An empty list means "not built yet", so an empty
     * result is rebuilt on every call.
     */
    private ArrayList<RadioChannel> preparedChannels = new ArrayList<>();
    private ArrayList<GroupItem> preparedGroups = new ArrayList<>();
    /**
     * Filled from the bundled asset by loadInternalList; these stay null if reading the asset
     * fails.
     */
    private RadioChannel[] internalChannels;
    private ArrayList<GroupItem> internalGroups;
    private PlaylistConfig playlistConfig;

    private RadioList() {
        customChannels = new ArrayList<>();
        // Custom ids are handed out from 1000 upward and kept in playlist.xml. A file without them
        // is numbered from 1000 in file order.
        lastCustomId = 1000;
        databaseHelper = new DatabaseHelper(MyApp.getContext());
        stableDatabaseHelper = new DatabaseHelperStable(MyApp.getContext());

        prefs = Prefs.getPrefs(MyApp.getContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);

        stableDatabaseHelper.removeOldHistory(ONE_WEEK);

        // Order matters. The lists must exist before favorites flag them, and buildList must fill
        // originChannels before loadOldFavorites and loadLastChannel, since getChannel searches
        // only originChannels.
        loadInternalList();
        loadCustomList();
        buildList();
        loadOldFavorites();
        loadFavorites();
        loadLastChannel();
    }

    public static RadioList getInstance() {
        if (instance == null) {
            instance = new RadioList();
        }

        return instance;
    }

    /**
     * Rebuilds the master list from scratch, so it must run again after any change to
     * customChannels. Custom entries come first, which gives them priority in lookups that take
     * the first match.
     */
    private void buildList() {
        originChannels.clear();
        originChannels.addAll(customChannels);

        for (int i = 0; i < internalChannels.length; i++) {
            originChannels.add(internalChannels[i]);
        }
    }

    /**
     * Fallback for id lookups. getList builds the group cache if needed. When that list is empty,
     * for example because the search text hides every station, the first enabled bundled station
     * is returned instead.
     */
    private RadioChannel getFirstChannel() {
        if (getList().size() == 0) {
            for (RadioChannel rl : internalChannels) {
                if (rl.enabled) {
                    return rl;
                }
            }
        }

        return getList().get(0);
    }

    /**
     * Case-insensitive exact name match over the master list; returns the first hit's id, or 0
     * when nothing matches.
     */
    private int getStationId(String stationName) {
        for (RadioChannel rl : originChannels) {
            if (rl.name.equalsIgnoreCase(stationName)) {
                return rl.id;
            }
        }

        return 0;
    }

    private void loadCustomList() {
        LogHelper.i(TAG, "loadCustomList");

        // The path is the cache directory's string with the file name appended directly;
        // saveCustomChannels writes to the same string, so both sides agree.
        if (FileUtils.checkFile(MyApp.getContext().getCacheDir() + "playlist.xml")) {
            try {
                String xmlString = FileUtils.readFile(MyApp.getContext().getCacheDir() + "playlist.xml");
                RootElement root = new RootElement("playlist");
                root.getChild("channel").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        // A missing id takes the next free number. For example, ids 1003 and then
                        // none give 1003 and 1004, leaving lastCustomId at 1005. A non-numeric id
                        // throws out of the parse and stops it.
                        int id = attributes.getValue("id") != null ? Integer.valueOf(attributes.getValue("id")) : lastCustomId;
                        lastCustomId = Math.max(lastCustomId, id + 1);
                        customChannels.add(new RadioChannel(id, attributes.getValue("name"), attributes.getValue("stream"), attributes.getValue("type")));
                    }
                });

                try {
                    // Clearing first keeps a repeated load from duplicating entries; if parsing
                    // fails partway, the channels read before the error remain.
                    customChannels.clear();
                    Xml.parse(xmlString, root.getContentHandler());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes each flag from the favorites table by id, replacing whatever the in-memory flag
     * held. An SQLException stops the loop and leaves the later channels unchanged.
     */
    private void loadFavorites() {
        try {
            for (RadioChannel rl : internalChannels) {
                rl.isFavorite = stableDatabaseHelper.getFavoritesDao().idExists(rl.id);
            }

            for (RadioChannel rl : customChannels) {
                rl.isFavorite = stableDatabaseHelper.getFavoritesDao().idExists(rl.id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the bundled JSON playlist with Gson into stations, groups and the optional config. On
     * an IOException all three fields keep their earlier values, which are null at construction.
     */
    private void loadInternalList() {
        try {
            PlaylistFileFormat pf =
                    new Gson().fromJson(
                            FileUtils.readerAssetTextFile(MyApp.getContext(), "playlist.plf"), PlaylistFileFormat.class);
            internalChannels = pf.stations;
            internalGroups = pf.groups;
            playlistConfig = pf.config;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadLastChannel() {
        // Reads the id saved by setCurrentChannel. The default of -1, or an id that no longer
        // exists, makes getChannel fall back to the first channel.
        setCurrentChannel(getChannel(prefs.getInt("channelId", -1)));
    }

    /**
     * One-time migration of favorites.xml into the database. Each id goes through
     * setChannelFavorite, which stores a row and flags the channel, and an entry with a name also
     * flags the first station with that name.
     */
    private void loadOldFavorites() {
        String fileName = MyApp.getContext().getCacheDir() + "favorites.xml";
        if (FileUtils.checkFile(fileName)) {
            LogHelper.i(TAG, "loadOldFavorites");

            try {
                String xmlString = FileUtils.readFile(MyApp.getContext().getCacheDir() + "favorites.xml");
                RootElement root = new RootElement("favorites");
                root.getChild("favorite").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        int id = Integer.valueOf(attributes.getValue("id"));
                        String name = attributes.getValue("name");
                        setChannelFavorite(id, true);
                        if (name != null) {
                            setFavorite(name);
                        } else if (getChannel(id) != null) {
                            getChannel(id).isFavorite = true;
                        }
                    }
                });

                try {
                    Xml.parse(xmlString, root.getContentHandler());
                    // The old file is deleted only after a complete parse, so a failed migration
                    // is tried again at the next start.
                    FileUtils.deleteFile(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(String str) {
        // Logging stays off unless the package-private inDebug flag is set; null messages are
        // dropped.
        if (inDebug && str != null) {
            LogHelper.i(TAG, str);
        }
    }

    static boolean inDebug;

    Comparator<RadioChannel> sortComparator;

    {
        // Orders by name with String.compareTo, which is case-sensitive, so upper-case names sort
        // before lower-case ones.
        sortComparator = new Comparator<RadioChannel>() {
            @Override
            public int compare(RadioChannel r1, RadioChannel r2) {
                return r1.name.compareTo(r2.name);
            }
        };
    }

    private boolean matchSearch(RadioChannel r) {
        if (TextUtils.isEmpty(searchText)) {
            return true;
        }

        // Names are lower-cased to match the stored text, but the bitrate is compared exactly as
        // stored.
        return r.name.toLowerCase().contains(searchText) ||
                r.bitrate.contains(searchText);
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Only the
     * sort preference clears the cache, so getGroups re-sorts on its next call.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            if (key.equals("pref_sort_by_name")) {
                invalidateCache();
            }
        }
    };

    /**
     * Writes each custom station's id, name and stream. The file is written only after the whole
     * document has been built, so a serializer error is logged before anything reaches disk.
     */
    private void saveCustomChannels() {
        LogHelper.i(TAG, "saveCustomChannels");

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "playlist");

            for (RadioChannel r : customChannels) {
                serializer.startTag("", "channel");
                serializer.attribute("", "id", String.valueOf(r.id));
                serializer.attribute("", "name", r.name);
                serializer.attribute("", "stream", r.stream);
                serializer.endTag("", "channel");
            }
            serializer.endTag("", "playlist");
            serializer.endDocument();
            FileUtils.writeFile(writer.toString(), MyApp.getContext().getCacheDir() + "playlist.xml");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addChannel(String name, String stream) {
        // The post-increment gives this station the current counter value and moves the counter
        // on. Because ids are saved and reloaded through the max rule, they stay unique across
        // restarts.
        customChannels.add(new RadioChannel(lastCustomId++, name, stream, null));
        save();
        buildList();
        invalidateCache();
    }

    public void addToHistory(String artist, String track, int channelId) {
        // Entries that lack an artist or a track are ignored.
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(track)) {
            return;
        }

        HistoryItem h = getLastHistoryItem();
        // A track that matches the most recent row, ignoring case, is not stored again, so
        // repeated metadata updates for one song leave a single entry.
        if (h != null && h.artist.equalsIgnoreCase(artist) && h.track.equalsIgnoreCase(track))
            return;

        try {
            HistoryItem hi = new HistoryItem(artist, track, channelId, System.currentTimeMillis(), false);
            stableDatabaseHelper.getHistoryDao().createOrUpdate(hi);
            // Dropping the cache makes the next getHistory query include the new row.
            historyList.clear();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearHistory() {
        stableDatabaseHelper.clearHistory(true);
        historyList.clear();
    }

    public void createOrUpdate(RadioChannel channel) {
        // Id 0 marks a new station, which gets the next custom id and goes at the end. A non-zero
        // id replaces the matching entry in the same position. A non-zero id with no match leaves
        // the list unchanged, but the list is still saved.
        if (channel.id != 0) {
            for (int i = 0; i < customChannels.size(); i++) {
                if (channel.id == customChannels.get(i).id) {
                    customChannels.remove(i);
                    customChannels.add(i, channel);
                    break;
                }
            }
        } else {
            channel.id = lastCustomId++;
            customChannels.add(channel);
        }

        save();
        buildList();
        invalidateCache();
    }

    /**
     * Writes the custom stations as a PLS playlist. With two stations the text is File1, Title1
     * and Length1, then File2, Title2 and Length2, then NumberOfEntries=2 and Version=2; a Length
     * of -1 marks an endless stream. Returns a File for the same path it wrote to.
     */
    public File exportCustomStations(String exportFileName, String path)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("[playlist]").append('\n');
        int stationCount = 0;
        for (RadioChannel r : customChannels) {
            stationCount++;

            sb.append("File").append(stationCount).append('=')
                    .append(r.stream).append('\n');
            sb.append("Title").append(stationCount).append('=')
                    .append(r.name).append('\n');
            sb.append("Length").append(stationCount).append('=').append("-1")
                    .append('\n');
        }
        sb.append("NumberOfEntries=").append(stationCount).append('\n');
        sb.append("Version=2");

        FileUtils.writeFile(sb.toString(), path + "/" + exportFileName);
        return new File(path, exportFileName);
    }

    /**
     * Distinct "type bitrate" labels, in the order first seen in the master list.
     */
    public List<String> getBitrates() {
        List<String> bitrates = new ArrayList<>();
        for (RadioChannel r : originChannels) {
            String label = r.type + " " + r.bitrate;
            if (!bitrates.contains(label)) {
                bitrates.add(label);
            }
        }
        return bitrates;
    }

    /**
     * An unknown id does not give null; it gives the fallback from getFirstChannel.
     */
    public RadioChannel getChannel(int id) {
        for (RadioChannel rl : originChannels) {
            if (rl.id == id) {
                return rl;
            }
        }

        return getFirstChannel();
    }

    public RadioChannel getCurrentChannel() {
        return currentChannel;
    }

    public ArrayList<RadioChannel> getCustomChannels(){
        return customChannels;
    }

    /**
     * Bundled favorites only: custom stations are left out even when flagged. Disabled stations
     * are kept here and filtered out later by getGroups.
     */
    public ArrayList<RadioChannel> getFavorites() {
        ArrayList<RadioChannel> res = new ArrayList<>();
        for (RadioChannel rl : originChannels) {
            if (rl.isFavorite && !rl.isCustom) {
                res.add(rl);
            }
        }
        return res;
    }

    /**
     * Flattens the groups in display order; a station listed in two bundled groups appears twice.
     */
    public List<RadioChannel> getGroupedList() {
        if (preparedChannels.isEmpty()) {
            for (GroupItem groupItem : getGroups()) {
                preparedChannels.addAll(groupItem.channels);
            }
        }
        return preparedChannels;
    }

    /**
     * Builds the display groups once per cache lifetime, in this order: custom stations (search
     * filter only), enabled matching favorites, then the bundled groups, with a catch-all stations
     * group placed before or after them as the config says. Each group is added only if it has
     * channels.
     */
    public ArrayList<GroupItem> getGroups() {
        if (preparedGroups.isEmpty()) {
            GroupItem customStations = new GroupItem(MyApp.getContext().getString(R.string.custom_stations), true);
            for (RadioChannel r : customChannels) {
                if (matchSearch(r)) {
                    customStations.channels.add(r);
                }
            }
            if (customStations.channels.size() > 0) {
                preparedGroups.add(customStations);
            }

            GroupItem favorites = new GroupItem(MyApp.getContext().getString(R.string.favorites), true);
            for (RadioChannel r : getFavorites()) {
                if (r.enabled && matchSearch(r)) {
                    favorites.channels.add(r);
                }
            }
            if (favorites.channels.size() > 0) {
                preparedGroups.add(favorites);
            }

            GroupItem stations = new GroupItem(MyApp.getContext().getString(R.string.stations), false);
            // Collects every enabled, non-favorite, matching bundled station; the group loop below
            // removes those it places elsewhere.
            for (RadioChannel r : internalChannels) {
                if (r.enabled && !r.isFavorite && matchSearch(r)) {
                    stations.channels.add(r);
                }
            }

            // When added here, before the group loop, the later removals still apply because they
            // change this same object. For example, A, B and C with B in group G give [Stations
            // {A, C}, G {B}] here, or [G {B}, Stations {A, C}] at the later position.
            if (playlistConfig != null && playlistConfig.stationsBeforeGroups && stations.channels.size() > 0) {
                preparedGroups.add(stations);
            }

            for (GroupItem groupItem : internalGroups) {
                GroupItem g = new GroupItem(groupItem.name, false);
                int[] ids = groupItem.stationsIds;
                for (int id : ids) {
                    // Group ids resolve through getChannel, so an id not in the master list brings
                    // in the fallback channel.
                    RadioChannel r = getChannel(id);
                    if (r.enabled && !r.isFavorite && matchSearch(r)) {
                        g.channels.add(r);
                        stations.channels.remove(r);
                    }
                }
                if (g.channels.size() > 0) {
                    preparedGroups.add(g);
                }
            }

            if ((playlistConfig == null || !playlistConfig.stationsBeforeGroups) && stations.channels.size() > 0) {
                preparedGroups.add(stations);
            }

            // Sorting happens within each group after grouping; the order of the groups does not
            // change.
            if (prefs.getBoolean("pref_sort_by_name", false)) {
                for (GroupItem groupItem : preparedGroups) {
                    Collections.sort(groupItem.channels, sortComparator);
                }
            }
        }
        return preparedGroups;
    }

    /**
     * Favorite rows come first, then the newest first within each part, up to SONG_COUNT rows. The
     * result is cached until a change clears it, and an empty history is queried again on every
     * call.
     */
    public List<HistoryItem> getHistory() {
        if (historyList.isEmpty()) {
            try {
                QueryBuilder<HistoryItem, Integer> qb = stableDatabaseHelper.getHistoryDao().queryBuilder();
                qb.orderBy("isFavorite", false);
                qb.orderBy("time", false);
                qb.limit((long) SONG_COUNT);
                List<HistoryItem> list = stableDatabaseHelper.getHistoryDao().query(qb.prepare());

                historyList.addAll(list);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    public List<GroupItem> getInternalGroups() {
        return internalGroups;
    }

    /**
     * Newest row by time, whatever its favorite flag; null when the history is empty or the query
     * fails.
     */
    public HistoryItem getLastHistoryItem() {
        try {
            QueryBuilder<HistoryItem, Integer> qb = stableDatabaseHelper.getHistoryDao().queryBuilder();
            qb.orderBy("time", false);
            return stableDatabaseHelper.getHistoryDao().queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Navigation and media browsing follow the display order and the current search filter, not
     * the master list.
     */
    public List<RadioChannel> getList() {
        return getGroupedList();
    }

    public List<MediaBrowserCompat.MediaItem> getMediaChildren(String cid, Resources resources) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        List<RadioChannel> channels = getList();

        for (int i = 0; i < channels.size(); i++) {
            // The media id is the channel id as text, so a selected item maps back to a station
            // through getChannel; logos are requested at size 100.
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(channels.get(i).id))
                    .setTitle(channels.get(i).name)
                    .setIconBitmap(AppUtils.getChannelLogo(channels.get(i), 100))
                    .setMediaUri(Uri.parse(channels.get(i).stream))
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        LogHelper.d(TAG, "getMediaChildren " + mediaItems.size());

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getMediaGroups() {
        return null;
    }

    public RadioChannel getNextChannel() {
        return getNextChannel(currentChannel, getList());
    }

    public RadioChannel getPrevChannel() {
        return getPrevChannel(currentChannel, getList());
    }

    public RadioChannel getRandomChannel() {
        return getRandomChannel(currentChannel);
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Clears only the station caches; the history keeps its own cache.
     */
    public void invalidateCache() {
        if (preparedChannels != null) {
            preparedChannels.clear();
        }
        if (preparedGroups != null) {
            preparedGroups.clear();
        }
    }

    public void removeChannel(RadioChannel channel) {
        // Removal matches by equals. The file and the master list are then refreshed as in the
        // other edit methods.
        customChannels.remove(channel);
        saveCustomChannels();
        buildList();
        invalidateCache();
    }

    public void save() {
        saveCustomChannels();
    }

    /**
     * Returns the first station, custom before bundled, whose name contains the given text,
     * ignoring case, or null if none does. The current search text plays no part.
     */
    public RadioChannel searchForChannel(String name) {
        for (RadioChannel r : originChannels) {
            if (r.name.toLowerCase().contains(name.toLowerCase())) {
                return r;
            }
        }

        return null;
    }

    /**
     * The in-memory flag is set first, so it holds even if the database write fails. The cache is
     * cleared in every case so the groups are rebuilt with the new favorites.
     */
    public void setChannelFavorite(int channelId, boolean isFavorite) {
        try {
            getChannel(channelId).isFavorite = isFavorite;

            if (isFavorite) {
                stableDatabaseHelper.getFavoritesDao().createOrUpdate(new FavoriteItem(channelId));
            } else {
                stableDatabaseHelper.getFavoritesDao().delete(new FavoriteItem(channelId));
            }

        } catch (SQLException e) {
            e.printStackTrace();

        }

        invalidateCache();
    }

    public void setCurrentChannel(RadioChannel channel) {
        currentChannel = channel;
        // Saved with apply, which writes in the background; loadLastChannel reads it at the next
        // start.
        prefs.edit().putInt("channelId", channel.id).apply();
    }

    /**
     * Flags only the first name match, and only in memory; no favorites row is written.
     */
    protected void setFavorite(String stationName) {
        for (RadioChannel r : originChannels) {
            if (r.name.equalsIgnoreCase(stationName)) {
                r.isFavorite = true;
                break;
            }
        }

    }

    public void setHistoryItemFavorite(HistoryItem historyItem, boolean val) {
        historyItem.isFavorite = val;
        try {
            stableDatabaseHelper.getHistoryDao().update(historyItem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Cleared so the favorites-first order is applied again on the next getHistory call.
        historyList.clear();
    }

    /**
     * Returns whether there was a latest history row to update.
     */
    public boolean setLastHistoryFavorite(boolean val) {
        HistoryItem h = getLastHistoryItem();

        if (h != null) {
            setHistoryItemFavorite(h, val);
            return true;
        }

        return false;
    }

    public synchronized void setSearchText(String searchText) {
        LogHelper.d(TAG, "setSearchText ", searchText);
        // Stored in normalized form; an unchanged value keeps the caches.
        String text = searchText.trim().toLowerCase();

        if (!this.searchText.equalsIgnoreCase(text)) {
            this.searchText = text;
            invalidateCache();
        }
    }

    public RadioChannel getNextChannel(RadioChannel current) {
        return getNextChannel(current, getList());
    }

    public RadioChannel getPrevChannel(RadioChannel current) {
        return getPrevChannel(current, getList());
    }

    public RadioChannel getRandomChannel(RadioChannel current) {
        // Picks an entry at random and retries through recursion when the pick is the current
        // channel or its stream contains the excluded substring. A list with one entry returns
        // that entry, and an empty list returns current.
        if (getList().size() > 1) {
            RadioChannel rl = getList().get(new Random().nextInt(getList().size()));
            if (!current.equals(rl) && !rl.stream.toLowerCase().contains("radionomy")) {
                return rl;
            }

            return getRandomChannel(current);
        } else if (getList().size() == 1) {
            return getList().get(0);
        }

        return current;
    }

    /**
     * Wraps around: in [A, B, C] the channel after C is A. A current channel that is not in the
     * list is returned unchanged, and with duplicates the first occurrence decides.
     */
    public RadioChannel getNextChannel(RadioChannel current, List<RadioChannel> list) {
        for (int j = 0; j < list.size(); j++) {
            if (list.get(j).equals(current)) {
                if (j < list.size() - 1) {
                    return list.get(j + 1);
                } else {
                    return list.get(0);
                }
            }
        }
        return current;
    }

    /**
     * Mirrors getNextChannel: in [A, B, C] the channel before A is C.
     */
    public RadioChannel getPrevChannel(RadioChannel current, List<RadioChannel> list) {
        for (int j = 0; j < list.size(); j++) {
            if (list.get(j).equals(current)) {
                if (j > 0) {
                    return list.get(j - 1);
                } else {
                    return list.get(list.size() - 1);
                }
            }
        }

        return current;
    }
}
