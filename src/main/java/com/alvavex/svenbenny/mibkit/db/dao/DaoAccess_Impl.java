/*
 * Implements DaoAccess over a Room database for three event tables, issue_events, app_events and
 * vertical_events, each with one insert, one delete by timestamp string and one read-all query.
 * The constructor builds one insertion adapter and one shared delete statement per table, all
 * bound to the same database. The insert and delete methods run those on the calling thread inside
 * a transaction and return the new row id or the count removed. The fetch methods instead return
 * RxJava Singles whose query runs only when subscribed, mapping each cursor row into a fresh
 * entity object.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class DaoAccess_Impl implements DaoAccess {
  /**
   * Database that every adapter, shared statement and query in this class runs against; the
   * transactions opened by the insert and delete methods are on this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Reused by insertIssueEvent for every insert; holds the SQL and the per-field binding for
   * issue_events rows.
   */
  private final EntityInsertionAdapter<IssueEvents> __insertionAdapterOfIssueEvents;

  private final EntityInsertionAdapter<AppEvents> __insertionAdapterOfAppEvents;

  private final EntityInsertionAdapter<VerticalEvents> __insertionAdapterOfVerticalEvents;

  /**
   * Each delete statement is acquired, bound with one timestamp string, run and released by its
   * delete method; the three differ only in table and column name.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromIssueEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromAppEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromVerticalEvents;

  public DaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIssueEvents = new EntityInsertionAdapter<IssueEvents>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row whose key collides with an existing one replace it instead
        // of failing. nullif(?, 0) turns an ID of 0 into NULL, so an entity whose ID is still 0 is
        // not stored under the key 0; with an integer primary key SQLite then picks the key.
        // Example: ID 0 binds NULL and gets a new key, ID 5 binds 5 and overwrites row 5 if it
        // exists.
        return "INSERT OR REPLACE INTO `issue_events` (`ID`,`price`,`currency`,`occured_at`,`analytics_event_id`,`analytics_type`,`product_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IssueEvents value) {
        // Placeholder indexes are 1-based and follow the column list in createQuery, so adding a
        // column means changing both the SQL and every index after it. ID is a primitive and is
        // never bound as NULL here; the nullif in the SQL covers the 0 case.
        stmt.bindLong(1, value.getID());
        // Each nullable String field binds SQL NULL when absent, because bindString does not
        // accept a null value.
        if (value.getPrice() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPrice());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrency());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAnalytics_event_id());
        }
        if (value.getAnalytics_type() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_type());
        }
        if (value.getProduct_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProduct_id());
        }
      }
    };
    this.__insertionAdapterOfAppEvents = new EntityInsertionAdapter<AppEvents>(__db) {
      @Override
      public String createQuery() {
        // Same pattern for app_events, whose timestamp column is spelled occurred_at; the matching
        // delete and select use that spelling, while the other two tables use occured_at.
        return "INSERT OR REPLACE INTO `app_events` (`ID`,`url`,`occurred_at`,`analytics_event_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEvents value) {
        // Indexes 1 to 4 follow ID, url, occurred_at and analytics_event_id in the SQL above.
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnalytics_event_id());
        }
      }
    };
    this.__insertionAdapterOfVerticalEvents = new EntityInsertionAdapter<VerticalEvents>(__db) {
      @Override
      public String createQuery() {
        // Eight placeholders in column order; ID again passes through nullif so 0 becomes NULL.
        return "INSERT OR REPLACE INTO `vertical_events` (`ID`,`url`,`duration`,`percentage_read`,`occured_at`,`analytics_event_id`,`issue_id`,`vertical_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VerticalEvents value) {
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        // duration and percentage_read are bound as text, not numbers, so any SQL comparison or
        // sort on them follows string order, where "10" comes before "9".
        if (value.getDuration() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDuration());
        }
        if (value.getPercentage_read() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPercentage_read());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_event_id());
        }
        if (value.getIssue_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIssue_id());
        }
        if (value.getVertical_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVertical_id());
        }
      }
    };
    this.__preparedStmtOfDeleteDataFromIssueEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Exact equality on the stored string, so the caller must pass the timestamp in exactly
        // the form it was inserted; another text form of the same moment matches nothing.
        final String _query = "DELETE FROM issue_events WHERE occured_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromAppEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_events WHERE occurred_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromVerticalEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vertical_events WHERE occured_at = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insertIssueEvent(final IssueEvents issueEvent) {
    // Refuses to run inside a suspending transaction, since this method blocks its thread;
    // beginTransaction below also applies Room's main-thread check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId acquires the adapter's statement, binds the entity, executes it and
      // returns the row id, which is -1 if the insert failed without throwing; the long is then
      // boxed into the Long return type.
      long _result = __insertionAdapterOfIssueEvents.insertAndReturnId(issueEvent);
      // Reached only when the insert did not throw; without it, endTransaction in the finally
      // would roll the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always runs, committing when the transaction was marked successful and rolling back
      // otherwise, so an exception from binding or executing leaves the table unchanged.
      __db.endTransaction();
    }
  }

  @Override
  public Long insertAppEvent(final AppEvents appEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction shape as insertIssueEvent, using the app_events adapter and its nullif
      // handling of ID 0.
      long _result = __insertionAdapterOfAppEvents.insertAndReturnId(appEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertVerticalEvents(final VerticalEvents verticalEvents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction shape again, with the eight-column vertical_events adapter.
      long _result = __insertionAdapterOfVerticalEvents.insertAndReturnId(verticalEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteDataFromIssueEvents(final String occuredAt) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; it must be released in the finally below,
    // or later calls cannot reuse it and get a freshly compiled statement each time.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromIssueEvents.acquire();
    int _argIndex = 1;
    // A null timestamp binds SQL NULL, and occured_at = NULL is never true in SQL, so the call
    // deletes nothing and returns 0 even when rows hold a NULL occured_at.
    if (occuredAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredAt);
    }
    __db.beginTransaction();
    try {
      // Returns the number of rows removed; every row with the same timestamp string goes, so
      // three matching rows give 3 and none gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement goes back for reuse whether the delete
      // succeeded or threw.
      __preparedStmtOfDeleteDataFromIssueEvents.release(_stmt);
    }
  }

  @Override
  public int deleteDataFromAppEvents(final String occuredAt) {
    __db.assertNotSuspendingTransaction();
    // Same flow as deleteDataFromIssueEvents, but the shared statement matches on the occurred_at
    // column of app_events.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromAppEvents.acquire();
    int _argIndex = 1;
    if (occuredAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredAt);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromAppEvents.release(_stmt);
    }
  }

  @Override
  public int deleteDataFromVerticalEvents(final String occuredAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromVerticalEvents.acquire();
    int _argIndex = 1;
    // Same null rule: binding NULL matches no row, so the result is 0.
    if (occuredAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredAt);
    }
    __db.beginTransaction();
    try {
      // The delete runs inside its own transaction, so a failure part way leaves no rows removed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromVerticalEvents.release(_stmt);
    }
  }

  @Override
  public Single<List<AppEvents>> fetchAllAppEvents() {
    // Selects every column of every row with no ORDER BY, so list order is whatever SQLite
    // returns.
    final String _sql = "SELECT * FROM app_events";
    // Borrows a pooled query object with zero bind arguments; it goes back to the pool only in
    // finalize below, not after each run, so the same Single can be subscribed more than once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs on each subscription, not here, so building the Single touches no database
    // and every subscriber gets a fresh read of the table.
    return RxRoom.createSingle(new Callable<List<AppEvents>>() {
      @Override
      public List<AppEvents> call() throws Exception {
        // false asks for the live cursor without copying it, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query; a missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurred_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          // Sized to the row count; an empty table gives an empty, non-null list, so the Single
          // emits success rather than an error.
          final List<AppEvents> _result = new ArrayList<AppEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEvents _item;
            _item = new AppEvents();
            final int _tmpID;
            // ID is read as an int to match the entity setter.
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            // isNull is checked first so an SQL NULL becomes a Java null in the entity.
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            _item.setUrl(_tmpUrl);
            final String _tmpOccured_at;
            if (_cursor.isNull(_cursorIndexOfOccuredAt)) {
              _tmpOccured_at = null;
            } else {
              _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            }
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            if (_cursor.isNull(_cursorIndexOfAnalyticsEventId)) {
              _tmpAnalytics_event_id = null;
            } else {
              _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            }
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on success and on exception so the cursor never outlives the call.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Returns the pooled query object once the callable, and with it the Single, is garbage
        // collected.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<IssueEvents>> fetchAllIssueEvents() {
    // Same read-all pattern for issue_events; price and every other non-ID column come back as
    // strings.
    final String _sql = "SELECT * FROM issue_events ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<IssueEvents>>() {
      @Override
      public List<IssueEvents> call() throws Exception {
        // Runs on whatever scheduler the subscriber uses, since the Single itself sets none here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occured_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          final int _cursorIndexOfAnalyticsType = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_type");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          // Capacity from the row count, so filling the list does not reallocate; zero rows give
          // an empty list.
          final List<IssueEvents> _result = new ArrayList<IssueEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final IssueEvents _item;
            _item = new IssueEvents();
            final int _tmpID;
            // Read back with getInt, matching the int setter on the entity.
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
            }
            _item.setPrice(_tmpPrice);
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            _item.setCurrency(_tmpCurrency);
            final String _tmpOccured_at;
            if (_cursor.isNull(_cursorIndexOfOccuredAt)) {
              _tmpOccured_at = null;
            } else {
              _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            }
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            if (_cursor.isNull(_cursorIndexOfAnalyticsEventId)) {
              _tmpAnalytics_event_id = null;
            } else {
              _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            }
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpAnalytics_type;
            if (_cursor.isNull(_cursorIndexOfAnalyticsType)) {
              _tmpAnalytics_type = null;
            } else {
              _tmpAnalytics_type = _cursor.getString(_cursorIndexOfAnalyticsType);
            }
            _item.setAnalytics_type(_tmpAnalytics_type);
            final String _tmpProduct_id;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProduct_id = null;
            } else {
              _tmpProduct_id = _cursor.getString(_cursorIndexOfProductId);
            }
            _item.setProduct_id(_tmpProduct_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if a column lookup above threw.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Same pool release as the other fetch methods, tied to the callable becoming unreachable.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<VerticalEvents>> fetchAllVerticalEvents() {
    // Reads all eight vertical_events columns for every row.
    final String _sql = "SELECT * FROM vertical_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<VerticalEvents>>() {
      @Override
      public List<VerticalEvents> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A rename of any of these eight columns makes the lookup throw on the first
          // subscription.
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPercentageRead = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_read");
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occured_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          final int _cursorIndexOfIssueId = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_id");
          final int _cursorIndexOfVerticalId = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_id");
          // Empty table gives an empty list, not an error.
          final List<VerticalEvents> _result = new ArrayList<VerticalEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VerticalEvents _item;
            _item = new VerticalEvents();
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            _item.setUrl(_tmpUrl);
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              // duration comes back as the text it was stored as, with no numeric parsing.
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            _item.setDuration(_tmpDuration);
            final String _tmpPercentage_read;
            if (_cursor.isNull(_cursorIndexOfPercentageRead)) {
              _tmpPercentage_read = null;
            } else {
              _tmpPercentage_read = _cursor.getString(_cursorIndexOfPercentageRead);
            }
            _item.setPercentage_read(_tmpPercentage_read);
            final String _tmpOccured_at;
            if (_cursor.isNull(_cursorIndexOfOccuredAt)) {
              _tmpOccured_at = null;
            } else {
              _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            }
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            if (_cursor.isNull(_cursorIndexOfAnalyticsEventId)) {
              _tmpAnalytics_event_id = null;
            } else {
              _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            }
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpIssue_id;
            if (_cursor.isNull(_cursorIndexOfIssueId)) {
              _tmpIssue_id = null;
            } else {
              _tmpIssue_id = _cursor.getString(_cursorIndexOfIssueId);
            }
            _item.setIssue_id(_tmpIssue_id);
            final String _tmpVertical_id;
            if (_cursor.isNull(_cursorIndexOfVerticalId)) {
              _tmpVertical_id = null;
            } else {
              _tmpVertical_id = _cursor.getString(_cursorIndexOfVerticalId);
            }
            _item.setVertical_id(_tmpVertical_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here frees the cursor whether mapping finished or failed.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Releases the pooled query object when the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * No type converter classes are needed, since every column here maps to an int or String field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
