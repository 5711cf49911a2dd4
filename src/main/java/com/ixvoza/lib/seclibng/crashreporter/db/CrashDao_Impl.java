/*
 * Implements the crash table's DAO on Room. Insert, delete and update go through entity adapters
 * that bind a CrashString, deleteAll reuses one shared prepared statement, and getCrash reads the
 * stored JSON text. Each method is a Kotlin suspend function seen from Java, so it takes a
 * Continuation and hands a Callable to CoroutinesRoom.execute, which runs it off the caller's
 * thread and resumes the coroutine with the result. Each write wraps its statement in an explicit
 * transaction.
 */
package com.ixvoza.lib.seclibng.crashreporter.db;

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
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixvoza.lib.seclibng.crashreporter.models.CrashString;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Written by hand in the form Room's compiler gives, for CrashDao and its BaseDao methods.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CrashDao_Impl implements CrashDao {
  // Owning database; every adapter, statement and query below runs against it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CrashString> __insertionAdapterOfCrashString;

  private final EntityDeletionOrUpdateAdapter<CrashString> __deletionAdapterOfCrashString;

  private final EntityDeletionOrUpdateAdapter<CrashString> __updateAdapterOfCrashString;

  // Compiled once and lent out by acquire and release, so repeated deleteAll calls reuse the same
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CrashDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCrashString = new EntityInsertionAdapter<CrashString>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // An id of 0 becomes NULL, so AUTOINCREMENT assigns the next id.
        return "INSERT OR IGNORE INTO `crash` (`id`,`data`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final CrashString entity) {
        // Positions follow the column list in the query: 1 is id, 2 is data.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getCrash());
      }
    };
    this.__deletionAdapterOfCrashString = new EntityDeletionOrUpdateAdapter<CrashString>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows are matched by id only, so a CrashString whose id is not in the table deletes
        // nothing and raises no error.
        return "DELETE FROM `crash` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final CrashString entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfCrashString = new EntityDeletionOrUpdateAdapter<CrashString>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id is bound both as the new value and in WHERE, so only data actually changes, and
        // an unknown id updates no row.
        return "UPDATE OR ABORT `crash` SET `id` = ?,`data` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final CrashString entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getCrash());
        statement.bindLong(3, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row; AUTOINCREMENT keeps counting from the highest id used, so later
        // inserts do not reuse old ids.
        final String _query = "DELETE FROM crash";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters, as both columns are plain INTEGER and TEXT.
    return Collections.emptyList();
  }

  @Override
  @Nullable
  public Object insert(final CrashString event, final Continuation<? super Long> continuation) {
    // The true flag makes Room use its transaction context, matching the explicit transaction
    // opened inside the Callable.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the new row id; with INSERT OR IGNORE a conflicting id inserts nothing and
          // SQLite reports -1.
          final Long _result = __insertionAdapterOfCrashString.insertAndReturnId(event);
          // Without this mark endTransaction rolls back, so an exception from the insert leaves
          // the table unchanged.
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
  public Object delete(final CrashString event, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the count of deleted rows, which is dropped here.
          __deletionAdapterOfCrashString.handle(event);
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
  public Object update(final CrashString event, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCrashString.handle(event);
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
        // Acquired before the transaction and released in finally after it ends, so the shared
        // statement is returned even when the delete throws.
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
  public Object getCrash(final Continuation<? super String> continuation) {
    // Only the first row's data is read; null when the table is empty.
    final String _sql = "SELECT data FROM crash";
    // No bind arguments, hence 0; the query object is pooled and released once the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets a cancelled coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false, since a single read needs no transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // A NULL cell also gives null, rather than calling getString on it.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
