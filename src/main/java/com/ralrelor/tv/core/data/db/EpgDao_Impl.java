/*
 * Implements EpgDao on Room. Each method is a suspending call run through CoroutinesRoom.execute:
 * writes go inside an explicit transaction, and reads carry a CancellationSignal so cancelling the
 * coroutine can stop the query. Three insertion adapters write channels, programs and per-source
 * fetch metadata, and five shared DELETE statements are reused across calls through paired
 * acquire() and release(). Reads build a RoomSQLiteQuery, bind arguments by 1-based position and
 * map each cursor row through private converters that find columns by name. Program rows carry
 * channel_id and source_id, so one source's guide can be cleared with the per-source deletes, and
 * the batch deletes cap how many rows a single transaction removes.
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
 * Room DAO over the XMLTV guide tables epg_programs, epg_channels and epg_source_meta. Rows are
 * mapped by column name through the cursor converters at the end of the class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EpgDao_Impl implements EpgDao {
  // The database that every statement, query and transaction here runs against.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a channel row that clashes with an existing key replaces it instead of
  // failing.
  private final EntityInsertionAdapter<EpgChannelEntity> __insertionAdapterOfEpgChannelEntity;

  // INSERT OR IGNORE: a program row that clashes with an existing key is skipped silently and the
  // stored row stays.
  private final EntityInsertionAdapter<EpgProgramEntity> __insertionAdapterOfEpgProgramEntity;

  // INSERT OR REPLACE makes upsertSourceMeta overwrite any existing row with a clashing key.
  private final EntityInsertionAdapter<EpgSourceMetaEntity> __insertionAdapterOfEpgSourceMetaEntity;

  // Each SharedSQLiteStatement compiles its DELETE once and lends it out through acquire(); every
  // acquire is paired with release() in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForSource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForSource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteChannelsForSource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThanBatch;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNewerThanBatch;

  public EpgDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpgChannelEntity = new EntityInsertionAdapter<EpgChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `epg_channels` (`channel_id`,`source_id`,`display_name`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EpgChannelEntity entity) {
        // channel_id and source_id are bound without a null check, unlike display_name.
        statement.bindString(1, entity.getChannel_id());
        statement.bindString(2, entity.getSource_id());
        if (entity.getDisplay_name() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplay_name());
        }
      }
    };
    this.__insertionAdapterOfEpgProgramEntity = new EntityInsertionAdapter<EpgProgramEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns the default id 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        return "INSERT OR IGNORE INTO `epg_programs` (`id`,`channel_id`,`title`,`description`,`start_utc`,`end_utc`,`source_id`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EpgProgramEntity entity) {
        // Binding a default id of 0 makes nullif in the SQL yield NULL.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getChannel_id());
        statement.bindString(3, entity.getTitle());
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        statement.bindLong(5, entity.getStart_utc());
        statement.bindLong(6, entity.getEnd_utc());
        // Unlike on channels, source_id on programs may be NULL. In SQL, source_id = ? never
        // matches NULL, so such rows escape the per-source deletes.
        if (entity.getSource_id() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSource_id());
        }
        statement.bindLong(8, entity.getPriority());
      }
    };
    this.__insertionAdapterOfEpgSourceMetaEntity = new EntityInsertionAdapter<EpgSourceMetaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `epg_source_meta` (`source_id`,`etag`,`last_modified`,`content_sha256`,`byte_length`,`last_ok_utc`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EpgSourceMetaEntity entity) {
        // Only etag, last_modified and content_sha256 can be NULL; byte_length and last_ok_utc are
        // always bound as numbers.
        statement.bindString(1, entity.getSource_id());
        if (entity.getEtag() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEtag());
        }
        if (entity.getLast_modified() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLast_modified());
        }
        if (entity.getContent_sha256() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getContent_sha256());
        }
        statement.bindLong(5, entity.getByte_length());
        statement.bindLong(6, entity.getLast_ok_utc());
      }
    };

    this.__preparedStmtOfDeleteAllForSource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes programs only; a source's channel rows go through deleteChannelsForSource.
        final String _query = "DELETE FROM epg_programs WHERE source_id = ?";
        return _query;
      }
    };

    this.__preparedStmtOfDeleteForSource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM epg_programs WHERE channel_id = ? AND source_id = ?";
        return _query;
      }
    };

    this.__preparedStmtOfDeleteChannelsForSource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM epg_channels WHERE source_id = ?";
        return _query;
      }
    };

    this.__preparedStmtOfDeleteOlderThanBatch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite's DELETE takes no LIMIT in a default build, so the subquery picks at most ?
        // rowids to remove. A program ending exactly at the cutoff is kept, because end_utc <
        // cutoff is strict.
        final String _query = "DELETE FROM epg_programs WHERE rowid IN (SELECT rowid FROM epg_programs WHERE end_utc < ? LIMIT ?)";
        return _query;
      }
    };

    this.__preparedStmtOfDeleteNewerThanBatch = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The mirror of the older-than batch on start_utc: a program starting exactly at the
        // cutoff is kept.
        final String _query = "DELETE FROM epg_programs WHERE rowid IN (SELECT rowid FROM epg_programs WHERE start_utc > ? LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public Object insertChannels(final List<EpgChannelEntity> rows, final Continuation<? super Unit> $completion) {
    // Passing true runs the callable as a transaction. The whole list is written inside one
    // transaction, so an exception on any row rolls back the entire list.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEpgChannelEntity.insert(rows);
          // Commit is marked only after the insert returns; endTransaction without this mark rolls
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertPrograms(final List<EpgProgramEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Rows clashing with an existing key are dropped by OR IGNORE without failing the batch;
          // an empty list commits an empty transaction.
          __insertionAdapterOfEpgProgramEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertSourceMeta(final EpgSourceMetaEntity row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writes a single meta row under the same transaction pattern as the list inserts.
          __insertionAdapterOfEpgSourceMetaEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllForSource(final String sourceId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens, and released in the
        // outer finally even when the delete throws, which happens after endTransaction.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForSource.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded here; only the batch deletes return it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllForSource.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteForSource(final String channelId, final String sourceId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForSource.acquire();
        int _argIndex = 1;
        // Binding order follows the placeholders: channel_id first, then source_id.
        _stmt.bindString(_argIndex, channelId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, sourceId);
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
          __preparedStmtOfDeleteForSource.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteChannelsForSource(final String sourceId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChannelsForSource.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sourceId);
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
          __preparedStmtOfDeleteChannelsForSource.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThanBatch(final long olderThanUtc, final int limit,
      final Continuation<? super Integer> $completion) {
    // Returns how many rows went. A result below limit means fewer matching rows existed than the
    // cap. A limit of 0 removes nothing, and a negative limit makes SQLite remove every matching
    // row.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThanBatch.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanUtc);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, limit);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the DELETE changed.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOlderThanBatch.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteNewerThanBatch(final long newerThanUtc, final int limit,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNewerThanBatch.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, newerThanUtc);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, limit);
        try {
          __db.beginTransaction();
          try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteNewerThanBatch.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getSourceMeta(final String sourceId, 
      final Continuation<? super EpgSourceMetaEntity> $completion) {
    // The query is acquired from Room's pool and bound before the coroutine runs, and released in
    // the finally block after the cursor closes. Passing false means no transaction.
    final String _sql = "SELECT * FROM epg_source_meta WHERE source_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpgSourceMetaEntity>() {
      @Override
      @Nullable
      public EpgSourceMetaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final EpgSourceMetaEntity _result;
          // No row gives null; if several rows matched, only the first would be mapped.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterEpgSourceMetaEntity(_cursor);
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
  public Object currentForChannels(final List<String> channelIds, final long atUtc, 
      final Continuation<? super List<EpgProgramEntity>> $completion) {
    // The IN list gets one placeholder per id. Example: three ids give IN (?,?,?) and atUtc is
    // bound at index 4. SQLite accepts an empty IN (), which matches no rows.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM epg_programs WHERE channel_id IN (");
    final int _inputSize = channelIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // end_utc > atUtc keeps the program airing at atUtc and every later one, grouped by channel
    // and ordered by start time within each channel.
    _stringBuilder.append(") AND end_utc > ? ORDER BY channel_id ASC, start_utc ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, atUtc);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      @NonNull
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is presized from the cursor's row count.
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgProgramEntity(_cursor));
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
  public Object rangeForChannels(final List<String> channelIds, final long fromUtc, final long toUtc, 
      final Continuation<? super List<EpgProgramEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM epg_programs WHERE channel_id IN (");
    final int _inputSize = channelIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Overlap test against [fromUtc, toUtc): a program from 10:00 to 11:00 is excluded when
    // fromUtc is 11:00 (end is not later) or when toUtc is 10:00 (start is not earlier).
    _stringBuilder.append(") AND end_utc > ? AND start_utc < ? ORDER BY channel_id ASC, start_utc ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Both times follow the ids; with two ids, fromUtc binds at 3 and toUtc at 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, fromUtc);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, toUtc);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      @NonNull
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgProgramEntity(_cursor));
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
  public Object upcomingForChannel(final String channelId, final long sinceUtc, final int limit, 
      final Continuation<? super List<EpgProgramEntity>> $completion) {
    // end_utc > sinceUtc lets a program already underway at sinceUtc come first; LIMIT is bound as
    // a long.
    final String _sql = "SELECT * FROM epg_programs WHERE channel_id = ? AND end_utc > ? ORDER BY start_utc ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, channelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceUtc);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      @NonNull
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgProgramEntity(_cursor));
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
  public Object pastForChannel(final String channelId, final long beforeUtc, final int limit, 
      final Continuation<? super List<EpgProgramEntity>> $completion) {
    // end_utc <= beforeUtc with a newest-first order returns the most recent finished programs. A
    // program ending exactly at the given instant counts here and not in upcomingForChannel, so
    // the two queries never share a row.
    final String _sql = "SELECT * FROM epg_programs WHERE channel_id = ? AND end_utc <= ? ORDER BY start_utc DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, channelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, beforeUtc);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      @NonNull
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgProgramEntity(_cursor));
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
  public Object byId(final long id, 
      final Continuation<? super EpgProgramEntity> $completion) {
    // No matching id gives null.
    final String _sql = "SELECT * FROM epg_programs WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpgProgramEntity>() {
      @Override
      @Nullable
      public EpgProgramEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final EpgProgramEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterEpgProgramEntity(_cursor);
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
  public Object searchByTitle(final String titleLike, final long sinceUtc, final int limit, 
      final Continuation<? super List<EpgProgramEntity>> $completion) {
    // The pattern is bound exactly as passed, so any % or _ wildcards must already be in
    // titleLike, and only the column is lowercased. Among programs not yet ended at sinceUtc, the
    // latest starts come first.
    final String _sql = "SELECT * FROM epg_programs WHERE LOWER(title) LIKE ? AND end_utc > ? ORDER BY start_utc DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, titleLike);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceUtc);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      @NonNull
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgProgramEntity(_cursor));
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
  public Object listEpgChannels(
      final Continuation<? super List<EpgChannelEntity>> $completion) {
    // Returns channels of every source, in no set order.
    final String _sql = "SELECT * FROM epg_channels";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgChannelEntity>>() {
      @Override
      @NonNull
      public List<EpgChannelEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgChannelEntity> _result = new ArrayList<EpgChannelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterEpgChannelEntity(_cursor));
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
  public Object listOrphanProgrammeChannels(
      final Continuation<? super List<OrphanChannelRow>> $completion) {
    // Finds (source_id, channel_id) pairs used by programs but missing from epg_channels, each
    // pair once through GROUP BY. Programs with a NULL source_id always appear, since c.source_id
    // = NULL is never true.
    final String _sql = "SELECT p.source_id AS source_id, p.channel_id AS channel_id FROM epg_programs p WHERE NOT EXISTS (SELECT 1 FROM epg_channels c WHERE c.source_id = p.source_id AND c.channel_id = p.channel_id) GROUP BY p.source_id, p.channel_id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OrphanChannelRow>>() {
      @Override
      @NonNull
      public List<OrphanChannelRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<OrphanChannelRow> _result = new ArrayList<OrphanChannelRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverterOrphanChannelRow(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are registered; every column maps to a plain string or number.
    return Collections.emptyList();
  }

  private EpgProgramEntity __entityCursorConverterEpgProgramEntity(@NonNull final Cursor cursor) {
    // Column indexes are looked up by name for each row, so the SELECT * order does not matter.
    // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "channel_id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
    final int _cursorIndexOfStartUtc = CursorUtil.getColumnIndexOrThrow(cursor, "start_utc");
    final int _cursorIndexOfEndUtc = CursorUtil.getColumnIndexOrThrow(cursor, "end_utc");
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(cursor, "source_id");
    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
    final long _tmpId;
    _tmpId = cursor.getLong(_cursorIndexOfId);
    final String _tmpChannel_id;
    _tmpChannel_id = cursor.getString(_cursorIndexOfChannelId);
    final String _tmpTitle;
    _tmpTitle = cursor.getString(_cursorIndexOfTitle);
    final String _tmpDescription;
    // Nullable columns are tested with isNull before reading; the others are read directly.
    if (cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final long _tmpStart_utc;
    _tmpStart_utc = cursor.getLong(_cursorIndexOfStartUtc);
    final long _tmpEnd_utc;
    _tmpEnd_utc = cursor.getLong(_cursorIndexOfEndUtc);
    final String _tmpSource_id;
    if (cursor.isNull(_cursorIndexOfSourceId)) {
      _tmpSource_id = null;
    } else {
      _tmpSource_id = cursor.getString(_cursorIndexOfSourceId);
    }
    final int _tmpPriority;
    _tmpPriority = cursor.getInt(_cursorIndexOfPriority);
    return new EpgProgramEntity(_tmpId,_tmpChannel_id,_tmpTitle,_tmpDescription,_tmpStart_utc,_tmpEnd_utc,_tmpSource_id,_tmpPriority);
  }

  private EpgChannelEntity __entityCursorConverterEpgChannelEntity(@NonNull final Cursor cursor) {
    final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "channel_id");
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(cursor, "source_id");
    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "display_name");
    final String _tmpChannel_id;
    _tmpChannel_id = cursor.getString(_cursorIndexOfChannelId);
    final String _tmpSource_id;
    _tmpSource_id = cursor.getString(_cursorIndexOfSourceId);
    final String _tmpDisplay_name;
    if (cursor.isNull(_cursorIndexOfDisplayName)) {
      _tmpDisplay_name = null;
    } else {
      _tmpDisplay_name = cursor.getString(_cursorIndexOfDisplayName);
    }
    return new EpgChannelEntity(_tmpChannel_id,_tmpSource_id,_tmpDisplay_name);
  }

  private EpgSourceMetaEntity __entityCursorConverterEpgSourceMetaEntity(@NonNull final Cursor cursor) {
    // Maps one epg_source_meta row, with the three validator strings kept nullable.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(cursor, "source_id");
    final int _cursorIndexOfEtag = CursorUtil.getColumnIndexOrThrow(cursor, "etag");
    final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(cursor, "last_modified");
    final int _cursorIndexOfContentSha256 = CursorUtil.getColumnIndexOrThrow(cursor, "content_sha256");
    final int _cursorIndexOfByteLength = CursorUtil.getColumnIndexOrThrow(cursor, "byte_length");
    final int _cursorIndexOfLastOkUtc = CursorUtil.getColumnIndexOrThrow(cursor, "last_ok_utc");
    final String _tmpSource_id;
    _tmpSource_id = cursor.getString(_cursorIndexOfSourceId);
    final String _tmpEtag;
    if (cursor.isNull(_cursorIndexOfEtag)) {
      _tmpEtag = null;
    } else {
      _tmpEtag = cursor.getString(_cursorIndexOfEtag);
    }
    final String _tmpLast_modified;
    if (cursor.isNull(_cursorIndexOfLastModified)) {
      _tmpLast_modified = null;
    } else {
      _tmpLast_modified = cursor.getString(_cursorIndexOfLastModified);
    }
    final String _tmpContent_sha256;
    if (cursor.isNull(_cursorIndexOfContentSha256)) {
      _tmpContent_sha256 = null;
    } else {
      _tmpContent_sha256 = cursor.getString(_cursorIndexOfContentSha256);
    }
    final long _tmpByte_length;
    _tmpByte_length = cursor.getLong(_cursorIndexOfByteLength);
    final long _tmpLast_ok_utc;
    _tmpLast_ok_utc = cursor.getLong(_cursorIndexOfLastOkUtc);
    return new EpgSourceMetaEntity(_tmpSource_id,_tmpEtag,_tmpLast_modified,_tmpContent_sha256,_tmpByte_length,_tmpLast_ok_utc);
  }

  private OrphanChannelRow __entityCursorConverterOrphanChannelRow(@NonNull final Cursor cursor) {
    // Reads the aliased columns of the orphan query; source_id can be NULL here, as it can on
    // programs.
    final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "channel_id");
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(cursor, "source_id");
    final String _tmpChannel_id;
    _tmpChannel_id = cursor.getString(_cursorIndexOfChannelId);
    final String _tmpSource_id;
    if (cursor.isNull(_cursorIndexOfSourceId)) {
      _tmpSource_id = null;
    } else {
      _tmpSource_id = cursor.getString(_cursorIndexOfSourceId);
    }
    return new OrphanChannelRow(_tmpChannel_id,_tmpSource_id);
  }
}
