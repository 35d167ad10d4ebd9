/*
 * Stores and reads live TV categories and streams in a Room/SQLite database, with every row scoped
 * by a library id. The constructor builds two insert adapters and two reusable delete statements
 * once, and they are kept for the object's lifetime. Each write runs inside its own transaction on
 * Room's coroutine executor. replaceLiveLibrary instead wraps the interface's default body in one
 * transaction, so its steps commit or roll back together. Reads take a pooled query, bind
 * arguments, run it with a cancellation signal and map each cursor row into an entity, then close
 * the cursor and return the query in a finally block.
 */
package com.ralrelor.tv.core.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements LiveDao on top of a RoomDatabase handed in by the caller. The database owns
 * connections and transactions; this object only holds the statements and adapters bound to it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LiveDao_Impl implements LiveDao {
  // The one database used by every query, transaction, adapter and shared statement below; all of
  // them are tied to this same instance at construction.
  private final RoomDatabase __db;

  // Writes category rows. It is created once and reused by every insertCategories call, so the
  // INSERT is not rebuilt per call.
  private final EntityInsertionAdapter<LiveCategoryEntity> __insertionAdapterOfLiveCategoryEntity;

  private final EntityInsertionAdapter<LiveStreamEntity> __insertionAdapterOfLiveStreamEntity;

  // Shared compiled DELETE for streams; acquire and release must be paired around each use so the
  // statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStreams;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCategories;

  public LiveDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Category insert adapter: createQuery supplies the SQL and bind fills its placeholders for
    // each entity in the list passed to insert.
    this.__insertionAdapterOfLiveCategoryEntity = new EntityInsertionAdapter<LiveCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that collides with an existing row on a primary or unique key
        // overwrite that row instead of failing the whole insert, so re-importing the same rows
        // does not throw.
        return "INSERT OR REPLACE INTO `live_categories` (`library_id`,`category_id`,`category_name`,`sort_order`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LiveCategoryEntity entity) {
        // Placeholders are 1-based and follow the column list in createQuery: library_id,
        // category_id, category_name, sort_order. Reordering one side without the other writes
        // values into the wrong columns without any error.
        statement.bindString(1, entity.getLibrary_id());
        statement.bindLong(2, entity.getCategory_id());
        statement.bindString(3, entity.getCategory_name());
        statement.bindLong(4, entity.getSort_order());
      }
    };
    // Stream insert adapter, with the same replace-on-conflict behaviour and thirteen placeholders
    // in the order of the column list.
    this.__insertionAdapterOfLiveStreamEntity = new EntityInsertionAdapter<LiveStreamEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `live_streams` (`library_id`,`playlist_id`,`stream_id`,`name`,`stream_icon`,`category_id`,`epg_channel_id`,`container_extension`,`direct_source`,`tv_archive`,`tv_archive_duration`,`raw_json`,`sort_order`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LiveStreamEntity entity) {
        // library_id, stream_id, name, tv_archive, raw_json and sort_order are bound directly, so
        // the entity must carry a value for each. Every other field is checked first and stored as
        // SQL NULL when absent, because bindLong takes a primitive and bindString needs a value.
        statement.bindString(1, entity.getLibrary_id());
        if (entity.getPlaylist_id() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPlaylist_id());
        }
        statement.bindLong(3, entity.getStream_id());
        statement.bindString(4, entity.getName());
        if (entity.getStream_icon() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStream_icon());
        }
        // category_id is nullable on the stream even though categories always carry one, so a
        // stream can exist with no category; the read paths below turn that NULL back into a null
        // Long.
        if (entity.getCategory_id() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCategory_id());
        }
        if (entity.getEpg_channel_id() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEpg_channel_id());
        }
        if (entity.getContainer_extension() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContainer_extension());
        }
        if (entity.getDirect_source() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDirect_source());
        }
        // tv_archive is bound as a long here but read back with getInt, so values outside the int
        // range would not round-trip.
        statement.bindLong(10, entity.getTv_archive());
        if (entity.getTv_archive_duration() == null) {
          statement.bindNull(11);
        } else {
          // The boxed duration is unboxed only on this branch, after the null check has ruled out
          // null.
          statement.bindLong(11, entity.getTv_archive_duration());
        }
        statement.bindString(12, entity.getRaw_json());
        statement.bindLong(13, entity.getSort_order());
      }
    };
    // Reusable DELETE that removes one library's streams. The library id is its only argument and
    // is rebound on every use.
    this.__preparedStmtOfDeleteStreams = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM live_streams WHERE library_id = ?";
        return _query;
      }
    };
    // Same pattern for one library's categories.
    this.__preparedStmtOfDeleteCategories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM live_categories WHERE library_id = ?";
        return _query;
      }
    };
  }

  // Inserts the whole list in a single transaction. The true flag tells CoroutinesRoom the work is
  // transactional, so it runs on Room's transaction executor.
  @Override
  public Object insertCategories(final List<LiveCategoryEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only if setTransactionSuccessful ran first.
        // For example, if the third of three rows throws, the success mark is skipped and none of
        // the three rows stay.
        __db.beginTransaction();
        try {
          __insertionAdapterOfLiveCategoryEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stream counterpart of insertCategories with the same all-or-nothing rule. An empty list opens
  // and commits a transaction that writes nothing.
  @Override
  public Object insertStreams(final List<LiveStreamEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLiveStreamEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs LiveDao's default replaceLiveLibrary body inside withTransaction. The DAO calls that body
  // makes share one transaction and are rolled back together if it throws. Passing
  // LiveDao_Impl.this lets the default body reach this class's insert and delete methods.
  @Override
  public Object replaceLiveLibrary(final String libraryId,
      final List<LiveCategoryEntity> categories, final List<LiveStreamEntity> streams,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> {
      return LiveDao.DefaultImpls.replaceLiveLibrary(LiveDao_Impl.this, libraryId, categories, streams, __cont);
    }, $completion);
  }

  // Removes every stream row whose library_id equals libraryId; rows of other libraries are not
  // touched.
  @Override
  public Object deleteStreams(final String libraryId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The argument is bound before the transaction starts. The outer finally releases the
        // statement even when the delete or the commit throws, so a later call can acquire it
        // again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStreams.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, libraryId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count returned here is discarded, so deleting from a library that
            // has no rows still completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteStreams.release(_stmt);
        }
      }
    }, $completion);
  }

  // Category counterpart of deleteStreams. Its SQL touches only live_categories, so it removes no
  // stream rows itself.
  @Override
  public Object deleteCategories(final String libraryId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquire and release must stay paired, as in deleteStreams; the release sits in the
        // outermost finally so it runs on every path.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCategories.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, libraryId);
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
          __preparedStmtOfDeleteCategories.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns one library's categories ordered by sort_order, with category_name breaking ties. For
  // example, rows (2, "News"), (1, "Sports"), (1, "Movies") come back as Movies, Sports, News. The
  // list is empty when the library has none.
  @Override
  public Object listCategories(final String libraryId,
      final Continuation<? super List<LiveCategoryEntity>> $completion) {
    final String _sql = "SELECT * FROM live_categories WHERE library_id = ? ORDER BY sort_order, category_name";
    // The query object comes from Room's pool with room for one argument. It is bound here, before
    // the work is scheduled, and returned to the pool in the finally block after the cursor
    // closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    // The signal lets Room abort the running SQLite query when the calling coroutine is cancelled.
    // The false flag means the read runs without opening a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveCategoryEntity>>() {
      @Override
      @NonNull
      public List<LiveCategoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once, before the loop. getColumnIndexOrThrow fails at
          // once if the result lacks a column, rather than reading a wrong index on every row.
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          // Sizing the list from getCount avoids regrowth while rows are appended in cursor order.
          final List<LiveCategoryEntity> _result = new ArrayList<LiveCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveCategoryEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpCategory_id;
            _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            final String _tmpCategory_name;
            _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            // Arguments are passed in the constructor's order: library id, category id, name, sort
            // order.
            _item = new LiveCategoryEntity(_tmpLibrary_id,_tmpCategory_id,_tmpCategory_name,_tmpSort_order);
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

  @Override
  public Object listStreams(final String libraryId, final long categoryId,
      final Continuation<? super List<LiveStreamEntity>> $completion) {
    // A negative categoryId means all categories. The same value fills the second and third
    // placeholders: for -1 the test "? < 0" is true for every row, while for 7 it is false and
    // only rows with category_id = 7 pass. Rows with a NULL category_id appear only in the
    // negative case, since NULL = 7 is not true.
    final String _sql = "\n"
            + "        SELECT * FROM live_streams \n"
            + "        WHERE library_id = ? \n"
            + "        AND (? < 0 OR category_id = ?)\n"
            + "        ORDER BY sort_order, name\n"
            + "        ";
    // Three arguments because categoryId appears twice in the SQL. It is bound once at index 2 for
    // the sign test and once at index 3 for the equality test.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, categoryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveStreamEntity>>() {
      @Override
      @NonNull
      public List<LiveStreamEntity> call() throws Exception {
        // Rows come back ordered by sort_order, then by name for equal sort orders.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive_duration");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final List<LiveStreamEntity> _result = new ArrayList<LiveStreamEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveStreamEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpPlaylist_id;
            // Each nullable column is tested with isNull before it is read, so a SQL NULL becomes
            // Java null instead of whatever default the cursor getter would return.
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final long _tmpStream_id;
            _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStream_icon;
            if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
              _tmpStream_icon = null;
            } else {
              _tmpStream_icon = _cursor.getString(_cursorIndexOfStreamIcon);
            }
            // category_id and tv_archive_duration are read into boxed Long so NULL survives.
            // tv_archive and sort_order are read as int with no null test.
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final String _tmpContainer_extension;
            if (_cursor.isNull(_cursorIndexOfContainerExtension)) {
              _tmpContainer_extension = null;
            } else {
              _tmpContainer_extension = _cursor.getString(_cursorIndexOfContainerExtension);
            }
            final String _tmpDirect_source;
            if (_cursor.isNull(_cursorIndexOfDirectSource)) {
              _tmpDirect_source = null;
            } else {
              _tmpDirect_source = _cursor.getString(_cursorIndexOfDirectSource);
            }
            final int _tmpTv_archive;
            _tmpTv_archive = _cursor.getInt(_cursorIndexOfTvArchive);
            final Long _tmpTv_archive_duration;
            if (_cursor.isNull(_cursorIndexOfTvArchiveDuration)) {
              _tmpTv_archive_duration = null;
            } else {
              _tmpTv_archive_duration = _cursor.getLong(_cursorIndexOfTvArchiveDuration);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            // Argument order must match LiveStreamEntity's constructor, which mirrors the column
            // order used by the insert adapter.
            _item = new LiveStreamEntity(_tmpLibrary_id,_tmpPlaylist_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpEpg_channel_id,_tmpContainer_extension,_tmpDirect_source,_tmpTv_archive,_tmpTv_archive_duration,_tmpRaw_json,_tmpSort_order);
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

  // Projects only two columns for every stream in the library, with no ORDER BY, so row order is
  // whatever SQLite returns.
  @Override
  public Object listStreamEpgIds(final String libraryId,
      final Continuation<? super List<StreamEpgIdRow>> $completion) {
    final String _sql = "SELECT category_id, epg_channel_id FROM live_streams WHERE library_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StreamEpgIdRow>>() {
      @Override
      @NonNull
      public List<StreamEpgIdRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Cursor positions 0 and 1 are fixed by the SELECT list (category_id, then
          // epg_channel_id), so no lookup by column name is needed. Adding or reordering selected
          // columns means changing these indexes.
          final List<StreamEpgIdRow> _result = new ArrayList<StreamEpgIdRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StreamEpgIdRow _item;
            final Long _tmpCategory_id;
            // Either field may be null on a row, and such rows are still returned rather than
            // skipped.
            if (_cursor.isNull(0)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(0);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(1)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(1);
            }
            _item = new StreamEpgIdRow(_tmpCategory_id,_tmpEpg_channel_id);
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

  // Looks up one stream by library and stream id. LIMIT 1 together with moveToFirst means at most
  // the first matching row is mapped.
  @Override
  public Object getStream(final String libraryId, final long streamId,
      final Continuation<? super LiveStreamEntity> $completion) {
    final String _sql = "SELECT * FROM live_streams WHERE library_id = ? AND stream_id = ? LIMIT 1";
    // Two arguments: the library id at index 1 and the numeric stream id at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, streamId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LiveStreamEntity>() {
      @Override
      @Nullable
      public LiveStreamEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive_duration");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final LiveStreamEntity _result;
          // moveToFirst is false on an empty cursor, so an unknown id yields null instead of an
          // exception, which is why call is marked Nullable.
          if (_cursor.moveToFirst()) {
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final long _tmpStream_id;
            _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStream_icon;
            if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
              _tmpStream_icon = null;
            } else {
              _tmpStream_icon = _cursor.getString(_cursorIndexOfStreamIcon);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final String _tmpContainer_extension;
            if (_cursor.isNull(_cursorIndexOfContainerExtension)) {
              _tmpContainer_extension = null;
            } else {
              _tmpContainer_extension = _cursor.getString(_cursorIndexOfContainerExtension);
            }
            final String _tmpDirect_source;
            if (_cursor.isNull(_cursorIndexOfDirectSource)) {
              _tmpDirect_source = null;
            } else {
              _tmpDirect_source = _cursor.getString(_cursorIndexOfDirectSource);
            }
            final int _tmpTv_archive;
            _tmpTv_archive = _cursor.getInt(_cursorIndexOfTvArchive);
            final Long _tmpTv_archive_duration;
            if (_cursor.isNull(_cursorIndexOfTvArchiveDuration)) {
              _tmpTv_archive_duration = null;
            } else {
              _tmpTv_archive_duration = _cursor.getLong(_cursorIndexOfTvArchiveDuration);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _result = new LiveStreamEntity(_tmpLibrary_id,_tmpPlaylist_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpEpg_channel_id,_tmpContainer_extension,_tmpDirect_source,_tmpTv_archive,_tmpTv_archive_duration,_tmpRaw_json,_tmpSort_order);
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

  // Matches on epg_channel_id across every library, because library_id is not in the WHERE clause.
  // With no ORDER BY, row order is whatever SQLite returns, and several streams may share one
  // channel id.
  @Override
  public Object getStreamsByEpgChannelId(final String epgChannelId,
      final Continuation<? super List<LiveStreamEntity>> $completion) {
    final String _sql = "SELECT * FROM live_streams WHERE epg_channel_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, epgChannelId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveStreamEntity>>() {
      @Override
      @NonNull
      public List<LiveStreamEntity> call() throws Exception {
        // A stream whose epg_channel_id is NULL never matches, since equality with NULL is not
        // true in SQL.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive_duration");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          // Row mapping is the same as in listStreams, so a change to the stream columns must be
          // repeated in each of these mapping blocks.
          final List<LiveStreamEntity> _result = new ArrayList<LiveStreamEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveStreamEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final long _tmpStream_id;
            _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStream_icon;
            if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
              _tmpStream_icon = null;
            } else {
              _tmpStream_icon = _cursor.getString(_cursorIndexOfStreamIcon);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final String _tmpContainer_extension;
            if (_cursor.isNull(_cursorIndexOfContainerExtension)) {
              _tmpContainer_extension = null;
            } else {
              _tmpContainer_extension = _cursor.getString(_cursorIndexOfContainerExtension);
            }
            final String _tmpDirect_source;
            if (_cursor.isNull(_cursorIndexOfDirectSource)) {
              _tmpDirect_source = null;
            } else {
              _tmpDirect_source = _cursor.getString(_cursorIndexOfDirectSource);
            }
            final int _tmpTv_archive;
            _tmpTv_archive = _cursor.getInt(_cursorIndexOfTvArchive);
            final Long _tmpTv_archive_duration;
            if (_cursor.isNull(_cursorIndexOfTvArchiveDuration)) {
              _tmpTv_archive_duration = null;
            } else {
              _tmpTv_archive_duration = _cursor.getLong(_cursorIndexOfTvArchiveDuration);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new LiveStreamEntity(_tmpLibrary_id,_tmpPlaylist_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpEpg_channel_id,_tmpContainer_extension,_tmpDirect_source,_tmpTv_archive,_tmpTv_archive_duration,_tmpRaw_json,_tmpSort_order);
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

  // The IN list is built per call because its length depends on streamIds. For ids [10, 20, 30]
  // the SQL ends "stream_id IN (?,?,?)", argCount is 4, and libraryId goes to index 1 while the
  // ids go to indexes 2, 3 and 4.
  @Override
  public Object getStreamsIn(final String libraryId, final List<Long> streamIds,
      final Continuation<? super List<LiveStreamEntity>> $completion) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT * FROM live_streams WHERE library_id = ");
    _sb.append("?");
    _sb.append(" AND stream_id IN (");
    // An empty streamIds gives "IN ()" and an argument count of 1; SQLite accepts an empty list
    // there and it matches no rows.
    final int _inputSize = streamIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    final int _argCount = 1 + _inputSize;
    // The pooled query must be acquired with exactly one slot per placeholder, which is why
    // argCount adds the single library argument to the id count.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    // Each Long is unboxed as the loop reads it, and the index advances once per id so bindings
    // stay aligned with the placeholders.
    for (long _item : streamIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Results follow SQLite's order, not the order of streamIds. Ids with no matching row are
    // simply absent, and a repeated id in the input still yields its row only once.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveStreamEntity>>() {
      @Override
      @NonNull
      public List<LiveStreamEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_archive_duration");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final List<LiveStreamEntity> _result = new ArrayList<LiveStreamEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveStreamEntity _item_1;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final long _tmpStream_id;
            _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStream_icon;
            if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
              _tmpStream_icon = null;
            } else {
              _tmpStream_icon = _cursor.getString(_cursorIndexOfStreamIcon);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final String _tmpContainer_extension;
            if (_cursor.isNull(_cursorIndexOfContainerExtension)) {
              _tmpContainer_extension = null;
            } else {
              _tmpContainer_extension = _cursor.getString(_cursorIndexOfContainerExtension);
            }
            final String _tmpDirect_source;
            if (_cursor.isNull(_cursorIndexOfDirectSource)) {
              _tmpDirect_source = null;
            } else {
              _tmpDirect_source = _cursor.getString(_cursorIndexOfDirectSource);
            }
            final int _tmpTv_archive;
            _tmpTv_archive = _cursor.getInt(_cursorIndexOfTvArchive);
            final Long _tmpTv_archive_duration;
            if (_cursor.isNull(_cursorIndexOfTvArchiveDuration)) {
              _tmpTv_archive_duration = null;
            } else {
              _tmpTv_archive_duration = _cursor.getLong(_cursorIndexOfTvArchiveDuration);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _item_1 = new LiveStreamEntity(_tmpLibrary_id,_tmpPlaylist_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpEpg_channel_id,_tmpContainer_extension,_tmpDirect_source,_tmpTv_archive,_tmpTv_archive_duration,_tmpRaw_json,_tmpSort_order);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, on both the normal and the
          // exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because no mapping in this class uses a type converter; every column
  // maps straight to a String, long, int or boxed Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
