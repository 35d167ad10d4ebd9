package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Display order is lowest sort_order first, then newest first within a tie. nextQueued breaks
     * ties oldest first, so the top of this list is not always the next row to run.
     */
    @Query("SELECT * FROM download ORDER BY sort_order ASC, created_at_utc DESC")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM download ORDER BY sort_order ASC, created_at_utc DESC")
    suspend fun listAll(): List<DownloadEntity>

    @Query("SELECT * FROM download WHERE id = :id")
    suspend fun getById(id: String): DownloadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: DownloadEntity)

    @Query("DELETE FROM download WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Both columns are always written. Passing null for total clears a size that was already
     * known.
     */
    @Query("UPDATE download SET received_bytes = :received, total_bytes = :total WHERE id = :id")
    suspend fun setProgress(id: String, received: Long, total: Long?)

    @Query("UPDATE download SET resume_position_ms = :positionMs, resume_byte_offset = :byteOffset WHERE id = :id")
    suspend fun setResume(id: String, positionMs: Long, byteOffset: Long)

    /**
     * Clears any stored error. Use setStatusWithError to keep a message.
     */
    @Query("UPDATE download SET status = :status, error = NULL WHERE id = :id")
    suspend fun setStatus(id: String, status: String)

    @Query("UPDATE download SET status = :status, error = :error WHERE id = :id")
    suspend fun setStatusWithError(id: String, status: String, error: String)

    /**
     * Both flags are written together. Pass the current value of the flag not being changed, or it
     * is reset.
     */
    @Query("UPDATE download SET notified5 = :n5, notified_start = :nStart WHERE id = :id")
    suspend fun setReminderNotified(id: String, n5: Boolean, nStart: Boolean)

    /** Scheduled reminder rows whose start time is at or before [nowUtc]. */
    @Query("SELECT * FROM download WHERE status = 'scheduled' AND schedule_start_utc IS NOT NULL AND schedule_start_utc <= :nowUtc AND (kind = 'iptv_reminder' OR kind = 'vod_epg_reminder' OR kind = 'series_episode')")
    suspend fun listActiveReminders(nowUtc: Long): List<DownloadEntity>

    /** Scheduled or running recordings whose end time is at or before [nowUtc]. */
    @Query("SELECT * FROM download WHERE kind = 'scheduled' AND status IN ('scheduled','running') AND schedule_end_utc IS NOT NULL AND schedule_end_utc <= :nowUtc")
    suspend fun listScheduledRecordings(nowUtc: Long): List<DownloadEntity>

    /** First queued row of any kind, by sort order then creation time. */
    @Query("SELECT * FROM download WHERE status = 'queued' ORDER BY sort_order ASC, created_at_utc ASC LIMIT 1")
    suspend fun nextQueued(): DownloadEntity?

    @Query("SELECT * FROM download WHERE status = 'running' LIMIT 1")
    suspend fun currentRunning(): DownloadEntity?

    /** Currently-running rows of a given [kind]. */
    @Query("SELECT * FROM download WHERE status = 'running' AND kind = :kind")
    suspend fun listActiveByKind(kind: String): List<DownloadEntity>

    /** Cloud-upload rows with a source URL that are in the error or queued state. */
    @Query("SELECT * FROM download WHERE kind = 'cloud_upload' AND source_url IS NOT NULL AND (status = 'error' OR status = 'queued')")
    suspend fun listFailedUploads(): List<DownloadEntity>

    /**
     * Counts only queued or running rows and is null when there are none. For example, queued rows
     * at 3 and 7 plus a finished row at 10 give 7.
     */
    @Query("SELECT MAX(sort_order) FROM download WHERE status IN ('queued','running')")
    suspend fun maxSortOrder(): Long?

    @Query("UPDATE download SET cloud_upload_session = :sessionUri WHERE id = :id")
    suspend fun setCloudUploadSession(id: String, sessionUri: String)
}
