package com.garrorel.animeradio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.garrorel.animeradio.data.CustomRadioChannel;
import com.garrorel.animeradio.data.FavoriteItem;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.base.utils.LogHelper;

import java.sql.SQLException;

/**
 * ORMLite helper for stable.db with the favorites, custom channel and history tables. DAOs are
 * cached per instance and dropped in close().
 */
public class DatabaseHelperStable extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "stable.db";
    private static final String TAG = "DatabaseHelperStable";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    // cached DAO objects for the tables
    private RuntimeExceptionDao<FavoriteItem, Integer> favoritesDao = null;
    private RuntimeExceptionDao<CustomRadioChannel, Integer> customsDao = null;
    private RuntimeExceptionDao<HistoryItem, Integer> historyDao = null;

    public DatabaseHelperStable(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Remove songs from the history table
     */
    public void clearHistory(boolean withoutfavorites) {
        try {
            DeleteBuilder deleteBuilder = getHistoryDao().deleteBuilder();
            // With false no where clause is added, so every history row is deleted, favorites
            // included.
            if (withoutfavorites) {
                // keep songs marked as favorite
                deleteBuilder.where().eq("isFavorite", false).prepare();
            }
            // An SQLException is only printed, so callers cannot tell a failed delete from one
            // that removed nothing.
            int deleted = deleteBuilder.delete();
            LogHelper.i(TAG, "Deleted songs: " + deleted);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        // Cleared after super.close() so the next get*Dao call builds a new DAO instead of
        // returning the one cached before closing.
        favoritesDao = null;
        customsDao = null;
        historyDao = null;
    }

    /**
     * Created on first use and then reused until close().
     */
    public RuntimeExceptionDao<CustomRadioChannel, Integer> getCustomsDao() throws SQLException {
        if (customsDao == null) {
            customsDao = getRuntimeExceptionDao(CustomRadioChannel.class);
        }
        return customsDao;
    }

    /**
     * Returns the database access object for FavoriteItem class. It will create it or just give the cached
     * value.
     */
    public RuntimeExceptionDao<FavoriteItem, Integer> getFavoritesDao() throws SQLException {
        if (favoritesDao == null) {
            favoritesDao = getRuntimeExceptionDao(FavoriteItem.class);
        }
        return favoritesDao;
    }

    public RuntimeExceptionDao<HistoryItem, Integer> getHistoryDao() throws SQLException {
        if (historyDao == null) {
            historyDao = getRuntimeExceptionDao(HistoryItem.class);
        }
        return historyDao;
    }

    /**
     * This is called when the database is first created. It creates the tables that will store the data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelperStable.class.getName(), "onCreate");
            // A failure is rethrown unchecked, so opening the database fails instead of
            // continuing.
            TableUtils.createTable(connectionSource, FavoriteItem.class);
            TableUtils.createTable(connectionSource, CustomRadioChannel.class);
            TableUtils.createTable(connectionSource, HistoryItem.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelperStable.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when the database has a higher version number. All tables are dropped and created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelperStable.class.getName(), "onUpgrade");
            // The true flag ignores errors, so a missing table does not stop the upgrade.
            // oldVersion is not checked, so every upgrade wipes all data.
            TableUtils.dropTable(connectionSource, FavoriteItem.class, true);
            TableUtils.dropTable(connectionSource, CustomRadioChannel.class, true);
            TableUtils.dropTable(connectionSource, HistoryItem.class, true);

            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelperStable.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Age is in milliseconds. Favorites are always kept, and rows strictly older than now minus
     * age are removed. Example: now 1,000,000,000,000 and age 86,400,000 (one day) delete rows
     * with time below 999,913,600,000.
     */
    public void removeOldHistory(long age) {
        try {
            DeleteBuilder deleteBuilder = getHistoryDao().deleteBuilder();
            deleteBuilder.where().eq("isFavorite", false)
                    .and().lt("time", System.currentTimeMillis() - age)
                    .prepare();
            int deleted = deleteBuilder.delete();

            LogHelper.i(TAG, "Deleted old songs: " + deleted);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
