package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per item the user wants to download, record or be reminded of.
 */
@Entity(tableName = "download_queue")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val status: String,
    val label: String,
    /** URL to fetch, if any. */
    val source_url: String?,
    /** Absolute file path on disk. */
    val dest_path: String,
    val received_bytes: Long = 0,
    val total_bytes: Long? = null,
    /** Owning playlist, if any. */
    val playlist_id: String?,
    /** Source-specific ids linking the row back to its content. */
    val stream_id: Long? = null,
    val series_id: Long? = null,
    val episode_id: Long? = null,
    val epg_channel_id: String? = null,
    /** Scheduled start, unix seconds UTC. */
    val schedule_start_utc: Long? = null,
    val schedule_end_utc: Long? = null,
    val error: String? = null,
    val poster_url: String? = null,
    val created_at_utc: Long = System.currentTimeMillis() / 1000,
    val sort_order: Long = 0,
    /** Set true once the "5 min before" notification has fired. */
    val notified5: Boolean = false,
    /** Set true once the "starting now" notification has fired. */
    val notified_start: Boolean = false,
    /** Playback position saved for resuming. */
    val resume_position_ms: Long = 0,
    /** Byte offset to resume the transfer from. */
    val resume_byte_offset: Long = 0,
    /** Cloud-upload session URI, kept so an upload can be resumed. */
    val cloud_upload_session: String? = null,
    /** Per-row choice to record straight to cloud. */
    val record_direct_to_cloud: Boolean = false,
)
