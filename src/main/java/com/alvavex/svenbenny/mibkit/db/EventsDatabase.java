/*
 * Provides one Room database over the three analytics event tables, kept in the file events.db and
 * reached through daoAccess.
 */
package com.alvavex.svenbenny.mibkit.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

/**
 * The store of analytics events waiting to be sent. Room builds EventsDatabase_Impl.
 */
@Database(entities = {IssueEvents.class, AppEvents.class, VerticalEvents.class}, version = 1, exportSchema = false)
public abstract class EventsDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "events.db";
    // volatile so that the double-checked locking in getInstance hands other threads a fully built
    // instance.
    private static volatile EventsDatabase sInstance;

    public abstract DaoAccess daoAccess();

    public static EventsDatabase getInstance(Context context) {
        // The first null check skips the lock once the database exists; the second, inside the
        // lock, stops two threads that both saw null from building two databases.
        if (sInstance == null) {
            synchronized (EventsDatabase.class) {
                if (sInstance == null) {
                    // The application context is used so the singleton does not keep alive the
                    // Activity or Service that first asked for it.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), EventsDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return sInstance;
    }
}
