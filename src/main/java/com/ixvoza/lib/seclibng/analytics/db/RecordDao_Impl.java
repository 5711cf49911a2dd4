/*
 * Carries out every RecordDao operation on the `events` table through the RoomDatabase given at
 * construction. Writes go through three entity adapters (insert, delete by id, update) or three
 * shared statements, each run in its own transaction under Room's coroutine support, so callers
 * suspend until the work commits or rolls back. Reads use pooled RoomSQLiteQuery objects:
 * getOldestEvents runs its query once and releases it, while getEventsCount returns a Flow that
 * reruns the same query whenever the invalidation tracker reports a change to `events`.
 */
package com.ixvoza.lib.seclibng.analytics.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.ixvoza.lib.seclibng.analytics.models.Record;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDao_Impl implements RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Record> __insertionAdapterOfRecord;

  private final EntityDeletionOrUpdateAdapter<Record> __deletionAdapterOfRecord;

  private final EntityDeletionOrUpdateAdapter<Record> __updateAdapterOfRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldestEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEventsBefore;

  public RecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR IGNORE skips a row that breaks a constraint instead of failing. nullif turns an id of
        // 0 into NULL so SQLite assigns the next autoincrement id; for example, a new Record with
        // id 0 after ids 1 to 4 receives id 5.
        return "INSERT OR IGNORE INTO `events` (`time`,`event`,`id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final Record entity) {
        statement.bindLong(1, entity.getTime());
        // A null event binds NULL; because the column is NOT NULL, OR IGNORE then skips that row.
        if (entity.getEvent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEvent());
        }
        statement.bindLong(3, entity.getId());
      }
    };
    this.__deletionAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches on id alone; the time and event of the passed Record play no part, and an
        // unknown id deletes nothing.
        return "DELETE FROM `events` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final Record entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id is written back to itself and also used in the WHERE clause, so it is bound at
        // both index 3 and index 4. OR ABORT makes a constraint failure throw and undo this
        // statement.
        return "UPDATE OR ABORT `events` SET `time` = ?,`event` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final Record entity) {
        statement.bindLong(1, entity.getTime());
        if (entity.getEvent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEvent());
        }
        statement.bindLong(3, entity.getId());
        statement.bindLong(4, entity.getId());
      }
    };
    // Shared statements compile their SQL once and are reused. Each acquire must be matched by a
    // release, which the callers below do in finally blocks.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM events";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldestEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row sharing the smallest time, not just one: with two events at time 100
        // and one at 200, both rows at 100 are deleted.
        final String _query = "DELETE FROM events WHERE time in (SELECT time from events ORDER BY time ASC limit 1)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEventsBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strictly earlier: with oldestEpoch 1000, a row at 999 is deleted and a row at 1000 is
        // kept.
        final String _query = "DELETE FROM events WHERE time <?";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  @Nullable
  public Object insert(final Record event, final Continuation<? super Long> continuation) {
    // Runs on Room's transaction dispatcher and suspends the caller. The returned Object is the
    // coroutine result or suspension marker, and the value it resolves to is the new row id.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful must come before endTransaction or the insert is rolled back.
        // An exception skips it, so the row is undone and the exception reaches the caller.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfRecord.insertAndReturnId(event);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object delete(final Record event, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes the single row whose id matches; a missing id is not an error.
          __deletionAdapterOfRecord.handle(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object update(final Record event, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Rewrites the row with the Record's id. A null event breaks NOT NULL and, under OR
          // ABORT, throws and rolls back.
          __updateAdapterOfRecord.handle(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired outside the try and released in finally even if the delete throws, so the
        // shared statement always goes back for reuse.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object deleteEvents(final List<Record> events,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All listed records are deleted in one transaction, so either every matching row goes
          // or, on failure, none do.
          __deletionAdapterOfRecord.handleMultiple(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object deleteEventsBefore(final long oldestEpoch,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventsBefore.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, oldestEpoch);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteEventsBefore.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object deleteOldestEvent(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldestEvent.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteOldestEvent.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  @Nullable
  public Object getOldestEvents(final int limit,
      final Continuation<? super List<Record>> continuation) {
    // Oldest first by time, with the limit bound as a parameter: limit 3 returns at most the three
    // earliest rows, and rows tied on time come back in no fixed order.
    final String _sql = "SELECT * from events ORDER BY time ASC limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Read-only (no transaction) and cancellable: cancelling the calling coroutine signals this
    // query to stop.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Record>>() {
      @Override
      @NonNull
      public List<Record> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name rather than by position, so SELECT * maps correctly
          // whatever the column order; a missing column throws.
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Record _item;
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            final String _tmpEvent;
            // A null event value is kept as null in the Record rather than failing.
            if (_cursor.isNull(_cursorIndexOfEvent)) {
              _tmpEvent = null;
            } else {
              _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item = new Record(_tmpTime,_tmpEvent,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The pooled query is released after its single run, so each getOldestEvents call
          // acquires a fresh one.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  @NonNull
  public Flow<Integer> getEventsCount() {
    // COUNT(event) counts non-null event values; since the column is NOT NULL, this equals the row
    // count.
    final String _sql = "SELECT COUNT(event) from events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow reruns this callable on each change the invalidation tracker reports for `events`,
    // emitting the new count.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"events"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An empty cursor or a NULL value both yield a null count.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every rerun of the Flow reuses this query, so it is released only when this callable is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
