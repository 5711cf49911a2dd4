/*
 * Builds the Room database behind the crash store. It creates and validates the single crash
 * table, registers it with the invalidation tracker and hands out one CrashDao_Impl. On first open
 * createAllTables writes the table and the identity hash, and on each open onValidateSchema
 * compares the live table with the expected columns. onOpen starts tracking before user callbacks
 * run. No auto-migrations or type converters are declared, and clearAllTables empties the table
 * and then compacts the file.
 */
package com.ixvoza.lib.seclibng.crashreporter.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room's compiler gives, for the one crash table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CrashDatabase_Impl extends CrashDatabase {
  // volatile, so a DAO set under the lock in crashDao is seen fully built by threads that read it
  // without the lock.
  private volatile CrashDao _crashDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 5, as CrashDatabase declares.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The two columns, id as INTEGER AUTOINCREMENT NOT NULL and data as TEXT NOT NULL, match
        // what onValidateSchema expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `crash` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the first string passed to RoomOpenHelper below, which
        // Room checks against this row on open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9c809c1f017add936664051e9729e519')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the table before telling callbacks about the destructive migration, so they see it
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS `crash`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored first, so the RoomDatabase holds its open connection before the tracker starts
        // and callbacks run.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected shape: id is INTEGER, not null, primary key position 1; data is TEXT, not null,
        // not part of the key (0); neither has a default.
        final HashMap<String, TableInfo.Column> _columnsCrash = new HashMap<String, TableInfo.Column>(2);
        _columnsCrash.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrash.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCrash = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCrash = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCrash = new TableInfo("crash", _columnsCrash, _foreignKeysCrash, _indicesCrash);
        // Reads the table as it exists in the file; any difference in columns, foreign keys or
        // indices fails validation.
        final TableInfo _existingCrash = TableInfo.read(db, "crash");
        if (!_infoCrash.equals(_existingCrash)) {
          // The message lists the expected and found tables so a migration mismatch can be traced.
          return new RoomOpenHelper.ValidationResult(false, "crash(com.ixvoza.lib.seclibng.crashreporter.models.CrashString).\n"
                  + " Expected:\n" + _infoCrash + "\n"
                  + " Found:\n" + _existingCrash);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9c809c1f017add936664051e9729e519", "bdbf4505e3c8972761dc686faf3a48b7");
    // Reuses the name and factory from the builder configuration, with RoomOpenHelper as the
    // callback that drives create, migrate and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so only the crash table is watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "crash");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete, the checkpoint and VACUUM all block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `crash`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log after the delete, before compacting.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this runs only when none is open on this
      // connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports that CrashDao needs no type converters.
    _typeConvertersMap.put(CrashDao.class, CrashDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations for any version.
    final List<Migration> _autoMigrations = Arrays.asList();
    return _autoMigrations;
  }

  @Override
  public CrashDao crashDao() {
    // Fast path without locking once the DAO exists.
    if (_crashDao != null) {
      return _crashDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here still create only one DAO.
        if(_crashDao == null) {
          _crashDao = new CrashDao_Impl(this);
        }
        return _crashDao;
      }
    }
  }
}
