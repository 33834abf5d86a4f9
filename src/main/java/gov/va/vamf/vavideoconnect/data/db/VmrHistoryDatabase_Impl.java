/*
 * Builds and checks the SQLite store behind a single table, vmr_history, keyed by conference, with
 * text pin and name plus an integer last_joined. createOpenHelper gives RoomOpenHelper a delegate
 * that creates, drops, opens and validates that table. createInvalidationTracker watches the same
 * table so observers hear of writes. clearAllTables empties it, and vmrHistoryDao lazily builds
 * one data-access object that every caller shares. The schema version is 1, and no auto-migrations
 * or specs are declared.
 */
package gov.va.vamf.vavideoconnect.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VmrHistoryDatabase_Impl extends VmrHistoryDatabase {
  // volatile, so the unlocked first check in vmrHistoryDao sees a fully constructed instance that
  // another thread published.
  private volatile VmrHistoryDao _vmrHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's argument is schema version 1. The two trailing strings are identity hashes
    // that RoomOpenHelper compares with room_master_table to detect a schema mismatch on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // conference is the primary key, so a second row with the same conference conflicts
        // instead of duplicating. All four columns reject null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vmr_history` (`conference` TEXT NOT NULL, `pin` TEXT NOT NULL, `name` TEXT NOT NULL, `last_joined` INTEGER NOT NULL, PRIMARY KEY(`conference`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash under a fixed row id so later opens can compare it. INSERT OR
        // REPLACE keeps exactly one such row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dbbb677e84e8eb0efe876620f63ad1d9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the data table, then tells each registered callback that a destructive
        // migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `vmr_history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection before starting invalidation tracking on it, so queries and
        // the tracker share it. User callbacks run last, once both are ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // Expected shape of vmr_history: true marks NOT NULL, and the fourth argument is the
        // primary-key position, 1 for conference and 0 for the rest, matching the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsVmrHistory = new HashMap<String, TableInfo.Column>(4);
        _columnsVmrHistory.put("conference", new TableInfo.Column("conference", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVmrHistory.put("pin", new TableInfo.Column("pin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVmrHistory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVmrHistory.put("last_joined", new TableInfo.Column("last_joined", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVmrHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVmrHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVmrHistory = new TableInfo("vmr_history", _columnsVmrHistory, _foreignKeysVmrHistory, _indicesVmrHistory);
        // Reads the live table's columns, foreign keys and indices and compares them as a whole.
        // Any difference, such as a missing column or a changed type, fails validation, and the
        // message carries both descriptions.
        final TableInfo _existingVmrHistory = TableInfo.read(_db, "vmr_history");
        if (! _infoVmrHistory.equals(_existingVmrHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "vmr_history(gov.va.vamf.vavideoconnect.data.entities.VmrHistory).\n"
                  + " Expected:\n" + _infoVmrHistory + "\n"
                  + " Found:\n" + _existingVmrHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dbbb677e84e8eb0efe876620f63ad1d9", "11ec803d7f46828691737a2352fbe71a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Tracks only vmr_history, with no shadow tables and no views, so observers are invalidated
    // only when that table changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "vmr_history");
  }

  @Override
  public void clearAllTables() {
    // Rejects main-thread calls because the delete, the checkpoint and VACUUM all block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `vmr_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it happens even if the delete throws. A FULL checkpoint writes the WAL
      // back into the main file, then VACUUM reclaims freed pages; VACUUM is skipped while an
      // outer transaction is still open, since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converter classes its implementation reports, so the base class
    // can check that they were supplied.
    _typeConvertersMap.put(VmrHistoryDao.class, VmrHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations exist, so this method and getAutoMigrations both
    // return empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public VmrHistoryDao vmrHistoryDao() {
    // Double-checked locking: the fast path returns an existing instance without locking.
    // Otherwise the lock on this database ensures only one VmrHistoryDao_Impl is built, even when
    // several threads race on the first call.
    if (_vmrHistoryDao != null) {
      return _vmrHistoryDao;
    } else {
      synchronized(this) {
        if(_vmrHistoryDao == null) {
          _vmrHistoryDao = new VmrHistoryDao_Impl(this);
        }
        return _vmrHistoryDao;
      }
    }
  }
}
