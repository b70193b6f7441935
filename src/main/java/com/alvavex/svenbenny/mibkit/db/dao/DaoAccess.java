/*
 * Declares the writes, deletes and reads on the three event tables. Each insert replaces a row on
 * a primary key clash and returns the row id. Each delete removes every row with a given time
 * string and returns how many rows went. Each fetch returns an RxJava Single holding all rows of
 * one table.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.List;

/**
 * The analytics events waiting to be sent; implemented by DaoAccess_Impl.
 */
@Dao
public interface DaoAccess {
    /**
     * REPLACE matters only when the entity carries a nonzero ID; with ID 0 the key is generated
     * and a new row is added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertIssueEvent(IssueEvents issueEvent);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertAppEvent(AppEvents appEvent);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertVerticalEvents(VerticalEvents verticalEvents);

    /**
     * Matches the whole string exactly, so the caller must pass the same occured_at text that was
     * stored.
     */
    @Query("DELETE FROM issue_events WHERE occured_at = :occuredAt")
    int deleteDataFromIssueEvents(String occuredAt);

    @Query("DELETE FROM app_events WHERE occurred_at = :occuredAt")
    int deleteDataFromAppEvents(String occuredAt);

    @Query("DELETE FROM vertical_events WHERE occured_at = :occuredAt")
    int deleteDataFromVerticalEvents(String occuredAt);

    @Query("SELECT * FROM app_events")
    Single<List<AppEvents>> fetchAllAppEvents();

    @Query("SELECT * FROM issue_events ")
    Single<List<IssueEvents>> fetchAllIssueEvents();

    @Query("SELECT * FROM vertical_events")
    Single<List<VerticalEvents>> fetchAllVerticalEvents();
}
