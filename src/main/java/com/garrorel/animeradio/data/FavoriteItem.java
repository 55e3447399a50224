package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favorite station, stored in the "favorites" table of stable.db. The row's id is the channel
 * id, so a channel is a favorite while a row with its id exists.
 */
@DatabaseTable(tableName = "favorites")
public class FavoriteItem {

    @DatabaseField(id = true)
    public int id;

    /**
     * Needed by ORMLite to create the objects it reads.
     */
    public FavoriteItem() {
    }

    public FavoriteItem(int id) {
        this.id = id;
    }
}
