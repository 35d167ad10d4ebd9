/*
 * Stores one string value per key in the settings_kv table and reads it back. put and delete each
 * run a single statement inside a transaction through CoroutinesRoom.execute, so callers suspend
 * instead of blocking. get reads the value once, and observe returns a Flow that runs the same
 * query again whenever settings_kv changes. Both reads return null for an absent key and for a
 * stored NULL value.
 */
package com.ralrelor.tv.core.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO over the settings_kv table: one string value per key k.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsKvDao_Impl implements SettingsKvDao {
  // Every statement, transaction and query in this class runs against this database.
  private final RoomDatabase __db;

  // Binds k to the first placeholder and v to the second. OR REPLACE swaps out a row that breaks a
  // uniqueness constraint instead of failing the insert.
  private final EntityInsertionAdapter<SettingsKvEntity> __insertionAdapterOfSettingsKvEntity;

  // A single compiled DELETE shared across calls; each use must acquire it and then release it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SettingsKvDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettingsKvEntity = new EntityInsertionAdapter<SettingsKvEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `settings_kv` (`k`,`v`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SettingsKvEntity entity) {
        statement.bindString(1, entity.getK());
        statement.bindString(2, entity.getV());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM settings_kv WHERE k = ?";
        return _query;
      }
    };
  }

  @Override
  public Object put(final SettingsKvEntity row, final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the callable in a transaction context; the explicit begin and
    // end below wrap the insert itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSettingsKvEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String key, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquiring the statement before binding matters because the same statement object is
        // reused on later calls.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
        try {
          __db.beginTransaction();
          try {
            // Deleting a key that is not stored affects zero rows and still commits normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the shared statement goes back even when the
          // transaction throws.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String key, final Continuation<? super String> $completion) {
    final String _sql = "SELECT v FROM settings_kv WHERE k = ? LIMIT 1";
    // A pooled query with one bind slot; it is released at the end of the callable, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // Lets coroutine cancellation abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // Three cases give the result: no row gives null, a row whose v is NULL gives null,
          // otherwise v is returned. Callers cannot tell a missing key from a stored NULL.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<String> observe(final String key) {
    final String _sql = "SELECT v FROM settings_kv WHERE k = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // Room invalidates the query when settings_kv changes, and the callable runs again to emit the
    // current value.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"settings_kv"}, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when the callable is finalized, because the Flow reuses it for
      // every emission.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The table has no custom column types, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
