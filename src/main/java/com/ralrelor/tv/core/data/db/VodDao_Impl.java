/*
 * Keeps a local catalogue of movies, series, series episodes and their categories in SQLite
 * through Room, and every read and delete filters by a library id string. Writes bind entity
 * fields into INSERT OR REPLACE or DELETE statements, and each call runs in its own transaction.
 * The three replace methods wrap the interface's default body in one outer transaction. Reads bind
 * their arguments into pooled queries, run them through CoroutinesRoom and map the cursor columns
 * back into entity objects. Seen from Java, each DAO method is a suspend function that takes a
 * Continuation and returns Object.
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
 * Holds the database, five insertion adapters and five shared delete statements, all built once in
 * the constructor and kept for the object's lifetime. Read queries are built fresh on each call
 * instead, because their arguments differ per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VodDao_Impl implements VodDao {
  // Every adapter, shared statement and query in this class runs against this database. A callable
  // that calls beginTransaction on it ends the transaction in a finally block, so a thrown
  // exception never leaves a transaction open.
  private final RoomDatabase __db;

  // Turns VodCategoryEntity objects into rows of vod_categories. One adapter serves every
  // insertMovieCategories call, and its bind method must fill the placeholders in the same order
  // as the column list in its SQL.
  private final EntityInsertionAdapter<VodCategoryEntity> __insertionAdapterOfVodCategoryEntity;

  // Turns VodStreamEntity objects into vod_streams rows, used by insertMovieStreams; it is the
  // only writer of the release date and rating that the movie sort modes read.
  private final EntityInsertionAdapter<VodStreamEntity> __insertionAdapterOfVodStreamEntity;

  private final EntityInsertionAdapter<SeriesCategoryEntity> __insertionAdapterOfSeriesCategoryEntity;

  private final EntityInsertionAdapter<SeriesItemEntity> __insertionAdapterOfSeriesItemEntity;

  // Turns SeriesEpisodeEntity objects into series_episodes rows, used by insertEpisodes.
  private final EntityInsertionAdapter<SeriesEpisodeEntity> __insertionAdapterOfSeriesEpisodeEntity;

  // A SharedSQLiteStatement hands out its compiled DELETE statement through acquire and takes it
  // back through release. Each delete method therefore pairs the two in try/finally, and a missed
  // release would keep the statement checked out.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMovieStreams;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMovieCategories;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSeriesItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSeriesCategories;

  // Unlike the other four deletes, this one takes two arguments, library id and series id, so it
  // clears one series' episodes and leaves the rest of the library alone.
  private final SharedSQLiteStatement __preparedStmtOfDeleteEpisodes;

  // Only stores the database and builds the adapter and statement objects. The SQL they return
  // from createQuery is compiled by Room when a statement is first acquired, so constructing this
  // DAO does not touch the database file.
  public VodDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVodCategoryEntity = new EntityInsertionAdapter<VodCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an incoming row that clashes with an existing row on a unique or
        // primary key removes the old row before it is inserted. Re-inserting a category that
        // already exists therefore overwrites its name and sort order instead of failing.
        return "INSERT OR REPLACE INTO `vod_categories` (`library_id`,`category_id`,`category_name`,`sort_order`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VodCategoryEntity entity) {
        // SQLite placeholders are numbered from 1 in the order of the column list above, so index
        // 1 is library_id and index 4 is sort_order. Adding or moving a column means renumbering
        // every bind below it.
        statement.bindString(1, entity.getLibrary_id());
        statement.bindLong(2, entity.getCategory_id());
        statement.bindString(3, entity.getCategory_name());
        statement.bindLong(4, entity.getSort_order());
      }
    };
    this.__insertionAdapterOfVodStreamEntity = new EntityInsertionAdapter<VodStreamEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns, bound as indexes 1 to 11. Of these, stream_icon, category_id,
        // container_extension, direct_source, release_epoch_day and rating may be null.
        return "INSERT OR REPLACE INTO `vod_streams` (`library_id`,`stream_id`,`name`,`stream_icon`,`category_id`,`container_extension`,`direct_source`,`raw_json`,`sort_order`,`release_epoch_day`,`rating`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VodStreamEntity entity) {
        statement.bindString(1, entity.getLibrary_id());
        statement.bindLong(2, entity.getStream_id());
        statement.bindString(3, entity.getName());
        // Each nullable field takes a bindNull branch so that the column holds SQL NULL. The
        // readers then turn NULL back into a Java null with isNull checks. For example, a stream
        // without an icon stores NULL at index 4, and listMovies returns it with a null stream
        // icon.
        if (entity.getStream_icon() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStream_icon());
        }
        // The category id is a boxed Long. A null here stores NULL, and such a movie never matches
        // the category filter in listMovies for any category id of 0 or more, because NULL = value
        // is not true.
        if (entity.getCategory_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCategory_id());
        }
        if (entity.getContainer_extension() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContainer_extension());
        }
        if (entity.getDirect_source() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDirect_source());
        }
        // The raw JSON text and the sort order have no null branch, so every stream row stores a
        // value in both columns. The readers rely on this and call getString and getInt without an
        // isNull check.
        statement.bindString(8, entity.getRaw_json());
        statement.bindLong(9, entity.getSort_order());
        if (entity.getRelease_epoch_day() == null) {
          statement.bindNull(10);
        } else {
          // Stored as a plain integer day count. The RELEASE_DATE sort orders this column in
          // descending numeric order, so a larger value lists first.
          statement.bindLong(10, entity.getRelease_epoch_day());
        }
        if (entity.getRating() == null) {
          statement.bindNull(11);
        } else {
          // Stored as REAL through bindDouble. A NULL rating marks the movie as unrated, and the
          // RATING sort mode places such rows after every rated row.
          statement.bindDouble(11, entity.getRating());
        }
      }
    };
    this.__insertionAdapterOfSeriesCategoryEntity = new EntityInsertionAdapter<SeriesCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same four columns and bind order as vod_categories, but in a separate table, so movie
        // and series categories with the same id never replace each other.
        return "INSERT OR REPLACE INTO `series_categories` (`library_id`,`category_id`,`category_name`,`sort_order`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesCategoryEntity entity) {
        statement.bindString(1, entity.getLibrary_id());
        statement.bindLong(2, entity.getCategory_id());
        statement.bindString(3, entity.getCategory_name());
        statement.bindLong(4, entity.getSort_order());
      }
    };
    this.__insertionAdapterOfSeriesItemEntity = new EntityInsertionAdapter<SeriesItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten columns. In this table cover and plot sit where vod_streams has stream_icon and the
        // container and source columns, so the placeholder positions differ from the stream
        // adapter after index 3.
        return "INSERT OR REPLACE INTO `series_items` (`library_id`,`series_id`,`name`,`cover`,`category_id`,`plot`,`raw_json`,`sort_order`,`release_epoch_day`,`rating`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesItemEntity entity) {
        statement.bindString(1, entity.getLibrary_id());
        statement.bindLong(2, entity.getSeries_id());
        statement.bindString(3, entity.getName());
        if (entity.getCover() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCover());
        }
        if (entity.getCategory_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCategory_id());
        }
        if (entity.getPlot() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPlot());
        }
        // Here raw_json is index 7 and sort_order is index 8, against 8 and 9 in the stream
        // adapter, so bind code cannot be copied between the two without renumbering.
        statement.bindString(7, entity.getRaw_json());
        statement.bindLong(8, entity.getSort_order());
        if (entity.getRelease_epoch_day() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getRelease_epoch_day());
        }
        if (entity.getRating() == null) {
          statement.bindNull(10);
        } else {
          // Null handling for rating matches the stream adapter. The RATING sort in listSeries
          // likewise puts series with NULL rating last.
          statement.bindDouble(10, entity.getRating());
        }
      }
    };
    this.__insertionAdapterOfSeriesEpisodeEntity = new EntityInsertionAdapter<SeriesEpisodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. Season and episode numbers are stored as integers, and listEpisodes orders
        // by them.
        return "INSERT OR REPLACE INTO `series_episodes` (`library_id`,`series_id`,`episode_id`,`season_number`,`episode_num`,`title`,`container_extension`,`direct_source`,`sort_order`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesEpisodeEntity entity) {
        statement.bindString(1, entity.getLibrary_id());
        // The series id ties each episode to its series. deleteEpisodes and listEpisodes both
        // select by library id together with this value.
        statement.bindLong(2, entity.getSeries_id());
        statement.bindLong(3, entity.getEpisode_id());
        // Season number, episode number and sort order are written with bindLong from their int
        // getters, with no null branch, so each episode row carries a value in all three.
        statement.bindLong(4, entity.getSeason_number());
        statement.bindLong(5, entity.getEpisode_num());
        statement.bindString(6, entity.getTitle());
        if (entity.getContainer_extension() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getContainer_extension());
        }
        if (entity.getDirect_source() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDirect_source());
        }
        statement.bindLong(9, entity.getSort_order());
      }
    };
    // Removes every movie stream of one library in a single statement. An unknown library id
    // matches no rows and is not an error.
    this.__preparedStmtOfDeleteMovieStreams = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM vod_streams WHERE library_id = ?";
        return _query;
      }
    };
    // Clears the movie categories of one library. It leaves vod_streams untouched, so a stream's
    // category_id can outlive the category row it refers to.
    this.__preparedStmtOfDeleteMovieCategories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM vod_categories WHERE library_id = ?";
        return _query;
      }
    };
    // Clears the series items of one library. It does not touch series_episodes, which have their
    // own per-series delete.
    this.__preparedStmtOfDeleteSeriesItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM series_items WHERE library_id = ?";
        return _query;
      }
    };
    // Clears the series categories of one library, the counterpart of the movie category delete.
    this.__preparedStmtOfDeleteSeriesCategories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM series_categories WHERE library_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEpisodes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both placeholders are bound by deleteEpisodes, the library id at 1 and the series id at
        // 2.
        final String _query = "DELETE FROM series_episodes WHERE library_id = ? AND series_id = ?";
        return _query;
      }
    };
  }

  // Writes all rows in one transaction. If any insert fails, none of the rows from this call
  // remain. Passing true as the second argument tells CoroutinesRoom that the callable needs a
  // write transaction.
  @Override
  public Object insertMovieCategories(final List<VodCategoryEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Wrapping the loop in one transaction makes the list commit as a whole, and SQLite also
        // handles many inserts in one transaction faster than one commit per row.
        __db.beginTransaction();
        try {
          // The adapter runs its INSERT OR REPLACE once per element, in list order. If the list
          // holds two rows with the same key, the later one is the one that remains.
          __insertionAdapterOfVodCategoryEntity.insert(rows);
          // Reached only when every insert succeeded. If an exception skips it, endTransaction in
          // the finally block rolls the whole batch back before the exception reaches the caller.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same one-transaction batch as insertMovieCategories, but for vod_streams. A stream whose key
  // already exists is fully replaced, including its raw JSON, rating and release date.
  @Override
  public Object insertMovieStreams(final List<VodStreamEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVodStreamEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // One-transaction batch insert into series_categories, following the same commit and rollback
  // rules as the movie category insert.
  @Override
  public Object insertSeriesCategories(final List<SeriesCategoryEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSeriesCategoryEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // One-transaction batch insert into series_items. Each series row with an existing key is
  // replaced along with its cover, plot and raw JSON.
  @Override
  public Object insertSeriesItems(final List<SeriesItemEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSeriesItemEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // One-transaction batch insert into series_episodes. Rows with a new key are added beside the
  // existing rows, and rows with an existing key replace them; this method deletes nothing by
  // itself.
  @Override
  public Object insertEpisodes(final List<SeriesEpisodeEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSeriesEpisodeEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default replaceMovieLibrary body inside one database transaction, so that
  // readers see either the old or the new movie library and never a mix. If that body calls this
  // DAO's suspend methods, they run inside the same outer transaction.
  @Override
  public Object replaceMovieLibrary(final String libraryId, final List<VodCategoryEntity> categories,
      final List<VodStreamEntity> streams, final Continuation<? super Unit> $completion) {
    // withTransaction suspends until the block finishes. It commits if the block returns normally
    // and rolls back if the block throws, so a failure part way through leaves the previous
    // library data in place.
    return RoomDatabaseKt.withTransaction(__db,
        continuation -> VodDao.DefaultImpls.replaceMovieLibrary(this, libraryId, categories, streams,
            continuation), $completion);
  }

  // Same outer transaction wrapper for the series library, passing the category and item lists
  // through to the interface's default body.
  @Override
  public Object replaceSeriesLibrary(final String libraryId, final List<SeriesCategoryEntity> categories,
      final List<SeriesItemEntity> items, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        continuation -> VodDao.DefaultImpls.replaceSeriesLibrary(this, libraryId, categories, items,
            continuation), $completion);
  }

  // Same wrapper for one series' episode list, keyed by library id and series id, so only that
  // series' episodes are affected by the body's work.
  @Override
  public Object replaceEpisodes(final String libraryId, final long seriesId,
      final List<SeriesEpisodeEntity> episodes, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        continuation -> VodDao.DefaultImpls.replaceEpisodes(this, libraryId, seriesId, episodes, continuation),
        $completion);
  }

  // Deletes the library's movie streams inside a write transaction through the shared statement.
  @Override
  public Object deleteMovieStreams(final String libraryId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction begins. The outer finally
        // sits outside the transaction block, so release happens even if beginTransaction or the
        // delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMovieStreams.acquire();
        _stmt.bindString(1, libraryId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of deleted rows, but the method ignores it
            // and completes with Unit. A library with no streams completes in the same way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing returns the shared statement so that the next delete call can reuse it.
          __preparedStmtOfDeleteMovieStreams.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the library's movie categories. It follows the same acquire, bind, transaction and
  // release order as deleteMovieStreams.
  @Override
  public Object deleteMovieCategories(final String libraryId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMovieCategories.acquire();
        _stmt.bindString(1, libraryId);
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
          __preparedStmtOfDeleteMovieCategories.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the library's series items with the same acquire, bind, transaction and release
  // pattern.
  @Override
  public Object deleteSeriesItems(final String libraryId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSeriesItems.acquire();
        _stmt.bindString(1, libraryId);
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
          __preparedStmtOfDeleteSeriesItems.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the library's series categories with the same pattern.
  @Override
  public Object deleteSeriesCategories(final String libraryId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSeriesCategories.acquire();
        _stmt.bindString(1, libraryId);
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
          __preparedStmtOfDeleteSeriesCategories.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes only the episodes of one series in one library. Episodes of other series, and the
  // series row itself, stay.
  @Override
  public Object deleteEpisodes(final String libraryId, final long seriesId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEpisodes.acquire();
        _stmt.bindString(1, libraryId);
        // The series id goes to placeholder 2. Swapping it with the library id binding would
        // compare library_id against a number and match nothing.
        _stmt.bindLong(2, seriesId);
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
          __preparedStmtOfDeleteEpisodes.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the library's movie categories ordered by sort_order, with ties broken by category
  // name. An unknown library gives an empty list, not null.
  @Override
  public Object listMovieCategories(final String libraryId,
      final Continuation<? super List<VodCategoryEntity>> $completion) {
    final String _sql = "SELECT * FROM vod_categories WHERE library_id = ? ORDER BY sort_order, category_name";
    // RoomSQLiteQuery comes from a shared pool sized by argument count. The 1 must equal the
    // number of placeholders in the SQL, and the query is returned to the pool only in the
    // callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    // The signal is handed to CoroutinesRoom.execute, which cancels it when the calling coroutine
    // is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means the read runs without wrapping itself in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodCategoryEntity>>() {
      @Override
      @NonNull
      public List<VodCategoryEntity> call() throws Exception {
        // The false copy flag means the callable reads the database cursor directly instead of an
        // in-memory copy.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name, because SELECT * leaves them to the table
          // layout. getColumnIndexOrThrow throws if a column is renamed or removed, instead of
          // reading the wrong one.
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          // The row count sizes the list so that it does not grow while rows are added.
          final List<VodCategoryEntity> _result = new ArrayList<VodCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodCategoryEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpCategory_id;
            _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            final String _tmpCategory_name;
            _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new VodCategoryEntity(_tmpLibrary_id,_tmpCategory_id,_tmpCategory_name,_tmpSort_order);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool. Both run in finally, so a
          // mapping exception still frees them.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one page of a library's movies, filtered by category and name and ordered by the
  // chosen sort mode. A negative categoryId turns the category filter off, and an empty search
  // string turns the name filter off. A non-empty search keeps names containing it anywhere;
  // SQLite LIKE ignores ASCII case, and % or _ inside the search act as wildcards.
  @Override
  public Object listMovies(final String libraryId, final long categoryId, final String search,
      final String sortMode, final int limit, final int offset,
      final Continuation<? super List<VodStreamEntity>> $completion) {
    // Only the CASE whose mode matches yields values; the others give NULL, or 0 for the null-flag
    // keys, for every row and so do not change the order. For RELEASE_DATE with days 19000, NULL
    // and 19500, the flag key puts NULL last and the DESC key gives 19500, 19000, NULL. RATING
    // works the same way, so 7.5, NULL, 9.0 becomes 9.0, 7.5, NULL. PROVIDER sorts by sort_order.
    // An unmatched mode falls through to name without case, then stream_id, which makes the order
    // total so that pages do not overlap.
    final String _sql = "\n"
            + "        SELECT * FROM vod_streams \n"
            + "        WHERE library_id = ? \n"
            + "          AND (? < 0 OR category_id = ?)\n"
            + "          AND (? = '' OR name LIKE '%' || ? || '%')\n"
            + "        ORDER BY\n"
            + "          CASE WHEN ? = 'A_Z' THEN name END COLLATE NOCASE ASC,\n"
            + "          CASE WHEN ? = 'RELEASE_DATE' AND release_epoch_day IS NULL THEN 1 ELSE 0 END ASC,\n"
            + "          CASE WHEN ? = 'RELEASE_DATE' THEN release_epoch_day END DESC,\n"
            + "          CASE WHEN ? = 'RATING' AND rating IS NULL THEN 1 ELSE 0 END ASC,\n"
            + "          CASE WHEN ? = 'RATING' THEN rating END DESC,\n"
            + "          CASE WHEN ? = 'PROVIDER' THEN sort_order END ASC,\n"
            + "          name COLLATE NOCASE ASC,\n"
            + "          stream_id ASC\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Thirteen placeholders, because each ? in the SQL is a separate parameter even when the same
    // value repeats. The count must match the bindings below, or unbound slots read as NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 13);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    // categoryId fills two slots, the < 0 test and the equality. For example, -1 makes -1 < 0 true
    // and keeps all categories, while 0 makes 0 < 0 false and keeps only category 0.
    _argIndex = 2;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, categoryId);
    // search fills the empty-string test and the LIKE pattern. For "star", the pattern becomes
    // %star%, which matches "Lone Star" and "STARS".
    _argIndex = 4;
    _statement.bindString(_argIndex, search);
    _argIndex = 5;
    _statement.bindString(_argIndex, search);
    // sortMode fills the six CASE slots, positions 6 to 11, in the order they appear in ORDER BY.
    // A value other than A_Z, RELEASE_DATE, RATING or PROVIDER leaves only the name and stream_id
    // ordering.
    _argIndex = 6;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 7;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 8;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 9;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 10;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 11;
    _statement.bindString(_argIndex, sortMode);
    // limit and offset choose the page. A limit of 50 with an offset of 100 returns the rows
    // ranked 101 to 150. SQLite treats a negative LIMIT as no upper bound.
    _argIndex = 12;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 13;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodStreamEntity>>() {
      @Override
      @NonNull
      public List<VodStreamEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final List<VodStreamEntity> _result = new ArrayList<VodStreamEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodStreamEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpStream_id;
            _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStream_icon;
            // Each nullable column is tested with isNull before it is read, because getLong or
            // getDouble on NULL would give 0 rather than null and would hide missing values.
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
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            // Constructor arguments follow the table's column order, so the entity fields line up
            // with the adapter's bind order.
            _item = new VodStreamEntity(_tmpLibrary_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpContainer_extension,_tmpDirect_source,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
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

  // Counts the rows that listMovies would return with the same library, category and search,
  // ignoring sort, limit and offset. Callers can use it to size paging.
  @Override
  public Object countMovies(final String libraryId, final long categoryId, final String search,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM vod_streams \n"
            + "        WHERE library_id = ? \n"
            + "          AND (? < 0 OR category_id = ?)\n"
            + "          AND (? = '' OR name LIKE '%' || ? || '%')\n"
            + "        ";
    // Five placeholders: library id, category id twice and search twice, bound in the same order
    // as in listMovies.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 4;
    _statement.bindString(_argIndex, search);
    _argIndex = 5;
    _statement.bindString(_argIndex, search);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the 0 fallback only applies if the cursor is empty,
          // and the method never returns null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts a library's movies per category id in one grouped query. A category with no movies
  // yields no row, since the groups come from vod_streams.
  @Override
  public Object countMoviesByCategory(final String libraryId,
      final Continuation<? super List<VodCategoryCount>> $completion) {
    final String _sql = "\n"
            + "        SELECT category_id AS categoryId, COUNT(*) AS count FROM vod_streams\n"
            + "        WHERE library_id = ?\n"
            + "        GROUP BY category_id\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodCategoryCount>>() {
      @Override
      @NonNull
      public List<VodCategoryCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<VodCategoryCount> _result = new ArrayList<VodCategoryCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodCategoryCount _item;
            final Long _tmpCategoryId;
            // Movies whose category_id is NULL form their own group, which is reported with a null
            // categoryId.
            if (_cursor.isNull(0)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getLong(0);
            }
            final int _tmpCount;
            // Columns are read by position 0 and 1 because the SELECT lists categoryId then count
            // explicitly.
            _tmpCount = _cursor.getInt(1);
            _item = new VodCategoryCount(_tmpCategoryId,_tmpCount);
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

  // Looks up one movie by library and stream id. The result is null when no row matches, which
  // callers must handle.
  @Override
  public Object getMovie(final String libraryId, final long streamId,
      final Continuation<? super VodStreamEntity> $completion) {
    final String _sql = "SELECT * FROM vod_streams WHERE library_id = ? AND stream_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, streamId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VodStreamEntity>() {
      @Override
      @Nullable
      public VodStreamEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final VodStreamEntity _result;
          // moveToFirst is false on an empty result, which leads to the null branch. LIMIT 1 means
          // at most one row is mapped.
          if (_cursor.moveToFirst()) {
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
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
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _result = new VodStreamEntity(_tmpLibrary_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpContainer_extension,_tmpDirect_source,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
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

  // Fetches the movies of one library whose stream ids are in the given list, building the IN
  // clause at call time because its length depends on the list.
  @Override
  public Object getMoviesIn(final String libraryId, final List<Long> streamIds,
      final Continuation<? super List<VodStreamEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM vod_streams WHERE library_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND stream_id IN (");
    final int _inputSize = streamIds.size();
    // One placeholder is written per id. For three ids the SQL ends in IN (?,?,?), and the
    // argument count is 1 + 3 = 4.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    // Ids are bound from position 2 onward, after the library id. Each element is unboxed to long,
    // so a null element throws before the query runs.
    for (long _item : streamIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodStreamEntity>>() {
      @Override
      @NonNull
      public List<VodStreamEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          // The SQL has no ORDER BY, so the rows are not guaranteed to follow the order of
          // streamIds. An id listed twice still yields at most one row, and an id with no match is
          // simply missing from the result.
          final List<VodStreamEntity> _result = new ArrayList<VodStreamEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodStreamEntity _item_1;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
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
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _item_1 = new VodStreamEntity(_tmpLibrary_id,_tmpStream_id,_tmpName,_tmpStream_icon,_tmpCategory_id,_tmpContainer_extension,_tmpDirect_source,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the library's series categories ordered by sort_order, then name; this is the series
  // counterpart of listMovieCategories.
  @Override
  public Object listSeriesCategories(final String libraryId,
      final Continuation<? super List<SeriesCategoryEntity>> $completion) {
    final String _sql = "SELECT * FROM series_categories WHERE library_id = ? ORDER BY sort_order, category_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesCategoryEntity>>() {
      @Override
      @NonNull
      public List<SeriesCategoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final List<SeriesCategoryEntity> _result = new ArrayList<SeriesCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesCategoryEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpCategory_id;
            _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            final String _tmpCategory_name;
            _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new SeriesCategoryEntity(_tmpLibrary_id,_tmpCategory_id,_tmpCategory_name,_tmpSort_order);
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

  // Returns one page of a library's series with the same category, search and sort rules as
  // listMovies, read from series_items.
  @Override
  public Object listSeries(final String libraryId, final long categoryId, final String search,
      final String sortMode, final int limit, final int offset,
      final Continuation<? super List<SeriesItemEntity>> $completion) {
    // The ordering matches listMovies CASE by CASE, except that the final tie-break is series_id.
    // Changing a sort mode name here without changing the caller's string makes that mode fall
    // through to name order.
    final String _sql = "\n"
            + "        SELECT * FROM series_items \n"
            + "        WHERE library_id = ? \n"
            + "          AND (? < 0 OR category_id = ?)\n"
            + "          AND (? = '' OR name LIKE '%' || ? || '%')\n"
            + "        ORDER BY\n"
            + "          CASE WHEN ? = 'A_Z' THEN name END COLLATE NOCASE ASC,\n"
            + "          CASE WHEN ? = 'RELEASE_DATE' AND release_epoch_day IS NULL THEN 1 ELSE 0 END ASC,\n"
            + "          CASE WHEN ? = 'RELEASE_DATE' THEN release_epoch_day END DESC,\n"
            + "          CASE WHEN ? = 'RATING' AND rating IS NULL THEN 1 ELSE 0 END ASC,\n"
            + "          CASE WHEN ? = 'RATING' THEN rating END DESC,\n"
            + "          CASE WHEN ? = 'PROVIDER' THEN sort_order END ASC,\n"
            + "          name COLLATE NOCASE ASC,\n"
            + "          series_id ASC\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Thirteen bindings in the same positions as listMovies: library, category twice, search
    // twice, sortMode six times, then limit and offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 13);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 4;
    _statement.bindString(_argIndex, search);
    _argIndex = 5;
    _statement.bindString(_argIndex, search);
    _argIndex = 6;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 7;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 8;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 9;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 10;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 11;
    _statement.bindString(_argIndex, sortMode);
    _argIndex = 12;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 13;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesItemEntity>>() {
      @Override
      @NonNull
      public List<SeriesItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          // The series table has cover and plot where streams have icon, container and source, so
          // its column lookups differ from the movie readers.
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final List<SeriesItemEntity> _result = new ArrayList<SeriesItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesItemEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpSeries_id;
            _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            if (_cursor.isNull(_cursorIndexOfCover)) {
              _tmpCover = null;
            } else {
              _tmpCover = _cursor.getString(_cursorIndexOfCover);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpPlot;
            if (_cursor.isNull(_cursorIndexOfPlot)) {
              _tmpPlot = null;
            } else {
              _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _item = new SeriesItemEntity(_tmpLibrary_id,_tmpSeries_id,_tmpName,_tmpCover,_tmpCategory_id,_tmpPlot,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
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

  // Counts the series that listSeries would return for the same filters, ignoring sort and paging.
  // It returns 0 rather than null on an empty result.
  @Override
  public Object countSeries(final String libraryId, final long categoryId, final String search,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM series_items \n"
            + "        WHERE library_id = ? \n"
            + "          AND (? < 0 OR category_id = ?)\n"
            + "          AND (? = '' OR name LIKE '%' || ? || '%')\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, categoryId);
    _argIndex = 4;
    _statement.bindString(_argIndex, search);
    _argIndex = 5;
    _statement.bindString(_argIndex, search);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Per-category series counts for one library. The result reuses VodCategoryCount, and NULL
  // category ids form their own group as in countMoviesByCategory.
  @Override
  public Object countSeriesByCategory(final String libraryId,
      final Continuation<? super List<VodCategoryCount>> $completion) {
    final String _sql = "\n"
            + "        SELECT category_id AS categoryId, COUNT(*) AS count FROM series_items\n"
            + "        WHERE library_id = ?\n"
            + "        GROUP BY category_id\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodCategoryCount>>() {
      @Override
      @NonNull
      public List<VodCategoryCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<VodCategoryCount> _result = new ArrayList<VodCategoryCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodCategoryCount _item;
            final Long _tmpCategoryId;
            if (_cursor.isNull(0)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getLong(0);
            }
            final int _tmpCount;
            _tmpCount = _cursor.getInt(1);
            _item = new VodCategoryCount(_tmpCategoryId,_tmpCount);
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

  // Looks up one series by library and series id, returning null when absent.
  @Override
  public Object getSeries(final String libraryId, final long seriesId,
      final Continuation<? super SeriesItemEntity> $completion) {
    final String _sql = "SELECT * FROM series_items WHERE library_id = ? AND series_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, seriesId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SeriesItemEntity>() {
      @Override
      @Nullable
      public SeriesItemEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final SeriesItemEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpSeries_id;
            _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            if (_cursor.isNull(_cursorIndexOfCover)) {
              _tmpCover = null;
            } else {
              _tmpCover = _cursor.getString(_cursorIndexOfCover);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpPlot;
            if (_cursor.isNull(_cursorIndexOfPlot)) {
              _tmpPlot = null;
            } else {
              _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _result = new SeriesItemEntity(_tmpLibrary_id,_tmpSeries_id,_tmpName,_tmpCover,_tmpCategory_id,_tmpPlot,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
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

  // Fetches the series of one library whose ids are in the list, building 1 + N placeholders as
  // getMoviesIn does. The rows come back in no guaranteed order.
  @Override
  public Object getSeriesIn(final String libraryId, final List<Long> seriesIds,
      final Continuation<? super List<SeriesItemEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM series_items WHERE library_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND series_id IN (");
    final int _inputSize = seriesIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    // Elements are unboxed to long and bound from position 2; a null element throws.
    for (long _item : seriesIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesItemEntity>>() {
      @Override
      @NonNull
      public List<SeriesItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfReleaseEpochDay = CursorUtil.getColumnIndexOrThrow(_cursor, "release_epoch_day");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final List<SeriesItemEntity> _result = new ArrayList<SeriesItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesItemEntity _item_1;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpSeries_id;
            _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            if (_cursor.isNull(_cursorIndexOfCover)) {
              _tmpCover = null;
            } else {
              _tmpCover = _cursor.getString(_cursorIndexOfCover);
            }
            final Long _tmpCategory_id;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategory_id = null;
            } else {
              _tmpCategory_id = _cursor.getLong(_cursorIndexOfCategoryId);
            }
            final String _tmpPlot;
            if (_cursor.isNull(_cursorIndexOfPlot)) {
              _tmpPlot = null;
            } else {
              _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            }
            final String _tmpRaw_json;
            _tmpRaw_json = _cursor.getString(_cursorIndexOfRawJson);
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            final Long _tmpRelease_epoch_day;
            if (_cursor.isNull(_cursorIndexOfReleaseEpochDay)) {
              _tmpRelease_epoch_day = null;
            } else {
              _tmpRelease_epoch_day = _cursor.getLong(_cursorIndexOfReleaseEpochDay);
            }
            final Double _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getDouble(_cursorIndexOfRating);
            }
            _item_1 = new SeriesItemEntity(_tmpLibrary_id,_tmpSeries_id,_tmpName,_tmpCover,_tmpCategory_id,_tmpPlot,_tmpRaw_json,_tmpSort_order,_tmpRelease_epoch_day,_tmpRating);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists one series' episodes, ordered by season, then episode number, then episode id. For
  // example, S2E1, S1E3 and S1E1 come back as S1E1, S1E3, S2E1, and episode id breaks ties between
  // equal numbers.
  @Override
  public Object listEpisodes(final String libraryId, final long seriesId,
      final Continuation<? super List<SeriesEpisodeEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM series_episodes \n"
            + "        WHERE library_id = ? AND series_id = ? \n"
            + "        ORDER BY season_number, episode_num, episode_id\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, seriesId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesEpisodeEntity>>() {
      @Override
      @NonNull
      public List<SeriesEpisodeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "season_number");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_num");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final List<SeriesEpisodeEntity> _result = new ArrayList<SeriesEpisodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesEpisodeEntity _item;
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpSeries_id;
            _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            final long _tmpEpisode_id;
            _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            final int _tmpSeason_number;
            _tmpSeason_number = _cursor.getInt(_cursorIndexOfSeasonNumber);
            final int _tmpEpisode_num;
            _tmpEpisode_num = _cursor.getInt(_cursorIndexOfEpisodeNum);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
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
            // The sort_order column is read back here, but the SQL does not order by it.
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new SeriesEpisodeEntity(_tmpLibrary_id,_tmpSeries_id,_tmpEpisode_id,_tmpSeason_number,_tmpEpisode_num,_tmpTitle,_tmpContainer_extension,_tmpDirect_source,_tmpSort_order);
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

  // Looks up an episode by library and episode id only, without a series id. The first matching
  // row is returned, or null when none matches.
  @Override
  public Object getEpisode(final String libraryId, final long episodeId,
      final Continuation<? super SeriesEpisodeEntity> $completion) {
    final String _sql = "SELECT * FROM series_episodes WHERE library_id = ? AND episode_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, libraryId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, episodeId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SeriesEpisodeEntity>() {
      @Override
      @Nullable
      public SeriesEpisodeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLibraryId = CursorUtil.getColumnIndexOrThrow(_cursor, "library_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "season_number");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_num");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "container_extension");
          final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final SeriesEpisodeEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpLibrary_id;
            _tmpLibrary_id = _cursor.getString(_cursorIndexOfLibraryId);
            final long _tmpSeries_id;
            _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            final long _tmpEpisode_id;
            _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            final int _tmpSeason_number;
            _tmpSeason_number = _cursor.getInt(_cursorIndexOfSeasonNumber);
            final int _tmpEpisode_num;
            _tmpEpisode_num = _cursor.getInt(_cursorIndexOfEpisodeNum);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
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
            final int _tmpSort_order;
            _tmpSort_order = _cursor.getInt(_cursorIndexOfSortOrder);
            _result = new SeriesEpisodeEntity(_tmpLibrary_id,_tmpSeries_id,_tmpEpisode_id,_tmpSeason_number,_tmpEpisode_num,_tmpTitle,_tmpContainer_extension,_tmpDirect_source,_tmpSort_order);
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

  // Returns an empty list, so no type converter classes are declared for this DAO; every column
  // maps to a plain string, integer or real.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
