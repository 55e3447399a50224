package com.garrorel.animeradio.data;

/**
 * The "config" part of playlist.plf.
 */
public class PlaylistConfig {
    /**
     * When true, the group of remaining stations comes before the configured groups.
     */
    public boolean stationsBeforeGroups;
}
