package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Display order is lowest sort_order first.
     */
    @Query("SELECT * FROM download_queue ORDER BY sort_order ASC")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM download_queue ORDER BY sort_order ASC")
    suspend fun listAll(): List<DownloadEntity>

    @Query("SELECT * FROM download_queue WHERE id = :id")
    suspend fun getById(id: String): DownloadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: DownloadEntity)

    @Query("DELETE FROM download_queue WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * A null total keeps the size that was already known.
     */
    @Query("UPDATE download_queue SET received_bytes = :received, total_bytes = COALESCE(:total, total_bytes) WHERE id = :id")
    suspend fun setProgress(id: String, received: Long, total: Long?)

    @Query("UPDATE download_queue SET resume_position_ms = :positionMs, resume_byte_offset = :byteOffset WHERE id = :id")
    suspend fun setResume(id: String, positionMs: Long, byteOffset: Long)

    /**
     * Leaves any stored error as it is. Use setStatusWithError to set or clear it.
     */
    @Query("UPDATE download_queue SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: String)

    @Query("UPDATE download_queue SET status = :status, error = :error WHERE id = :id")
    suspend fun setStatusWithError(id: String, status: String, error: String?)

    /**
     * Both flags are written together. Pass the current value of the flag not being changed, or it
     * is reset.
     */
    @Query("UPDATE download_queue SET notified5 = :n5, notified_start = :nStart WHERE id = :id")
    suspend fun setReminderNotified(id: String, n5: Boolean, nStart: Boolean)

    /** Reminder rows whose end time is after [nowUtc]. */
    @Query("SELECT * FROM download_queue WHERE kind = 'reminder' AND schedule_end_utc IS NOT NULL AND schedule_end_utc > :nowUtc")
    suspend fun listActiveReminders(nowUtc: Long): List<DownloadEntity>

    /** Scheduled recordings whose end time is after [nowUtc], earliest start first. */
    @Query("SELECT * FROM download_queue WHERE kind = 'recording' AND status = 'scheduled' AND schedule_end_utc IS NOT NULL AND schedule_end_utc > :nowUtc ORDER BY schedule_start_utc ASC")
    suspend fun listScheduledRecordings(nowUtc: Long): List<DownloadEntity>

    /** First queued, scheduled or cloud-queued row of any kind, by sort order. */
    @Query("SELECT * FROM download_queue WHERE status IN ('queued','scheduled','cloud_queued') ORDER BY sort_order ASC LIMIT 1")
    suspend fun nextQueued(): DownloadEntity?

    @Query("SELECT * FROM download_queue WHERE status = 'running' LIMIT 1")
    suspend fun currentRunning(): DownloadEntity?

    /** Scheduled, queued or running rows of a given [kind]. */
    @Query("SELECT * FROM download_queue WHERE kind = :kind AND status IN ('scheduled','queued','running')")
    suspend fun listActiveByKind(kind: String): List<DownloadEntity>

    /** Rows whose cloud upload failed. */
    @Query("SELECT * FROM download_queue WHERE status = 'cloud_error'")
    suspend fun listFailedUploads(): List<DownloadEntity>

    /**
     * Counts every row and is 0 when there are none. For example, queued rows at 3 and 7 plus a
     * finished row at 10 give 10.
     */
    @Query("SELECT COALESCE(MAX(sort_order), 0) FROM download_queue")
    suspend fun maxSortOrder(): Long

    @Query("UPDATE download_queue SET cloud_upload_session = :sessionUri WHERE id = :id")
    suspend fun setCloudUploadSession(id: String, sessionUri: String?)
}
