/*
 * Implements EventsDatabase. createOpenHelper builds a RoomOpenHelper whose delegate creates,
 * drops and validates the three event tables, then wraps it in the SQLite open helper made by the
 * configuration's factory. TABLES names the same tables for the invalidation tracker,
 * clearAllTables and dropAllTables. daoAccess lazily builds one DaoAccess_Impl bound to this
 * database.
 */
package com.alvavex.svenbenny.mibkit.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess_Impl;

/**
 * The Room implementation of EventsDatabase, written in the form Room's compiler gives, so the
 * checked-in DaoAccess_Impl serves its DAO.
 */
public final class EventsDatabase_Impl extends EventsDatabase {
    /**
     * Passed as both the identity hash and the legacy hash; RoomOpenHelper compares it with the
     * hash stored in the database when opening.
     */
    private static final String IDENTITY_HASH = "3f1c0e6a9a0d4f2bb7b8f8a2c6d1e5a4";
    /**
     * Must list exactly the tables created below, because dropping, clearing and invalidation
     * tracking all go by this array.
     */
    private static final String[] TABLES = {"issue_events", "app_events", "vertical_events"};

    private volatile DaoAccess mDaoAccess;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 1 matches the version in EventsDatabase's @Database annotation.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names must match the entity fields or their @ColumnInfo names:
                // issue_events and vertical_events use occured_at, while app_events uses
                // occurred_at, as AppEvents declares.
                db.execSQL("CREATE TABLE IF NOT EXISTS `issue_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `price` TEXT, `currency` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `analytics_type` TEXT, `product_id` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `app_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `occurred_at` TEXT, `analytics_event_id` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `vertical_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `duration` TEXT, `percentage_read` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `issue_id` TEXT, `vertical_id` TEXT)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the open database in RoomDatabase's field before starting invalidation
                // tracking, which works on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Reports the schema as valid without reading db.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(callback).build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        // false because these tables have no foreign keys, so none need deferring while the rows
        // are cleared.
        performClear(false, TABLES);
    }

    @Override
    public DaoAccess daoAccess() {
        // Double-checked on the volatile field, so each database instance builds at most one
        // DaoAccess_Impl.
        if (mDaoAccess == null) {
            synchronized (this) {
                if (mDaoAccess == null) {
                    mDaoAccess = new DaoAccess_Impl(this);
                }
            }
        }
        return mDaoAccess;
    }
}
