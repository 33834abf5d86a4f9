/*
 * Implements VmrHistoryDao with Room for the vmr_history table: one row per conference, holding
 * its pin, its name and its last join time as a number. Writes run in a transaction on the
 * caller's thread. The three deletes share one helper that wraps the execution and returns the
 * shared statement to its cache. The history list and deleteOldRows both order by last_joined
 * descending with a limit of 30, so trimming keeps the most recent rows the list is built from,
 * and the LiveData refreshes after any of these writes.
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

import gov.va.vamf.vavideoconnect.data.entities.VmrHistory;
import gov.va.vamf.vavideoconnect.utils.DateConverters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VmrHistoryDao_Impl implements VmrHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VmrHistory> __insertionAdapterOfVmrHistory;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRow;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldRows;

  public VmrHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // REPLACE: a row for a conference already in the table is replaced, so its pin, name and
    // join date are the latest ones.
    this.__insertionAdapterOfVmrHistory = new EntityInsertionAdapter<VmrHistory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `vmr_history` (`conference`,`pin`,`name`,`last_joined`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VmrHistory entity) {
        // Parameters are 1-based, in INSERT column order: conference, pin, name, last_joined.
        statement.bindString(1, entity.getConference());
        statement.bindString(2, entity.getPin());
        statement.bindString(3, entity.getName());
        // The Calendar is stored as epoch milliseconds through DateConverters.
        statement.bindLong(4, DateConverters.calendarToDatestamp(entity.getLastJoinedDate()));
      }
    };
    this.__preparedStmtOfDeleteRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM vmr_history WHERE conference = ?";
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM vmr_history";
      }
    };
    this.__preparedStmtOfDeleteOldRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Deletes every row outside the 30 latest by last_joined. With 32 rows the 2 oldest go,
        // and with 30 or fewer nothing does.
        return "DELETE FROM vmr_history WHERE conference NOT IN (SELECT conference from vmr_history ORDER BY last_joined DESC LIMIT 30)";
      }
    };
  }

  @Override
  public long insertVmrHistory(final VmrHistory vmrHistoryEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An exception skips setTransactionSuccessful, so endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfVmrHistory.insertAndReturnId(vmrHistoryEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRow(final String conference) {
    // Like every write here, this fails fast when called inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRow.acquire();
    // A conference with no matching row deletes nothing.
    _stmt.bindString(1, conference);
    executeUpdateDelete(_stmt, __preparedStmtOfDeleteRow);
  }

  @Override
  public void deleteAllRows() {
    __db.assertNotSuspendingTransaction();
    // There is no argument to bind, so the acquired statement goes straight to the helper.
    executeUpdateDelete(__preparedStmtOfDeleteAllRows.acquire(), __preparedStmtOfDeleteAllRows);
  }

  @Override
  public void deleteOldRows() {
    __db.assertNotSuspendingTransaction();
    executeUpdateDelete(__preparedStmtOfDeleteOldRows.acquire(), __preparedStmtOfDeleteOldRows);
  }

  // Runs the already bound statement in its own transaction, which is rolled back if it throws.
  // The statement is released in the outer finally so the shared statement returns even on
  // failure. Each public delete must pass the statement it acquired from the same shared
  // statement.
  private void executeUpdateDelete(final SupportSQLiteStatement _stmt,
      final SharedSQLiteStatement _shared) {
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      _shared.release(_stmt);
    }
  }

  @Override
  public LiveData<List<VmrHistory>> getVmrHistoryByLastJoinedDate() {
    final String _sql = "SELECT * FROM vmr_history ORDER BY last_joined DESC LIMIT 30";
    // Acquired once for the LiveData and reused on every rerun until finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData runs the query again whenever vmr_history changes.
    return __db.getInvalidationTracker().createLiveData(new String[] {"vmr_history"}, false, new Callable<List<VmrHistory>>() {
      @Override
      @Nullable
      public List<VmrHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConference = CursorUtil.getColumnIndexOrThrow(_cursor, "conference");
          final int _cursorIndexOfPin = CursorUtil.getColumnIndexOrThrow(_cursor, "pin");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLastJoinedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_joined");
          final List<VmrHistory> _result = new ArrayList<VmrHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // datestampToCalendar turns the stored milliseconds back into the Calendar that
            // insertVmrHistory saved.
            final Calendar _tmpLastJoinedDate = DateConverters.datestampToCalendar(_cursor.getLong(_cursorIndexOfLastJoinedDate));
            _result.add(new VmrHistory(_cursor.getString(_cursorIndexOfConference),
                _cursor.getString(_cursorIndexOfPin), _cursor.getString(_cursorIndexOfName),
                _tmpLastJoinedDate));
          }
          // Rows come in last_joined order, newest first, and an empty table gives an empty list.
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
    // No converters are registered, because DateConverters is called directly.
    return Collections.emptyList();
  }
}
