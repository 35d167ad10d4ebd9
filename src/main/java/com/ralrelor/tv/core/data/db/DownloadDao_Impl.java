/*
 * Stores and queries rows of the download_queue table through Room, turning each row into a
 * DownloadEntity and back. Whole rows are written by one insertion adapter, and single-field
 * changes go through seven shared prepared UPDATE or DELETE statements, each run inside its own
 * transaction on the shared RoomDatabase. Reads that return entities acquire a pooled query, map
 * the 25 columns by name, and release the query when done. The observed flow instead keeps its
 * query and reruns it whenever the table changes. Callers see Kotlin suspend functions, and the
 * object needs only a RoomDatabase at construction, with no required call order afterwards.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements DownloadDao by holding one RoomDatabase and the statements built against it, with no
 * other mutable state, so concurrent callers share only the database and the pooled statements.
 * SharedSQLiteStatement hands its compiled statement to one holder at a time and creates a fresh
 * one when it is in use, so overlapping writes of the same kind do not overwrite each other's
 * bindings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  // The database that every statement, query, transaction and flow in this class runs against; it
  // is also passed to each helper so their compiled statements belong to the same database.
  private final RoomDatabase __db;

  // Writes a whole DownloadEntity as one row: createQuery supplies the insert SQL and bind fills
  // its 25 placeholders. upsert is its only caller in this class.
  private final EntityInsertionAdapter<DownloadEntity> __insertionAdapterOfDownloadEntity;

  // Reusable DELETE by id, used by deleteById; acquiring and releasing it around each call lets
  // the compiled statement be kept between calls instead of being recompiled.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Reusable UPDATE of status alone, used by setStatus; the error column is left as stored.
  private final SharedSQLiteStatement __preparedStmtOfSetStatus;

  // Reusable UPDATE of status and error together, used by setStatusWithError; a null error writes
  // NULL into the column.
  private final SharedSQLiteStatement __preparedStmtOfSetStatusWithError;

  // Reusable UPDATE of the byte counters, used by setProgress; total_bytes is only replaced when a
  // non-null total is bound.
  private final SharedSQLiteStatement __preparedStmtOfSetProgress;

  // Reusable UPDATE that writes both reminder flags at once, used by setReminderNotified.
  private final SharedSQLiteStatement __preparedStmtOfSetReminderNotified;

  // Reusable UPDATE of the two resume values, used by setResume.
  private final SharedSQLiteStatement __preparedStmtOfSetResume;

  // Reusable UPDATE of cloud_upload_session, used by setCloudUploadSession; a null session writes
  // NULL.
  private final SharedSQLiteStatement __preparedStmtOfSetCloudUploadSession;

  // Builds the insertion adapter and the seven shared statements once per instance. No SQL runs
  // here: each helper only supplies its text through createQuery, and that text is compiled and
  // executed later, when a DAO method acquires the statement.
  public DownloadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter pairs a fixed column list with a bind method. The position of each
    // column in the INSERT text must equal the index bind uses for it. Otherwise values land in
    // the wrong columns, and SQLite's loose typing may accept them without any error.
    this.__insertionAdapterOfDownloadEntity = new EntityInsertionAdapter<DownloadEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert: when the new row clashes with an existing row on
        // the primary key or another unique constraint, SQLite deletes the old row and inserts
        // this one. Every column comes from the entity, so a row whose received_bytes setProgress
        // advanced to 500, then upserted from an entity still holding 0, ends with 0.
        return "INSERT OR REPLACE INTO `download_queue` (`id`,`kind`,`status`,`label`,`source_url`,`dest_path`,`received_bytes`,`total_bytes`,`playlist_id`,`stream_id`,`series_id`,`episode_id`,`epg_channel_id`,`schedule_start_utc`,`schedule_end_utc`,`error`,`poster_url`,`created_at_utc`,`sort_order`,`notified5`,`notified_start`,`resume_position_ms`,`resume_byte_offset`,`cloud_upload_session`,`record_direct_to_cloud`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies the entity into the compiled statement using 1-based placeholder indexes, from 1
      // for id to 25 for record_direct_to_cloud, in the same order as the column list above.
      // Thirteen columns are bound unconditionally and twelve check for null first.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadEntity entity) {
        // id, kind, status and label are bound with bindString without a null check, so the entity
        // must supply text for them. dest_path at index 6 follows the same rule.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getKind());
        statement.bindString(3, entity.getStatus());
        statement.bindString(4, entity.getLabel());
        // Nullable text is written as SQL NULL. The readers below test isNull on the same column,
        // so a null goes in as NULL and comes back as null.
        if (entity.getSource_url() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSource_url());
        }
        statement.bindString(6, entity.getDest_path());
        // received_bytes is a primitive long and is bound directly; setProgress later changes it
        // in place without rewriting the rest of the row.
        statement.bindLong(7, entity.getReceived_bytes());
        // total_bytes may be unknown, so a null Long becomes NULL. The check must come before
        // bindLong, because passing a null Long where a primitive long is expected throws
        // NullPointerException during unboxing.
        if (entity.getTotal_bytes() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getTotal_bytes());
        }
        // playlist_id is optional text, stored as NULL when absent.
        if (entity.getPlaylist_id() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlaylist_id());
        }
        // stream_id, series_id and episode_id are optional numeric ids, each guarded by the same
        // null check before unboxing as total_bytes.
        if (entity.getStream_id() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getStream_id());
        }
        if (entity.getSeries_id() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getSeries_id());
        }
        if (entity.getEpisode_id() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getEpisode_id());
        }
        // epg_channel_id is optional text, stored as NULL when absent.
        if (entity.getEpg_channel_id() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getEpg_channel_id());
        }
        // The schedule window bounds are optional Longs. listActiveReminders and
        // listScheduledRecordings both require schedule_end_utc IS NOT NULL, so a row stored here
        // with a null end appears in neither list.
        if (entity.getSchedule_start_utc() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSchedule_start_utc());
        }
        if (entity.getSchedule_end_utc() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getSchedule_end_utc());
        }
        // error is optional text; setStatusWithError is the other path in this class that writes
        // it.
        if (entity.getError() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getError());
        }
        // poster_url is optional text, stored as NULL when absent.
        if (entity.getPoster_url() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPoster_url());
        }
        // created_at_utc and sort_order are primitive longs. sort_order is the column that
        // observeAll, listAll and nextQueued order by, and maxSortOrder reads its largest value.
        statement.bindLong(18, entity.getCreated_at_utc());
        statement.bindLong(19, entity.getSort_order());
        // SQLite has no boolean type, so notified5 is stored as 1 for true and 0 for false. The
        // readers convert back with value != 0, so any other nonzero number in the column also
        // reads as true.
        final int _tmp = entity.getNotified5() ? 1 : 0;
        statement.bindLong(20, _tmp);
        // notified_start uses the same 1/0 encoding; setReminderNotified later rewrites this flag
        // together with notified5.
        final int _tmp_1 = entity.getNotified_start() ? 1 : 0;
        statement.bindLong(21, _tmp_1);
        // The two resume values are primitive longs bound without checks; setResume later updates
        // them as a pair.
        statement.bindLong(22, entity.getResume_position_ms());
        statement.bindLong(23, entity.getResume_byte_offset());
        // cloud_upload_session is optional text; setCloudUploadSession can change or clear it
        // later without rewriting the row.
        if (entity.getCloud_upload_session() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getCloud_upload_session());
        }
        // record_direct_to_cloud closes the list at index 25 with the same 1/0 encoding. Adding a
        // column means extending the INSERT text, this bind method and each cursor mapping below
        // in step.
        final int _tmp_2 = entity.getRecord_direct_to_cloud() ? 1 : 0;
        statement.bindLong(25, _tmp_2);
      }
    };
    // Each SharedSQLiteStatement below overrides only createQuery; the base class compiles that
    // text when the statement is acquired and keeps it for later reuse.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes by id; when no row matches, it changes nothing and raises no error.
        final String _query = "DELETE FROM download_queue WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The placeholders are status first and id second, the reverse of setStatus's parameter
        // order, so that method binds status to index 1.
        final String _query = "UPDATE download_queue SET status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStatusWithError = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Three placeholders: status, error, id. Changing both columns in one statement means no
        // reader can see the new status paired with the old error text.
        final String _query = "UPDATE download_queue SET status = ?, error = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE(?, total_bytes) gives the bound value when it is non-null and the stored value
        // otherwise. With a stored total of 1000, binding (500, NULL) leaves 500 and 1000, and
        // binding (600, 2000) leaves 600 and 2000. A known total cannot be set back to NULL
        // through this statement.
        final String _query = "UPDATE download_queue SET received_bytes = ?, total_bytes = COALESCE(?, total_bytes) WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetReminderNotified = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both flags are assigned on every execution, so this statement has no way to change one
        // flag and keep the other as stored.
        final String _query = "UPDATE download_queue SET notified5 = ?, notified_start = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetResume = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both resume values are assigned together, so a caller with only a new position must
        // still pass the byte offset it wants to keep.
        final String _query = "UPDATE download_queue SET resume_position_ms = ?, resume_byte_offset = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetCloudUploadSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One nullable value and the id; binding NULL clears the session.
        final String _query = "UPDATE download_queue SET cloud_upload_session = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces the whole row from the entity. The Continuation parameter and Object
  // return are how a Kotlin suspend function appears in Java: CoroutinesRoom.execute returns the
  // finished Unit or a suspension marker and resumes the coroutine when the callable completes.
  @Override
  public Object upsert(final DownloadEntity row, final Continuation<? super Unit> $completion) {
    // The true argument tells Room that the callable performs a transaction, which Room uses when
    // choosing how to run it. The callable still opens and closes the transaction itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert runs inside an explicit transaction, so a failure partway through leaves the
        // table unchanged. beginTransaction must be paired with the endTransaction in the finally
        // block, which is why the try starts immediately after it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadEntity.insert(row);
          // Marks the transaction for commit. If insert throws, this line is skipped and
          // endTransaction rolls the insert back before the exception reaches the caller.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Commits when setTransactionSuccessful ran and rolls back otherwise; it runs on both
          // paths so no transaction is left open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the given id, using the same acquire, bind, transaction and release
  // sequence as the UPDATE methods below.
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, or a fresh one if another call holds
        // it, so concurrent deletes do not overwrite each other's bound id.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction opens; binding only fills the statement object
        // and does not touch the table.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows affected, and that number is dropped
            // here, so a missing id and a successful delete look the same to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // release returns the statement to the shared slot after the transaction has ended. It
          // sits in the outer finally so it runs whether the delete commits or throws.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets only the status text of one row. Any stored error stays, so a failed row moved back to
  // another status with this method keeps its old message; setStatusWithError with a null error
  // clears it.
  @Override
  public Object setStatus(final String id, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStatus.acquire();
        int _argIndex = 1;
        // Index 1 is the SET placeholder and index 2 the WHERE placeholder, so status is bound
        // first even though id comes first in the signature.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // An id with no row updates zero rows and returns normally, so this call cannot tell a
            // caller that the id was stale.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets status and error for one row in a single UPDATE, inside its own transaction like the
  // other write methods.
  @Override
  public Object setStatusWithError(final String id, final String status, final String error,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStatusWithError.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        // A null error becomes NULL, clearing any earlier message; a non-null error overwrites it.
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, error);
        }
        _argIndex = 3;
        // id takes the last placeholder because it sits in the WHERE clause, after both SET
        // values.
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetStatusWithError.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records download progress for one row. received always overwrites received_bytes, but total
  // only overwrites total_bytes when non-null, so a caller that learns the size once can keep
  // passing null afterwards.
  @Override
  public Object setProgress(final String id, final long received, final Long total,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetProgress.acquire();
        int _argIndex = 1;
        // received is a primitive, so it is written exactly as given, including 0 or a value above
        // the stored total; nothing here compares the two.
        _stmt.bindLong(_argIndex, received);
        _argIndex = 2;
        // A null total binds NULL, and the COALESCE in the SQL turns that into keeping the stored
        // total. This differs from upsert, where a null total stores NULL.
        if (total == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, total);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetProgress.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes the two reminder flags for one row: n5 goes to notified5 and nStart to notified_start,
  // each as 1 or 0. With stored flags (1, 0), a call with (false, true) leaves (0, 1), so a caller
  // that only wants to mark the start must pass true for n5 to keep the earlier flag.
  @Override
  public Object setReminderNotified(final String id, final boolean n5, final boolean nStart,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetReminderNotified.acquire();
        int _argIndex = 1;
        // Booleans become 1 or 0 to match the insert adapter's encoding and the != 0 test the
        // readers apply.
        final int _tmp = n5 ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = nStart ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetReminderNotified.release(_stmt);
        }
      }
    }, $completion);
  }

  // Saves a resume point for one row: positionMs goes to resume_position_ms and byteOffset to
  // resume_byte_offset. Both are primitives, so neither can be left unchanged by passing null.
  @Override
  public Object setResume(final String id, final long positionMs, final long byteOffset,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetResume.acquire();
        int _argIndex = 1;
        // The binding order follows the SET clause: position at 1, byte offset at 2, id at 3.
        _stmt.bindLong(_argIndex, positionMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, byteOffset);
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetResume.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores or clears the cloud upload session text for one row, inside its own transaction.
  @Override
  public Object setCloudUploadSession(final String id, final String sessionUri,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetCloudUploadSession.acquire();
        int _argIndex = 1;
        // A null sessionUri writes NULL, which drops a stored session; the readers then return
        // null for that field.
        if (sessionUri == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, sessionUri);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetCloudUploadSession.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the whole queue in sort_order order and emits again after the table
  // changes. No query runs until the flow is collected, and each emission is a new list built by a
  // fresh query.
  @Override
  public Flow<List<DownloadEntity>> observeAll() {
    // Ascending sort_order puts the smallest value first. Rows that share a sort_order come back
    // in whatever order SQLite produces, because there is no second sort key.
    final String _sql = "SELECT * FROM download_queue ORDER BY sort_order ASC";
    // The query is acquired once, outside the callable, and reused on every rerun. That is why it
    // is released in finalize rather than after the first query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlow watches the listed table through Room's invalidation tracking, so a committed
    // change to download_queue rows made through this database triggers another call() and a new
    // emission. The false argument marks the read as needing no transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"download_queue"}, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        // Runs the SELECT; the cursor must be closed in the finally block below because an open
        // cursor holds database resources.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, so the order of SELECT *
          // columns does not matter. getColumnIndexOrThrow throws IllegalArgumentException when a
          // name is missing, so a renamed column fails at read time instead of yielding misplaced
          // data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          // The list's capacity is set to the cursor's row count so it does not grow while
          // filling. With no rows the result is an empty list, not null.
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          // moveToNext starts from before the first row, so the loop visits each row once and
          // stops after the last.
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            // id, kind, status, label and dest_path are read with getString without a null check,
            // matching the insert path that binds them unconditionally.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            // Nullable text columns test isNull before reading, so a stored NULL becomes a Java
            // null.
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            // received_bytes is read as a primitive; setProgress is the method that updates it in
            // place.
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            // Numeric nullable columns need the isNull test because getLong cannot report NULL and
            // returns 0 for it; without the test, an unknown total_bytes would read as a real
            // total of 0.
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            // stream_id, series_id and episode_id use the same isNull-then-getLong pattern, so
            // each stays null when the row has no such id.
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            // The schedule bounds stay nullable on read, so a row without a window yields null
            // rather than a timestamp of 0.
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            // error comes back null when setStatusWithError last wrote a null or the row was
            // inserted without one.
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            // created_at_utc and sort_order are non-null primitives; sort_order is also the key
            // this query ordered by.
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            // Flags are read with getInt and turned into booleans with != 0, so 1 reads as true
            // and 0 as false, mirroring the insert encoding.
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            // The resume pair is read as primitives; setResume writes them together.
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            // cloud_upload_session keeps NULL as null, so a cleared session stays distinct from an
            // empty string.
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            // record_direct_to_cloud is decoded the same way as the reminder flags.
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            // The constructor takes the 25 values by position, in the table's column order.
            // Swapping two values of the same type, such as two Longs, would compile and silently
            // misplace data.
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
            _result.add(_item);
          }
          // The list goes back to the flow, which emits it; the finally block closes the cursor
          // before the value leaves call().
          return _result;
        } finally {
          // Only the cursor is closed here; the query stays with the callable so the next rerun
          // can execute it again.
          _cursor.close();
        }
      }

      // finalize returns the query to Room's pool once the garbage collector reclaims the
      // callable, which happens after collection of the flow has ended and the callable is no
      // longer referenced, not at a fixed moment.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a one-time snapshot of the queue in sort_order order, with the same row mapping as
  // observeAll, as a suspend call that finishes after one query.
  @Override
  public Object listAll(final Continuation<? super List<DownloadEntity>> $completion) {
    final String _sql = "SELECT * FROM download_queue ORDER BY sort_order ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument marks the read as needing no transaction. Unlike the flow, this callable
    // runs once, so it releases the query itself.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          // Rows are mapped with the same rules per column as in observeAll, so a change to the
          // entity or the table must be repeated here and in each reader below.
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
            _result.add(_item);
          }
          // An empty table gives an empty list here, never null.
          return _result;
        } finally {
          // The cursor is closed first and the query released second, so both resources are
          // returned whether mapping succeeded or threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one row by id and returns it, or null when no row has that id.
  @Override
  public Object getById(final String id, final Continuation<? super DownloadEntity> $completion) {
    final String _sql = "SELECT * FROM download_queue WHERE id = ?";
    // The pooled query is acquired with room for one argument, and the id is bound before the
    // callable is handed to CoroutinesRoom, so the callable only executes it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadEntity>() {
      @Override
      @Nullable
      public DownloadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          final DownloadEntity _result;
          // moveToFirst returns false on an empty result, which takes the null branch. With a
          // match, only the first row is read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            // Uses the same positional construction of 25 values as the list readers.
            _result = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
          } else {
            // No matching id yields null, as the @Nullable on call() indicates.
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

  // Picks the next row to process: the lowest sort_order among rows whose status is queued,
  // scheduled or cloud_queued, or null when none exists.
  @Override
  public Object nextQueued(final Continuation<? super DownloadEntity> $completion) {
    // Because of the status list and LIMIT 1, a running row is never returned here. For rows with
    // sort_order 3 (running), 5 (queued) and 8 (scheduled), only 5 and 8 qualify and the row at 5
    // is returned.
    final String _sql = "SELECT * FROM download_queue WHERE status IN ('queued','scheduled','cloud_queued') ORDER BY sort_order ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadEntity>() {
      @Override
      @Nullable
      public DownloadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          final DownloadEntity _result;
          // Only the first row of the ordered result is mapped; an empty result returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            // The entity built here is the one the caller receives as next in line; no status is
            // changed by reading it.
            _result = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both resources are returned on every path, including when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one row whose status is running, or null when no row has that status.
  @Override
  public Object currentRunning(final Continuation<? super DownloadEntity> $completion) {
    // There is no ORDER BY, so if more than one row is running, SQL does not define which one
    // comes back.
    final String _sql = "SELECT * FROM download_queue WHERE status = 'running' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadEntity>() {
      @Override
      @Nullable
      public DownloadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          final DownloadEntity _result;
          // Only the first row is read, matching the LIMIT 1 in the query.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _result = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the one-shot query released as in the other single-row
          // readers.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every row whose status is cloud_error. nextQueued and listActiveByKind do not match this
  // status.
  @Override
  public Object listFailedUploads(final Continuation<? super List<DownloadEntity>> $completion) {
    // There is no ORDER BY, so the list comes back in whatever order SQLite returns; an empty list
    // means no row has that status.
    final String _sql = "SELECT * FROM download_queue WHERE status = 'cloud_error'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          // The list is presized to the number of matching rows.
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing and releasing here follow the same order as in listAll.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists the rows of one kind whose status is scheduled, queued or running.
  @Override
  public Object listActiveByKind(final String kind,
      final Continuation<? super List<DownloadEntity>> $completion) {
    // The kind is bound as a parameter, not written into the SQL text. The status set differs from
    // nextQueued's: running is included and cloud_queued is not, so a kind whose only row is
    // cloud_queued gives an empty list here.
    final String _sql = "SELECT * FROM download_queue WHERE kind = ? AND status IN ('scheduled','queued','running')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The kind is bound to the acquired query before the callable is scheduled; the callable
    // releases the query after use.
    _statement.bindString(_argIndex, kind);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          // There is no ORDER BY, so the order of the rows in this list is left to SQLite.
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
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

  // Lists reminder rows whose schedule window has not yet ended at nowUtc, whatever their status.
  @Override
  public Object listActiveReminders(final long nowUtc,
      final Continuation<? super List<DownloadEntity>> $completion) {
    // schedule_end_utc must be non-null and strictly greater than nowUtc: with an end of 1000, a
    // nowUtc of 999 includes the row and 1000 excludes it. NULL > ? is not true in SQL, so the IS
    // NOT NULL test states explicitly what the comparison already requires.
    final String _sql = "SELECT * FROM download_queue WHERE kind = 'reminder' AND schedule_end_utc IS NOT NULL AND schedule_end_utc > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // nowUtc must use the same unit and time base as the stored schedule_end_utc values, because
    // the comparison is a plain integer comparison.
    _statement.bindLong(_argIndex, nowUtc);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both resources are returned after mapping, as in the other list readers.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists recording rows still waiting to run, ordered by start time.
  @Override
  public Object listScheduledRecordings(final long nowUtc,
      final Continuation<? super List<DownloadEntity>> $completion) {
    // Rows must have kind recording, status scheduled and an end strictly after nowUtc, so a
    // recording whose window has begun but not ended is still listed while its status stays
    // scheduled. In ascending order SQLite sorts NULL before other values, so rows without a start
    // time come first.
    final String _sql = "SELECT * FROM download_queue WHERE kind = 'recording' AND status = 'scheduled' AND schedule_end_utc IS NOT NULL AND schedule_end_utc > ? ORDER BY schedule_start_utc ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // nowUtc is bound as the single argument, compared against schedule_end_utc only.
    _statement.bindLong(_argIndex, nowUtc);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfSourceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
          final int _cursorIndexOfDestPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dest_path");
          final int _cursorIndexOfReceivedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "received_bytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "series_id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
          final int _cursorIndexOfScheduleStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_start_utc");
          final int _cursorIndexOfScheduleEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_end_utc");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_utc");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfNotified5 = CursorUtil.getColumnIndexOrThrow(_cursor, "notified5");
          final int _cursorIndexOfNotifiedStart = CursorUtil.getColumnIndexOrThrow(_cursor, "notified_start");
          final int _cursorIndexOfResumePositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_position_ms");
          final int _cursorIndexOfResumeByteOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_byte_offset");
          final int _cursorIndexOfCloudUploadSession = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_upload_session");
          final int _cursorIndexOfRecordDirectToCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "record_direct_to_cloud");
          // The returned list keeps the schedule_start_utc order from the query, not the
          // sort_order used by the queue readers.
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpSource_url;
            if (_cursor.isNull(_cursorIndexOfSourceUrl)) {
              _tmpSource_url = null;
            } else {
              _tmpSource_url = _cursor.getString(_cursorIndexOfSourceUrl);
            }
            final String _tmpDest_path;
            _tmpDest_path = _cursor.getString(_cursorIndexOfDestPath);
            final long _tmpReceived_bytes;
            _tmpReceived_bytes = _cursor.getLong(_cursorIndexOfReceivedBytes);
            final Long _tmpTotal_bytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotal_bytes = null;
            } else {
              _tmpTotal_bytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final String _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final Long _tmpStream_id;
            if (_cursor.isNull(_cursorIndexOfStreamId)) {
              _tmpStream_id = null;
            } else {
              _tmpStream_id = _cursor.getLong(_cursorIndexOfStreamId);
            }
            final Long _tmpSeries_id;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeries_id = null;
            } else {
              _tmpSeries_id = _cursor.getLong(_cursorIndexOfSeriesId);
            }
            final Long _tmpEpisode_id;
            if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
              _tmpEpisode_id = null;
            } else {
              _tmpEpisode_id = _cursor.getLong(_cursorIndexOfEpisodeId);
            }
            final String _tmpEpg_channel_id;
            if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
              _tmpEpg_channel_id = null;
            } else {
              _tmpEpg_channel_id = _cursor.getString(_cursorIndexOfEpgChannelId);
            }
            final Long _tmpSchedule_start_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleStartUtc)) {
              _tmpSchedule_start_utc = null;
            } else {
              _tmpSchedule_start_utc = _cursor.getLong(_cursorIndexOfScheduleStartUtc);
            }
            final Long _tmpSchedule_end_utc;
            if (_cursor.isNull(_cursorIndexOfScheduleEndUtc)) {
              _tmpSchedule_end_utc = null;
            } else {
              _tmpSchedule_end_utc = _cursor.getLong(_cursorIndexOfScheduleEndUtc);
            }
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final String _tmpPoster_url;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPoster_url = null;
            } else {
              _tmpPoster_url = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final long _tmpCreated_at_utc;
            _tmpCreated_at_utc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
            final long _tmpSort_order;
            _tmpSort_order = _cursor.getLong(_cursorIndexOfSortOrder);
            final boolean _tmpNotified5;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotified5);
            _tmpNotified5 = _tmp != 0;
            final boolean _tmpNotified_start;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifiedStart);
            _tmpNotified_start = _tmp_1 != 0;
            final long _tmpResume_position_ms;
            _tmpResume_position_ms = _cursor.getLong(_cursorIndexOfResumePositionMs);
            final long _tmpResume_byte_offset;
            _tmpResume_byte_offset = _cursor.getLong(_cursorIndexOfResumeByteOffset);
            final String _tmpCloud_upload_session;
            if (_cursor.isNull(_cursorIndexOfCloudUploadSession)) {
              _tmpCloud_upload_session = null;
            } else {
              _tmpCloud_upload_session = _cursor.getString(_cursorIndexOfCloudUploadSession);
            }
            final boolean _tmpRecord_direct_to_cloud;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecordDirectToCloud);
            _tmpRecord_direct_to_cloud = _tmp_2 != 0;
            _item = new DownloadEntity(_tmpId,_tmpKind,_tmpStatus,_tmpLabel,_tmpSource_url,_tmpDest_path,_tmpReceived_bytes,_tmpTotal_bytes,_tmpPlaylist_id,_tmpStream_id,_tmpSeries_id,_tmpEpisode_id,_tmpEpg_channel_id,_tmpSchedule_start_utc,_tmpSchedule_end_utc,_tmpError,_tmpPoster_url,_tmpCreated_at_utc,_tmpSort_order,_tmpNotified5,_tmpNotified_start,_tmpResume_position_ms,_tmpResume_byte_offset,_tmpCloud_upload_session,_tmpRecord_direct_to_cloud);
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

  // Returns the largest sort_order in the queue, or 0 when the table is empty.
  @Override
  public Object maxSortOrder(final Continuation<? super Long> $completion) {
    // MAX over no rows is NULL, and COALESCE turns it into 0. With sort orders 2, 7 and 4 the
    // result is 7. A table whose sort orders are all negative returns the largest negative value,
    // not 0.
    final String _sql = "SELECT COALESCE(MAX(sort_order), 0) FROM download_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The callable returns a boxed Long to match the suspend function's Long result type.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The aggregate query yields one row, and its single value is read as a long from column
          // 0.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getLong(0);
          } else {
            // The fallback 0 matches the COALESCE default if the cursor has no row.
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to text, a long or an int-encoded boolean
  // handled directly in the code above, so Room needs no type converters for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
