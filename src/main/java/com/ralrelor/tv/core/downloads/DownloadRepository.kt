/*
 * Keeps a queue of downloads, recordings and reminders as DownloadEntity rows in the Room
 * DownloadDao, and moves every DAO and file-system call onto Dispatchers.IO. The enqueue methods
 * resolve a source URL where the item is playable, pick a free file name under the app's movies
 * folder, and append the row through insert so it lands at the end of the sort order. Catch-up,
 * recording and reminder enqueues resolve the Xtream account through SettingsNormalizer, and the
 * catch-up and recording paths also look up the channel in the cached live table. Later status
 * changes such as stop, resume, retry and cloud upload read the row first and change it only when
 * its current kind and status allow it.
 */
package com.ralrelor.tv.core.downloads

import android.content.Context
import android.os.Environment
import com.ralrelor.tv.core.data.db.DownloadDao
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.CatchupStream
import com.ralrelor.tv.core.xtream.LiveStreamDto
import com.ralrelor.tv.core.xtream.StreamUrlBuilder
import com.ralrelor.tv.core.xtream.VodRepository
import com.ralrelor.tv.core.xtream.XtreamApi
import com.ralrelor.tv.core.xtream.XtreamCatchup
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Entry point for enqueueing downloads, recordings and reminders. VOD play
 * URLs are resolved via [VodRepository].
 */
