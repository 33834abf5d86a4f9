/*
 * Implements SavedPeripheralDao with Room against the saved_peripheral table of device names and
 * ids. Inserts and deletes each run in their own transaction on the caller's thread. The list
 * query returns LiveData that reruns through Room's invalidation tracker, so a write through
 * insertPeripheral or deletePeripheral refreshes its observers.
 */
package gov.va.vamf.vavideoconnect.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SavedPeripheralDao_Impl implements SavedPeripheralDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SavedPeripheral> __insertionAdapterOfSavedPeripheral;

  // Shared so the compiled DELETE is reused. acquire hands out the cached statement when it is
  // free and a fresh one otherwise, and every acquire must be followed by a release.
  private final SharedSQLiteStatement __preparedStmtOfDeletePeripheral;

  public SavedPeripheralDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // IGNORE: saving a device name already in the table keeps the first row and returns -1.
    this.__insertionAdapterOfSavedPeripheral = new EntityInsertionAdapter<SavedPeripheral>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `saved_peripheral` (`deviceName`,`deviceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SavedPeripheral entity) {
        // Indices are 1-based and follow the column order of the INSERT: deviceName, then
        // deviceId.
        statement.bindString(1, entity.getDeviceName());
        statement.bindString(2, entity.getDeviceId());
      }
    };
    this.__preparedStmtOfDeletePeripheral = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM saved_peripheral WHERE deviceName = ?";
      }
    };
  }

  @Override
  public long insertPeripheral(final SavedPeripheral savedPeripheralEntity) {
    // Throws when called from inside a suspending Room transaction, whose connection belongs to
    // another coroutine context.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An exception skips setTransactionSuccessful, so endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfSavedPeripheral.insertAndReturnId(savedPeripheralEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePeripheral(final String savedPeripheralDeviceName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePeripheral.acquire();
    _stmt.bindString(1, savedPeripheralDeviceName);
    try {
      __db.beginTransaction();
      try {
        // A name with no matching row deletes nothing and raises no error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the statement goes back to the cache even when the
      // transaction throws.
      __preparedStmtOfDeletePeripheral.release(_stmt);
    }
  }

  @Override
  public LiveData<List<SavedPeripheral>> getSavedPeripherals() {
    final String _sql = "SELECT * FROM saved_peripheral";
    // Acquired once and reused by every rerun of the query. finalize releases it when the callable
    // is garbage-collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData runs the query again whenever saved_peripheral changes.
    return __db.getInvalidationTracker().createLiveData(new String[] {"saved_peripheral"}, false, new Callable<List<SavedPeripheral>>() {
      @Override
      @Nullable
      public List<SavedPeripheral> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so their order in the table does not matter. A missing
          // column throws IllegalArgumentException.
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final List<SavedPeripheral> _result = new ArrayList<SavedPeripheral>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new SavedPeripheral(_cursor.getString(_cursorIndexOfDeviceName),
                _cursor.getString(_cursorIndexOfDeviceId)));
          }
          // An empty table gives an empty list, not null.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed for these two string columns.
    return Collections.emptyList();
  }
}
