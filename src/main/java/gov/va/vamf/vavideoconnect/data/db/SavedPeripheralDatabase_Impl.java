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
public final class SavedPeripheralDatabase_Impl extends SavedPeripheralDatabase {
  // Volatile so the unlocked first read in savedPeripheralDao() sees a DAO that another thread
  // has fully built.
  private volatile SavedPeripheralDao _savedPeripheralDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1. The first hash passed after this delegate must stay equal to the one
    // inserted into room_master_table, because Room compares the two when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // deviceName is the sole primary key, so a second row with the same name conflicts
        // instead of adding a duplicate. Both columns reject null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `saved_peripheral` (`deviceName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`deviceName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The id is fixed at 42, so INSERT OR REPLACE keeps exactly one identity row however often
        // tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '93ba7334639c3ef8a750929d70e367cb')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only saved_peripheral is dropped. room_master_table stays and is overwritten when
        // createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `saved_peripheral`");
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
        // The database and the invalidation tracker are set up before any callback runs, so
        // callbacks that query can use both.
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
        final HashMap<String, TableInfo.Column> _columnsSavedPeripheral = new HashMap<String, TableInfo.Column>(2);
        // The fourth argument is the primary-key position: deviceName is the only key column.
        _columnsSavedPeripheral.put("deviceName", new TableInfo.Column("deviceName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPeripheral.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSavedPeripheral = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSavedPeripheral = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSavedPeripheral = new TableInfo("saved_peripheral", _columnsSavedPeripheral, _foreignKeysSavedPeripheral, _indicesSavedPeripheral);
        final TableInfo _existingSavedPeripheral = TableInfo.read(_db, "saved_peripheral");
        if (! _infoSavedPeripheral.equals(_existingSavedPeripheral)) {
          return new RoomOpenHelper.ValidationResult(false, "saved_peripheral(gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral).\n"
                  + " Expected:\n" + _infoSavedPeripheral + "\n"
                  + " Found:\n" + _existingSavedPeripheral);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "93ba7334639c3ef8a750929d70e367cb", "4351a47c73c751799ac5fbf85c8bd991");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "saved_peripheral");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `saved_peripheral`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so the deletes are moved out of the write-ahead
      // log before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when the caller still holds
      // an outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SavedPeripheralDao.class, SavedPeripheralDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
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
  public SavedPeripheralDao savedPeripheralDao() {
    if (_savedPeripheralDao != null) {
      return _savedPeripheralDao;
    } else {
      synchronized(this) {
        if(_savedPeripheralDao == null) {
          _savedPeripheralDao = new SavedPeripheralDao_Impl(this);
        }
        return _savedPeripheralDao;
      }
    }
  }
}