class DownloadRepository(
    private val context: Context,
    private val settings: SettingsRepository,
    private val vod: VodRepository,
    db: RalreLorDatabase = RalreLorDatabase.get(context),
) {
    /**
     * Taken from the db constructor parameter, so another database can be supplied. The
     * live-channel lookups below still go through RalreLorDatabase.get(context).
     */
    private val dao: DownloadDao = db.downloadDao()

    /**
     * Returns the DAO flow as it is, without switching it to Dispatchers.IO, so collectors see
     * each change to the table.
     */
    fun observeAll(): Flow<List<DownloadEntity>> = dao.observeAll()

    /**
     * These wrappers only move the DAO call onto Dispatchers.IO. Unlike the status methods further
     * down, they make no check on kind or current status.
     */
    suspend fun listAll(): List<DownloadEntity> = withContext(Dispatchers.IO) { dao.listAll() }
    suspend fun getById(id: String): DownloadEntity? = withContext(Dispatchers.IO) { dao.getById(id) }
    suspend fun nextQueued(): DownloadEntity? = withContext(Dispatchers.IO) { dao.nextQueued() }
    suspend fun setStatus(id: String, status: String) = withContext(Dispatchers.IO) {
        dao.setStatus(id, status)
    }
    /**
     * Passing a null error clears any earlier message along with the status change, as retry and
     * resume do.
     */
    suspend fun setStatusWithError(id: String, status: String, error: String?) = withContext(Dispatchers.IO) {
        dao.setStatusWithError(id, status, error)
    }
    /**
     * total is nullable and is passed through as given when the full size is not known.
     */
    suspend fun setProgress(id: String, received: Long, total: Long?) = withContext(Dispatchers.IO) {
        dao.setProgress(id, received, total)
    }
    /**
     * Stores both a playback position in milliseconds and a byte offset, so either can be used to
     * pick up where the transfer stopped.
     */
    suspend fun saveResume(id: String, positionMs: Long, byteOffset: Long) = withContext(Dispatchers.IO) {
        dao.setResume(id, positionMs, byteOffset)
    }
    suspend fun setCloudUploadSession(id: String, sessionUri: String?) = withContext(Dispatchers.IO) {
        dao.setCloudUploadSession(id, sessionUri)
    }

    /**
     * If resolving the play URL throws, no file name is chosen and no row is inserted. When
     * playlistId is null, the row falls back to the last playlist saved in settings.
     */
    suspend fun enqueueMovie(
        playlistId: String?, streamId: Long, movieName: String,
        posterUrl: String?, containerExtension: String?,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        val url = vod.resolveMoviePlayUrl(playlistId, streamId)
        val ext = (containerExtension ?: extFromUrl(url) ?: "").trimStart(*charArrayOf())
        // uniqueFile only checks which names already exist on disk; it does not create the file.
        val file = uniqueFile(downloadsDir(), sanitizeFileName(movieName), ext)
        val row = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "movie",
            status = "queued",
            label = movieName,
            source_url = url,
            dest_path = file.absolutePath,
            playlist_id = playlistId ?: settings.load().lastPlaylistId,
            stream_id = streamId,
            poster_url = posterUrl,
        )
        insert(row)
    }

    /**
     * Same flow as enqueueMovie, but the URL comes from the episode id and the file goes in the
     * "series" subfolder.
     */
    suspend fun enqueueEpisode(
        playlistId: String?,
        seriesName: String,
        seriesId: Long,
        episodeId: Long,
        season: Int,
        episodeNum: Int,
        episodeTitle: String,
        containerExtension: String?,
        posterUrl: String?,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        val url = vod.resolveEpisodePlayUrl(playlistId, episodeId)
        val ext = (containerExtension ?: extFromUrl(url) ?: "").trimStart(*charArrayOf())
        val label = "$seriesName$season$episodeNum$episodeTitle"
        // pad makes season 1, episode 5 read "01" and "05". Two-digit numbers such as 12 are left
        // as they are.
        val safeBase = "${sanitizeFileName(seriesName)}${pad(season)}${pad(episodeNum)}_${sanitizeFileName(episodeTitle)}"
        val file = uniqueFile(downloadsDir("series"), safeBase, ext)
        val row = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "episode",
            status = "queued",
            label = label,
            source_url = url,
            dest_path = file.absolutePath,
            playlist_id = playlistId ?: settings.load().lastPlaylistId,
            series_id = seriesId,
            episode_id = episodeId,
            poster_url = posterUrl,
        )
        insert(row)
    }

    /**
     * Used for URLs the caller already has. No playlist is stored, and kind and subDir come
     * straight from the caller.
     */
    suspend fun enqueueDirect(
        label: String,
        sourceUrl: String,
        posterUrl: String?,
        containerExtension: String?,
        kind: String,
        subDir: String?,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        val ext = containerExtension
            ?: extFromUrl(sourceUrl)
            ?: "mp4"
        // Leading dots are dropped, so ".mkv" becomes "mkv" and the name does not end up with a
        // double dot.
        val file = uniqueFile(downloadsDir(subDir), sanitizeFileName(label), ext.trimStart('.'))
        val row = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = kind,
            status = "queued",
            label = label,
            source_url = sourceUrl,
            dest_path = file.absolutePath,
            playlist_id = null,
            poster_url = posterUrl,
        )
        insert(row)
    }

    /**
     * Queue a catch-up (timeshift) download of a programme that has already
     * aired. The programme's start and end times are stored in
     * `schedule_start_utc` / `schedule_end_utc`.
     */
    suspend fun enqueueCatchup(
        playlistId: String?,
        streamId: Long,
        channelName: String,
        programmeTitle: String,
        startUtc: Long,
        endUtc: Long,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        // Settings are loaded once and used for the account, the server info and the library id,
        // so all three come from the same snapshot.
        val s = settings.load()
        // error throws IllegalStateException, so a missing account aborts before anything is
        // written.
        val pair = SettingsNormalizer.findAccount(s, playlistId)
            ?: error("No Xtream account configured")
        val (endpoint, account) = pair
        // The server info is a plain map lookup and can be null. It is passed on as it is.
        val info = s.playlistServerInfo[account.id]
        val libraryId = SettingsNormalizer.resolveLibraryId(s, account.id)
        // The channel must already be in the live cache for the account's library, because its
        // archive fields go into the catch-up URL.
        val row = RalreLorDatabase.get(context).liveDao().getStream(libraryId, streamId)
            ?: error("Channel not found in cache — sync channels first")
        val url = XtreamCatchup.buildCatchupStreamUrl(
            endpoint,
            account,
            info,
            CatchupStream(
                row.stream_id,
                row.direct_source,
                row.tv_archive,
                row.tv_archive_duration,
            ),
            startUtc,
            endUtc,
        )
        // The start time goes into the name, so two airings of the same programme on one channel
        // get different base names.
        val file = uniqueFile(
            dir = downloadsDir("epg-recordings"),
            baseName = "${sanitizeFileName(channelName)}_${sanitizeFileName(programmeTitle)}_${startUtc}_catchup",
            ext = "",
        )
        // Catch-up rows go straight to "queued" because the programme has already aired. The row
        // stores the resolved account id rather than the playlistId argument.
        val rowEntity = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "timeshift",
            status = "queued",
            label = "$channelName$programmeTitle (catch-up)",
            source_url = url,
            dest_path = file.absolutePath,
            stream_id = streamId,
            schedule_start_utc = startUtc,
            schedule_end_utc = endUtc,
            playlist_id = account.id,
        )
        insert(rowEntity)
    }

    /** Start and end times are given as Unix epoch seconds (UTC). */
    suspend fun enqueueRecording(
        playlistId: String?,
        streamId: Long,
        channelName: String,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
        /**
         * When true, the recording goes straight to cloud storage and no
         * local file is allocated.
         */
        recordDirectToCloud: Boolean = false,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        // Times are compared in epoch seconds. With now at 1200, an end of 1000 is rejected, but a
        // start of 1100 with an end of 1500 is accepted, so a programme already under way can
        // still be recorded.
        if (endUtc <= System.currentTimeMillis() / 1000) error("Programme has already ended.")
        if (startUtc >= endUtc) error("Invalid programme times.")
        val s = settings.load()
        val pair = SettingsNormalizer.findAccount(s, playlistId)
            ?: error("No Xtream account configured")
        val (endpoint, account) = pair
        val info = s.playlistServerInfo[account.id]
        val libraryId = SettingsNormalizer.resolveLibraryId(s, account.id)
        val row = RalreLorDatabase.get(context).liveDao().getStream(libraryId, streamId)
            ?: error("Channel not found in cache — sync channels first")
        // The cached channel row is copied field by field, in order, into a LiveStreamDto so the
        // live URL can be built from the account's portal config.
        val url = StreamUrlBuilder.buildLiveUrl(
            XtreamApi.portalConfig(endpoint, account), info, LiveStreamDto(
                row.stream_id,
                row.name,
                row.stream_icon,
                row.category_id,
                row.epg_channel_id,
                row.container_extension,
                row.direct_source,
                row.tv_archive,
                row.tv_archive_duration,
                row.raw_json,
                row.sort_order,
            ),
        )
        // Cloud-direct recordings keep no local copy, so dest_path stays empty.
        val destPath = if (recordDirectToCloud) {
            ""
        } else {
            // Local recordings always use the "ts" extension, with the start time in the name as
            // for catch-up files.
            val file = uniqueFile(
                downloadsDir("epg-recordings"),
                "${sanitizeFileName(channelName)}_${sanitizeFileName(programmeTitle)}_$startUtc",
                "ts",
            )
            file.absolutePath
        }
        // Status "scheduled" rather than "queued" leaves the start to whatever reads
        // listScheduledRecordings.
        val rowEntity = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "recording",
            status = "scheduled",
            label = "$channelName — $programmeTitle",
            source_url = url,
            dest_path = destPath,
            stream_id = streamId,
            epg_channel_id = epgChannelId,
            schedule_start_utc = startUtc,
            schedule_end_utc = endUtc,
            playlist_id = account.id,
            record_direct_to_cloud = recordDirectToCloud,
        )
        insert(rowEntity)
    }

    /**
     * Queue an EPG reminder for an upcoming programme. Unlike recordings,
     * reminders have no source URL or dest file.
     */
    suspend fun enqueueReminder(
        playlistId: String?,
        streamId: Long,
        channelName: String,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
    ): DownloadEntity = withContext(Dispatchers.IO) {
        // Only the end time is checked, so a reminder for a programme already under way is still
        // accepted.
        if (endUtc <= System.currentTimeMillis() / 1000) error("Programme has already ended.")
        val pair = SettingsNormalizer.findAccount(
            settings.load(), playlistId,
        ) ?: error("No Xtream account configured")
        // The endpoint is not needed because a reminder builds no URL. Only the account id is
        // kept.
        val (_, account) = pair
        val rowEntity = DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "reminder",
            label = "$channelName — $programmeTitle",
            // Reminders have no playable source — source_url stays blank.
            source_url = "",
            dest_path = "",
            stream_id = streamId,
            epg_channel_id = epgChannelId,
            schedule_start_utc = startUtc,
            schedule_end_utc = endUtc,
            playlist_id = account.id,
            status = "scheduled",
        )
        insert(rowEntity)
    }

    /**
     * Deleting an unknown id does nothing.
     */
    suspend fun delete(id: String, deleteFile: Boolean) = withContext(Dispatchers.IO) {
        val row = dao.getById(id) ?: return@withContext
        // Blank paths, as on reminders and cloud-direct recordings, are skipped. runCatching
        // swallows any failure, so the row is still removed even if the file stays on disk.
        if (deleteFile && row.dest_path.isNotBlank()) {
            runCatching { File(row.dest_path).delete() }
        }
        dao.deleteById(id)
    }

    /**
     * Mark an existing local download for cloud upload.
     *
     * No-op when the row is missing, is a reminder, or its file no longer
     * exists.
     */
    suspend fun markForCloudUpload(id: String) = withContext(Dispatchers.IO) {
        // Cloud-direct recordings have a blank dest_path, so the check below excludes them along
        // with files that have since been removed.
        val row = dao.getById(id) ?: return@withContext
        if (row.kind == "reminder") return@withContext
        val f = File(row.dest_path)
        if (row.dest_path.isBlank() || !f.exists()) return@withContext
        dao.setStatusWithError(id, "cloud_queued", null)
    }

    /**
     * Put a row that ended in error back into the download queue. Rows in
     * any other status are left alone.
     */
    suspend fun retry(id: String) = withContext(Dispatchers.IO) {
        // Any kind, including recordings, goes back to "queued", and the stored error is cleared.
        val row = dao.getById(id) ?: return@withContext
        if (row.status != "error") return@withContext
        dao.setStatusWithError(id, "queued", null)
    }

    /**
     * Requeue every failed upload for cloud upload.
     *
     * Only flips rows whose `dest_path` still exists on disk. Returns how
     * many were flipped.
     */
    suspend fun requeueFailedUploads(): Int = withContext(Dispatchers.IO) {
        // Rows whose local file has been deleted stay in the failed list. They still count for
        // hasFailedUploads but are not included in the returned number.
        val failed = dao.listFailedUploads()
        var n = 0
        for (row in failed) {
            if (row.dest_path.isBlank()) continue
            if (!File(row.dest_path).exists()) continue
            dao.setStatusWithError(row.id, "cloud_queued", null)
            n++
        }
        n
    }

    /** Whether any upload is currently in the failed state. */
    suspend fun hasFailedUploads(): Boolean = withContext(Dispatchers.IO) {
        dao.listFailedUploads().isNotEmpty()
    }

    /**
     * Soft-stop a queued, running or scheduled download so it can be resumed
     * later. Reminders and rows in any other status are left alone.
     */
    suspend fun markStopped(id: String) = withContext(Dispatchers.IO) {
        // Rows that are already stopped, finished or failed are left alone, so calling this twice
        // is harmless.
        val row = dao.getById(id) ?: return@withContext
        if (row.kind == "reminder") return@withContext
        if (row.status !in setOf(
                "queued",
                "running",
                "scheduled",
            )
        ) return@withContext
        dao.setStatusWithError(id, "stopped", null)
    }

    /**
     * Resume a previously-stopped download. Recordings resume as
     * `scheduled`; everything else flips back to `queued`.
     */
    suspend fun resume(id: String) = withContext(Dispatchers.IO) {
        // Only rows in "stopped" are changed. A recording returns to "scheduled" so it again waits
        // for its time slot, while catch-up and other downloads return to "queued".
        val row = dao.getById(id) ?: return@withContext
        if (row.status != "stopped") return@withContext
        val nextStatus = if (row.kind == "recording") {
            "scheduled"
        } else {
            "queued"
        }
        dao.setStatusWithError(id, nextStatus, null)
    }

    /**
     * The current time is passed in epoch seconds, the same unit as the schedule columns written
     * by enqueueRecording.
     */
    suspend fun listScheduledRecordings(): List<DownloadEntity> = withContext(Dispatchers.IO) {
        dao.listScheduledRecordings(System.currentTimeMillis() / 1000)
    }

    suspend fun listActiveReminders(): List<DownloadEntity> = withContext(Dispatchers.IO) {
        dao.listActiveReminders(System.currentTimeMillis() / 1000)
    }

    /**
     * Rebuild the Xtream live stream URL for a recording row from the
     * cached channel.
     */
    suspend fun resolveRecordingUrl(row: DownloadEntity): String = withContext(Dispatchers.IO) {
        val s = settings.load()
        val pair = SettingsNormalizer.findAccount(s, row.playlist_id)
            ?: error("No Xtream account configured")
        val (endpoint, account) = pair
        val streamId = row.stream_id ?: error("Recording missing stream_id")
        val info = s.playlistServerInfo[account.id]
        val libraryId = SettingsNormalizer.resolveLibraryId(s, account.id)
        val dto = RalreLorDatabase.get(context).liveDao().getStream(libraryId, streamId)
            ?: error("Channel ${row.label} no longer in cache — sync channels first")
        StreamUrlBuilder.buildLiveUrl(
            XtreamApi.portalConfig(endpoint, account), info, LiveStreamDto(
                dto.stream_id, dto.name, dto.stream_icon,
                dto.category_id, dto.epg_channel_id,
                dto.container_extension, dto.direct_source,
                dto.tv_archive, dto.tv_archive_duration,
                dto.raw_json, dto.sort_order,
            ),
        )
    }

    /**
     * Both flags are passed straight to the DAO; nothing here checks that the row is a reminder.
     */
    suspend fun setReminderNotified(id: String, n5: Boolean, nStart: Boolean) =
        withContext(Dispatchers.IO) {
            dao.setReminderNotified(id, n5, nStart)
        }

    /**
     * With an existing maximum sort_order of 7, the new row gets 8. The returned copy carries that
     * value, while the caller's row does not.
     */
    private suspend fun insert(row: DownloadEntity): DownloadEntity {
        // Append to the end of the queue: current max sort_order plus one.
        val next = dao.maxSortOrder() + 1L
        val row2 = row.copy(sort_order = next)
        dao.upsert(row2)
        return row2
    }

    private fun downloadsDir(sub: String? = null): File {
        // getExternalFilesDir returns null when external storage is unavailable, and the app's
        // internal files directory is used in that case.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        val root = File(base, "")
        val dir = if (sub != null) File(root, sub) else root
        // The result of mkdirs is not checked, so a folder that cannot be created only shows up
        // later, when the file is written.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun extFromUrl(url: String): String? {
        // Accept `.../name.mp4?t=abc`, `.../name.mkv`, or nothing.
        val clean = url.substringBefore('?')
        val dot = clean.lastIndexOf('.')
        if (dot < 0) return null
        val tail = clean.substring(dot + 1).lowercase()
        // Tails of 2 to 5 letters or digits are accepted. "mkv" and "mp4" pass, while "m" or
        // "movie1" return null.
        return if (tail.length in 2..5 && tail.all { it.isLetterOrDigit() }) tail else null
    }

    private fun pad(n: Int) = if (n < 10) "0$n" else "$n"

    /**
     * The name is cut to 80 characters, and a name that ends up blank becomes "file".
     */
    private fun sanitizeFileName(raw: String): String {
        val s = raw.trim()
            .replace(Regex(""), "_")
            .take(80)
        return s.ifBlank { "file" }
    }

    /**
     * Non-alphanumeric characters are stripped from the extension first. If "Film.mp4" exists, the
     * next checks are "Film (1).mp4", then "Film (2).mp4", until a free name is found.
     */
    private fun uniqueFile(dir: File, baseName: String, ext: String): File {
        val extension = ext.filter { it.isLetterOrDigit() }
        var candidate = File(dir, "$baseName.$extension")
        var n = 1
        while (candidate.exists()) {
            candidate = File(dir, "$baseName ($n).$extension")
            n++
        }
        return candidate
    }
}
