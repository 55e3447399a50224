/*
 * Holds a named group of radio stations that can be expanded. Gson fills stationsIds from the
 * "stations" JSON key, and channels starts as an empty list from the constructor.
 */
package com.garrorel.animeradio.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GroupItem {
    public String name;
    public boolean defaultExpanded;
    public ArrayList<RadioChannel> channels;

    @SerializedName("stations")
    public int[] stationsIds;

    public GroupItem(String name, boolean defaultExpanded) {
        this.name = name;
        this.defaultExpanded = defaultExpanded;
        this.channels = new ArrayList<>();
    }

    /**
     * Scans the channels by id, one by one. It returns false for an empty list.
     */
    public boolean contain(int id) {
        for (RadioChannel c : channels) {
           if (c.id == id)
               return true;
        }
        return false;
    }
}
