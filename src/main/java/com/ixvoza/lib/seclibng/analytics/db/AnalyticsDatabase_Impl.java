package com.ixvoza.lib.seclibng.analytics.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import h1.a_2;
import h1.b_2;

import i1.e_2;

import k1.g_2;
import k1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
  // Volatile so the unlocked first check in eventDao() sees a fully built DAO.
  private volatile RecordDao _recordDao;

  @Override
  @NonNull
  protected h_2 createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 1; changing the events table needs a version bump and a migration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final g_2 db) {
        db.m("CREATE TABLE IF NOT EXISTS `events` (`time` INTEGER NOT NULL, `event` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.m("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to RoomOpenHelper below, or opening the file
        // is treated as a schema mismatch.
        db.m("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6051b49e395691cdda59e0bb56236040')");
      }

      @Override
      public void dropAllTables(@NonNull final g_2 db) {
        db.m("DROP TABLE IF EXISTS `events`");
        // Callbacks may be null when none were registered, so every loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final g_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final g_2 db) {
        // Stored before the invalidation tracker is set up and callbacks run, so they all see the
        // open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final g_2 db) {
        i1.b_2.b(db);
      }

      @Override
      public void onPostMigrate(@NonNull final g_2 db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final g_2 db) {
        // The expected columns must mirror createAllTables exactly. Type, NOT NULL and primary-key
        // position are compared, and id is the only key column, at position 1.
        final HashMap<String, e_2.a_2> _columnsEvents = new HashMap<String, e_2.a_2>(3);
        _columnsEvents.put("time", new e_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsEvents.put("event", new e_2.a_2("event", "TEXT", true, 0, null, 1));
        _columnsEvents.put("id", new e_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet<e_2.c_2> _foreignKeysEvents = new HashSet<e_2.c_2>(0);
        final HashSet<e_2.e_3> _indicesEvents = new HashSet<e_2.e_3>(0);
        final e_2 _infoEvents = new e_2("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final e_2 _existingEvents = e_2.a(db, "events");
        // Any difference from the file on disk fails validation with both schemas in the message.
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(com.ixvoza.lib.seclibng.analytics.models.Record).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6051b49e395691cdda59e0bb56236040", "af40a24717d4a2b728016ca4547cc4c3");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the events table is tracked, so only writes to it notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread.
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().A0();
    try {
      super.beginTransaction();
      _db.m("DELETE FROM `events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint cursor is closed at once; only its side effect is wanted.
      _db.D0("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.d1()) {
        _db.m("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RecordDao.class, RecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends a_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<b_2> getAutoMigrations(
      @NonNull final Map<Class<? extends a_2>, a_2> autoMigrationSpecs) {
    final List<b_2> _autoMigrations = Arrays.asList();
    return _autoMigrations;
  }

  @Override
  public RecordDao eventDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      // Double-checked under the database lock, so each database gets exactly one RecordDao_Impl.
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }
}
