package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's station, as a row of the "customs" table of stable.db.
 */
@DatabaseTable(tableName = "customs")
public class CustomRadioChannel {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String stream;

    /**
     * Needed by ORMLite to create the objects it reads.
     */
    public CustomRadioChannel() {
    }
}
