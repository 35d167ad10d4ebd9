/*
 * Stores and reads cached media-server catalogue rows in the media_server_items table through
 * Room's coroutine bridge. The constructor builds one insertion adapter and two reusable delete
 * statements, all tied to the same RoomDatabase. insertAll, deleteKind and deleteConnection run as
 * write work, each inside its own explicit transaction. list and search build a fresh
 * parameterised query per call and map every cursor row back into a MediaServerItemEntity with
 * identical column-by-column code. Each suspending method hands its Callable to
 * CoroutinesRoom.execute together with the caller's Continuation and returns what that call
 * returns.
 */
package com.ralrelor.tv.core.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class MediaServerDao_Impl implements MediaServerDao {
  /**
   * Database shared by the adapter, both delete statements and every query below; all work in this
   * class goes through it.
   */
  private final RoomDatabase __db;

  /**
   * Turns one entity into the 14 bound parameters of the INSERT OR REPLACE statement. A row that
   * conflicts on any uniqueness constraint of the table replaces the stored row instead of failing
   * the batch.
   */
  private final EntityInsertionAdapter<MediaServerItemEntity> __insertionAdapterOfMediaServerItemEntity;

  /**
   * Shared statements keep one compiled SQL statement for reuse across calls, so each acquire
   * below must be paired with a release, even when the delete throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteKind;

  private final SharedSQLiteStatement __preparedStmtOfDeleteConnection;

  public MediaServerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaServerItemEntity = new EntityInsertionAdapter<MediaServerItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the parameter numbers used in bind: canonical_id is 1 and
        // rating is 14, so adding or reordering a column means changing both places together.
        return "INSERT OR REPLACE INTO `media_server_items` (`canonical_id`,`connection_id`,`library_id`,`provider`,`kind`,`remote_id`,`parent_remote_id`,`name`,`overview`,`year`,`poster_url`,`container`,`sort_index`,`rating`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MediaServerItemEntity entity) {
        // Parameters 1 through 9 are bound with bindString and no null check, unlike year,
        // poster_url, container and rating below, which are the only columns written as SQL NULL.
        statement.bindString(1, entity.getCanonical_id());
        statement.bindString(2, entity.getConnection_id());
        statement.bindString(3, entity.getLibrary_id());
        statement.bindString(4, entity.getProvider());
        statement.bindString(5, entity.getKind());
        statement.bindString(6, entity.getRemote_id());
        statement.bindString(7, entity.getParent_remote_id());
        statement.bindString(8, entity.getName());
        statement.bindString(9, entity.getOverview());
        // Nullable columns bind SQL NULL when the entity value is null and the typed value
        // otherwise; year is an Integer widened to long for bindLong.
        if (entity.getYear() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getYear());
        }
        if (entity.getPoster_url() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPoster_url());
        }
        if (entity.getContainer() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getContainer());
        }
        // sort_index is a primitive int, so it is always bound and never NULL.
        statement.bindLong(13, entity.getSort_index());
        if (entity.getRating() == null) {
          statement.bindNull(14);
        } else {
          statement.bindDouble(14, entity.getRating());
        }
      }
    };
    // Deletes one kind within one library of one connection; rows of other kinds, libraries or
    // connections are untouched.
    this.__preparedStmtOfDeleteKind = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM media_server_items WHERE connection_id = ? AND library_id = ? AND kind = ?";
        return _query;
      }
    };
    // Deletes every row for a connection, whatever its library or kind.
    this.__preparedStmtOfDeleteConnection = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM media_server_items WHERE connection_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<MediaServerItemEntity> items,
      final Continuation<? super Unit> $completion) {
    // The true argument asks Room to run the block as transactional work, and the block also opens
    // its own transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All items are inserted in one transaction: if any row throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back the whole list, so a partial batch is never
        // kept. An empty list commits a transaction that changes nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfMediaServerItemEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteKind(final String connectionId, final String libraryId, final String kind,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Parameters are bound in the order of the three placeholders: connection, library, kind.
        // The outer finally releases the shared statement after the transaction ends, whether the
        // delete succeeded or threw.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteKind.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, connectionId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, libraryId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, kind);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded; deleting zero rows is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteKind.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteConnection(final String connectionId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transact and release order as deleteKind, with a single parameter.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConnection.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, connectionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteConnection.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns rows for one connection, library and kind, optionally filtered by a name substring, in
   * display order.
   */
  @Override
  public Object list(final String connectionId, final String libraryId, final String kind,
      final String query, final int limit,
      final Continuation<? super List<MediaServerItemEntity>> $completion) {
    // The clause "? = ''" makes the filter optional: an empty query is true there, so every row of
    // that kind is returned; otherwise name must contain the query, case-insensitively. For
    // example, query "star" matches "Star Trek" and "Lone Star" but not "Mars". Rows sort by
    // sort_index, then name, and at most limit rows come back; in SQLite a negative LIMIT means no
    // limit.
    final String _sql = "\n        SELECT * FROM media_server_items\n        WHERE connection_id = ? AND library_id = ? AND kind = ?\n          AND (? = '' OR name LIKE '%' || ? || '%' COLLATE NOCASE)\n        ORDER BY sort_index, name\n        LIMIT ?\n        ";
    // Six placeholders are needed because query is bound twice, to parameters 4 and 5, once for
    // the empty test and once for the LIKE pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindString(_argIndex, connectionId);
    _argIndex = 2;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 3;
    _statement.bindString(_argIndex, kind);
    _argIndex = 4;
    _statement.bindString(_argIndex, query);
    _argIndex = 5;
    _statement.bindString(_argIndex, query);
    _argIndex = 6;
    _statement.bindLong(_argIndex, limit);
    // The cancellation signal lets cancelling the calling coroutine interrupt a running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument marks this as read-only work outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MediaServerItemEntity>>() {
      @Override
      @NonNull
      public List<MediaServerItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop; getColumnIndexOrThrow
          // throws if a column is absent, so renaming a column in the table without updating these
          // names fails every read.
          final int _cursorIndexOfCanonicalId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonical_id");
          final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
          final int _cursorIndexOfParentRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_remote_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfContainer = CursorUtil.getColumnIndexOrThrow(_cursor, "container");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_index");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          // The list is presized to the cursor's row count, so a query matching nothing returns an
          // empty list rather than null.
          final List<MediaServerItemEntity> _result = new ArrayList<MediaServerItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MediaServerItemEntity _item;
            final String _tmpCanonical_id;
            _tmpCanonical_id = _cursor.getString(_cursorIndexOfCanonicalId);
            final String _tmpConnection_id;
            _tmpConnection_id = _cursor.getString(_cursorIndexOfConnectionId);
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpProvider;
            _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpRemote_id;
            _tmpRemote_id = _cursor.getString(_cursorIndexOfRemoteId);
            final String _tmpParent_remote_id;
            _tmpParent_remote_id = _cursor.getString(_cursorIndexOfParentRemoteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final Integer _tmpYear;
            // Nullable columns are tested with isNull first, because getInt, getString and
            // getDouble cannot report a SQL NULL as a Java null; a missing year stays null instead
            // of becoming 0.
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getInt(_cursorIndexOfYear);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpContainer;
            if (_cursor.isNull(_cursorIndexOfContainer)) {
              _tmpContainer = null;
            } else {
              _tmpContainer = _cursor.getString(_cursorIndexOfContainer);
            }
            final int _tmpSort_index;
            // sort_index is read without a null check, matching the insert side, which always
            // binds it.
            _tmpSort_index = _cursor.getInt(_cursorIndexOfSortIndex);
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            // Arguments follow the entity constructor's parameter order, which matches the table's
            // column order in the insert statement.
            _item = new MediaServerItemEntity(_tmpCanonical_id,_tmpConnection_id,_tmpLibrary_id,_tmpProvider,_tmpKind,_tmpRemote_id,_tmpParent_remote_id,_tmpName,_tmpOverview,_tmpYear,_tmpPoster_url,_tmpContainer,_tmpSort_index,_tmpRating);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The finally closes the cursor and releases the query object back to Room on success or
          // on any exception thrown while mapping rows.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Searches by name across every connection and library for one kind.
   */
  @Override
  public Object search(final String kind, final String query, final int limit,
      final Continuation<? super List<MediaServerItemEntity>> $completion) {
    // No empty-query shortcut is needed here: an empty query gives the pattern '%%', which matches
    // every non-null name, so all rows of that kind are returned up to limit. Results sort by name
    // only, unlike list, which sorts by sort_index first.
    final String _sql = "\n        SELECT * FROM media_server_items\n        WHERE kind = ? AND name LIKE '%' || ? || '%' COLLATE NOCASE\n        ORDER BY name\n        LIMIT ?\n        ";
    // Three placeholders: kind, the name pattern and the limit, bound in that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, kind);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MediaServerItemEntity>>() {
      @Override
      @NonNull
      public List<MediaServerItemEntity> call() throws Exception {
        // Row mapping below is identical to list, so a change to the entity or table must be made
        // in both methods.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCanonicalId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonical_id");
          final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
          final int _cursorIndexOfParentRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_remote_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfContainer = CursorUtil.getColumnIndexOrThrow(_cursor, "container");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_index");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final List<MediaServerItemEntity> _result = new ArrayList<MediaServerItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MediaServerItemEntity _item;
            final String _tmpCanonical_id;
            _tmpCanonical_id = _cursor.getString(_cursorIndexOfCanonicalId);
            final String _tmpConnection_id;
            _tmpConnection_id = _cursor.getString(_cursorIndexOfConnectionId);
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpProvider;
            _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpRemote_id;
            _tmpRemote_id = _cursor.getString(_cursorIndexOfRemoteId);
            final String _tmpParent_remote_id;
            _tmpParent_remote_id = _cursor.getString(_cursorIndexOfParentRemoteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final Integer _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getInt(_cursorIndexOfYear);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpContainer;
            if (_cursor.isNull(_cursorIndexOfContainer)) {
              _tmpContainer = null;
            } else {
              _tmpContainer = _cursor.getString(_cursorIndexOfContainer);
            }
            final int _tmpSort_index;
            _tmpSort_index = _cursor.getInt(_cursorIndexOfSortIndex);
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _item = new MediaServerItemEntity(_tmpCanonical_id,_tmpConnection_id,_tmpLibrary_id,_tmpProvider,_tmpKind,_tmpRemote_id,_tmpParent_remote_id,_tmpName,_tmpOverview,_tmpYear,_tmpPoster_url,_tmpContainer,_tmpSort_index,_tmpRating);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * This DAO uses no type converters, so Room receives an empty list.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
