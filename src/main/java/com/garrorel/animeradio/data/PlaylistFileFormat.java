package com.garrorel.animeradio.data;

import java.util.ArrayList;

/**
 * The content of the bundled playlist.plf (JSON), read with Gson: the stations, the groups that
 * list station ids, and the display config.
 */
public class PlaylistFileFormat {
    public RadioChannel[] stations;
    public ArrayList<GroupItem> groups;
    public PlaylistConfig config;
}
