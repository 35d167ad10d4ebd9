/*
 * Runs the rows of the download table as coroutines on a scope the service owns. onStartCommand
 * goes foreground at once, handles a stop request, and either starts the queue loop or, if the
 * loop is running, asks it for one more pass. runQueue polls every POLL_MS: due recordings start
 * side by side, while downloads and uploads share a single transfer slot, and each job stays in
 * jobs until it completes. When no job is left and no start came in during the pass, the loop ends
 * and the service stops itself. Rows move through their statuses via DownloadRepository, and
 * progress goes to both the row and the single notification.
 */
package com.ralrelor.tv.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.cloud.CloudBackend
import com.ralrelor.tv.cloud.GoogleDriveAuthManager
import com.ralrelor.tv.cloud.SmbConfigStore
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.cloud.GoogleDriveApi
import com.ralrelor.tv.core.cloud.SmbApi
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.downloads.BufferedRecordingSink
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.downloads.RecordingByteSink
import com.ralrelor.tv.core.settings.AppSettings
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Foreground worker for the download table. It runs queued VOD and catch-up downloads one at a
 * time, records scheduled live recordings (to a file, or straight to the cloud) once their start
 * time has come, and uploads rows queued for the cloud, showing progress in one notification.
 * It stops itself when nothing is left to run; alarms and new rows start it again.
 */
class DownloadService : Service() {

    internal val core: RalreLorCore get() = (application as RalreLorApplication).core

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a row id to its running job. An id present here is not launched again by the queue
     * loop.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Guards loop, rescan and lastStartId, which onStartCommand and the loop's exit use from
     * different threads.
     */
    private val lock = Any()
    private var loop: Job? = null
    /**
     * Set by a start that finds the loop already running, so the loop makes one more pass instead
     * of stopping.
     */
    private var rescan = false
    /** The latest start request; stopping with it leaves the service up when a later one came in. */
    private var lastStartId = 0
    /** The download or upload in progress; recordings run beside it. */
    private var transfer: Job? = null

    private val downloader by lazy(DownloaderInitializer)
    private val recorder by lazy(RecorderInitializer)
    private val smbApi by lazy { SmbApi() }
    private val driveApi by lazy { GoogleDriveApi() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start goes foreground first, stop requests included, because a service started
        // with startForegroundService must call startForeground promptly. The service type is
        // passed only on Q and above.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID,
            buildNotification("Downloads", 0L, null, true, null),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // A stop request is an ordinary start that carries the row id, so it also keeps the queue
        // loop running or starts it.
        intent?.takeIf { it.action == ACTION_STOP }?.getStringExtra(EXTRA_ID)?.let { id ->
            scope.launch {
                // Marked first, so the queue loop doesn't pick the row up again once its job ends.
                core.downloadRepository.markStopped(id)
                jobs[id]?.cancel()
            }
        }
        synchronized(lock) {
            lastStartId = startId
            if (loop == null) loop = scope.launch { runQueue() } else rescan = true
        }
        // After the process is killed, the system does not recreate the service until another
        // start arrives. Rows left "running" then count as due again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Rows cut off here stay "running" and are taken up again on the next start.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runQueue() {
        val repo = core.downloadRepository
        while (true) {
            val now = System.currentTimeMillis() / 1000
            for (row in repo.listAll()) {
                if (jobs.containsKey(row.id) || !isDue(row, now)) continue
                // A recording already queued for the cloud is an upload, so it waits for the
                // transfer slot like a download.
                val recording = row.kind == "recording" && row.status != "cloud_queued"
                if (recording) {
                    launchRow(row)
                } else if (transfer?.isActive != true) {
                    transfer = launchRow(row)
                }
            }
            synchronized(lock) {
                if (jobs.isEmpty() && !rescan) {
                    loop = null
                    // A start waiting on the lock keeps the service and its notification for the
                    // loop that it launches.
                    if (stopSelfResult(lastStartId)) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    return
                }
                rescan = false
            }
            delay(POLL_MS)
        }
    }

    /**
     * "scheduled" counts only for recordings, and a missing start time counts as now. A start of
     * 1000 is due once now reaches 1000. Statuses such as stopped, error, cloud_error and complete
     * are never due.
     */
    private fun isDue(row: DownloadEntity, now: Long): Boolean = when (row.status) {
        "queued", "cloud_queued" -> true
        "scheduled" -> row.kind == "recording" && (row.schedule_start_utc ?: now) <= now
        // Left running by a process that died; downloads resume from the partial file.
        "running" -> true
        else -> false
    }

    private fun launchRow(row: DownloadEntity): Job {
        val job = scope.launch { rowJob(row) }
        jobs[row.id] = job
        // The handler is registered after the put, so even a job that ends at once removes its
        // entry. remove(key, value) leaves a newer job for the same id in place.
        job.invokeOnCompletion { jobs.remove(row.id, job) }
        return job
    }

    internal suspend fun runRow(row: DownloadEntity) {
        val repo = core.downloadRepository
        // The row is marked running before any work starts, so a process death leaves a row that
        // isDue picks up again.
        repo.setStatus(row.id, "running")
        val userAgent = core.settingsRepository.load().xtreamUserAgent.takeIf { it.isNotBlank() }
        if (row.kind == "recording") {
            val endUtc = row.schedule_end_utc ?: error("The recording has no end time.")
            // The live URL is rebuilt from the cached channel; the stored one is the fallback.
            val url = runCatching { repo.resolveRecordingUrl(row) }.getOrNull()
                ?: row.source_url?.takeIf { it.isNotBlank() }
                ?: error("The recording has no source.")
            if (row.record_direct_to_cloud) {
                recordToCloud(repo, row, url, endUtc, userAgent)
                return
            }
            var lastMs = 0L
            // Progress is published at most once per PROGRESS_MS (1 s). lastMs starts at 0, and
            // each published call moves it forward.
            val bytes = recorder.record(url, row.dest_path, endUtc, userAgent) { done ->
                val now = SystemClock.uptimeMillis()
                if (now - lastMs >= PROGRESS_MS) {
                    lastMs = now
                    updateRecordingProgress(row, endUtc, done)
                }
            }
            // An empty recording fails the row instead of completing it.
            if (bytes <= 0L) error("Nothing was recorded.")
            finish(repo, row, bytes, CloudAutoUploadRecordingsSelector)
        } else {
            val url = row.source_url?.takeIf { it.isNotBlank() } ?: error("The download has no source.")
            val bytes = downloader.download(url, row.dest_path, userAgent, row.total_bytes) { done, total ->
                reportDownloadProgress(row, done, total)
            }
            // Catch-up (timeshift) downloads follow the recordings auto-upload setting; all other
            // downloads follow the VOD one.
            val selector = if (row.kind == "timeshift") CloudAutoUploadRecordingsSelector else CloudAutoUploadVodSelector
            finish(repo, row, bytes, selector)
        }
    }

    /** Marks a finished row complete, or queues its upload when auto-upload is on for its kind. */
    private suspend fun finish(
        repo: DownloadRepository,
        row: DownloadEntity,
        bytes: Long,
        autoUpload: (AppSettings) -> Boolean?,
    ) {
        // Received and total are both set to the final byte count, so a finished row shows full
        // progress.
        repo.setProgress(row.id, bytes, bytes)
        val settings = core.settingsRepository.load()
        // A null from the selector counts as off. The upload is queued only when a cloud backend
        // is also active.
        val upload = autoUpload(settings) == true && CloudBackend.active(this, settings) != CloudBackend.Kind.NONE
        repo.setStatus(row.id, if (upload) "cloud_queued" else "complete")
    }

    private suspend fun recordToCloud(
        repo: DownloadRepository,
        row: DownloadEntity,
        url: String,
        endUtc: Long,
        userAgent: String?,
    ) {
        // cloudFileName cleans the name: label "A/B" with start 1700 gives "A_B_1700.ts", and a
        // missing start gives 0.
        val name = cloudFileName("${row.label}_${row.schedule_start_utc ?: 0}.ts")
        // The backend is chosen when the recording starts. A missing SMB config or Google token
        // fails the row through error() before anything is recorded.
        val target: RecordingByteSink = when (CloudBackend.active(this, core.settingsRepository.load())) {
            CloudBackend.Kind.SMB -> smbApi.StreamingUpload(
                SmbConfigStore.activeConfig(this) ?: error("Configure the SMB share in Settings → Recordings."),
                name,
                -1L,
            )
            CloudBackend.Kind.DRIVE -> {
                val token = GoogleDriveAuthManager.getAccessToken(applicationContext)
                    ?: error("Reconnect your Google account in Settings → Recordings.")
                driveApi.StreamingUpload(UploadTokenProvider(this, token), driveApi.ensureFolder(token), name)
            }
            CloudBackend.Kind.NONE -> error("No cloud storage is connected.")
        }
        // The cloud target is wrapped in BufferedRecordingSink together with a file in cacheDir
        // named after the row id.
        val sink = BufferedRecordingSink(target, File(cacheDir, "${row.id}.spill"))
        try {
            var lastMs = 0L
            val bytes = recorder.recordTo(url, sink, endUtc, userAgent) { done ->
                val now = SystemClock.uptimeMillis()
                if (now - lastMs >= PROGRESS_MS) {
                    lastMs = now
                    updateDirectRecordingProgress(repo, row, endUtc, done)
                }
            }
            // The sink is finished before the row is marked complete, so a failure there takes the
            // abort path and the row never reaches complete.
            sink.finish()
            repo.setProgress(row.id, bytes, bytes)
            repo.setStatus(row.id, "complete")
        } catch (t: Throwable) {
            sink.abort()
            throw t
        }
        (application as RalreLorApplication).publishCloudUploadCompleted()
    }

    internal suspend fun runUpload(row: DownloadEntity) {
        val repo = core.downloadRepository
        val file = File(row.dest_path)
        // A blank path or a missing file cannot be uploaded later either, so the row fails
        // permanently.
        if (row.dest_path.isBlank() || !file.exists()) {
            return FailPermanentCallback(repo, row)("The local file no longer exists.")
        }
        // The listener writes into progress and reuses lastMs on every callback, so it shares the
        // last byte count and the throttle with this method.
        val progress = Ref.LongRef()
        val lastMs = LongArray(1)
        when (CloudBackend.active(this, core.settingsRepository.load())) {
            CloudBackend.Kind.SMB -> {
                val config = SmbConfigStore.activeConfig(this)
                    ?: return FailPermanentCallback(repo, row)("Configure the SMB share in Settings → Recordings.")
                try {
                    smbApi.upload(config, file, file.name, UploadProgressListener(progress, this, row, lastMs))
                } catch (e: Exception) {
                    // An exception from the SMB upload goes to cloud_error and arms the retry,
                    // unlike a missing config, which fails for good.
                    return FailRetryCallback(repo, row, this)(e.message ?: "SMB upload failed.")
                }
            }
            CloudBackend.Kind.DRIVE -> {
                val token = GoogleDriveAuthManager.getAccessToken(applicationContext)
                    ?: return FailRetryCallback(repo, row, this)("Reconnect your Google account in Settings → Recordings.")
                try {
                    // The stored resumable session is passed in. Each new session is saved to the
                    // row through runBlocking, because that callback is not a suspend function;
                    // the session is cleared after success.
                    driveApi.upload(
                        UploadTokenProvider(this, token),
                        driveApi.ensureFolder(token),
                        file,
                        file.name,
                        row.cloud_upload_session,
                        { session -> runBlocking { repo.setCloudUploadSession(row.id, session) } },
                        UploadProgressListener(progress, this, row, lastMs),
                    )
                } catch (e: Exception) {
                    return FailRetryCallback(repo, row, this)(e.message ?: "Google Drive upload failed.")
                }
            }
            CloudBackend.Kind.NONE ->
                return FailPermanentCallback(repo, row)("Cloud saving is off or no cloud storage is connected.")
        }
        repo.setCloudUploadSession(row.id, null)
        // The larger of the last reported count and the file length is recorded. A last callback
        // at 900 for a 1000-byte file stores 1000 / 1000.
        repo.setProgress(row.id, maxOf(progress.element, file.length()), file.length())
        repo.setStatus(row.id, "complete")
        // The retry tick is cancelled only when no failed uploads remain.
        if (!repo.hasFailedUploads()) UploadRetryScheduler.cancel(this)
        (application as RalreLorApplication).publishCloudUploadCompleted()
    }

    /** Throttled upload progress: called from the uploaders' plain (non-suspend) callbacks. */
    internal fun publishUploadProgress(row: DownloadEntity, done: Long, total: Long, lastMs: LongArray) {
        val now = SystemClock.uptimeMillis()
        // The final call (done >= total) always gets past the throttle. Callbacks 300 ms apart
        // publish about every fourth one.
        if (done < total && now - lastMs[0] < PROGRESS_MS) return
        lastMs[0] = now
        // The repository write is launched on the scope, because this runs from non-suspend
        // callbacks; the notification updates at once.
        scope.launch { core.downloadRepository.setProgress(row.id, done, total) }
        updateProgressNotification(
            title = "Uploading ${row.label}",
            done = done,
            total = total,
            indeterminate = false,
        )
    }

    internal fun updateProgressNotification(
        title: String,
        done: Long,
        total: Long?,
        indeterminate: Boolean,
        contentText: String? = null,
    ) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.notify(NOTIFICATION_ID, buildNotification(title, done, total, indeterminate, contentText))
    }

    private fun buildNotification(
        title: String,
        done: Long,
        total: Long?,
        indeterminate: Boolean,
        text: String?,
    ): Notification {
        // The bar is scaled to 0..1000; an unknown total shows an indeterminate bar.
        val known = total != null && total > 0
        // For example, done 3000000 of a 12000000 total gives 250. A done beyond total is clamped
        // to 1000, and a null or zero total leaves 0 and an indeterminate bar.
        val permille = if (known) (done.coerceIn(0L, total!!) * 1000 / total).toInt() else 0
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(if (known) 1000 else 0, permille, indeterminate || !known)
            .build()
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    internal fun formatClock(seconds: Long): String {
        val s = seconds.coerceAtLeast(0L)
        val h = s / 3600
        val m = s % 3600 / 60
        // 3725 gives "1:02:05", 65 gives "1:05", and negative input gives "0:00".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s % 60) else "%d:%02d".format(m, s % 60)
    }

    /**
     * Each of \ / : * ? " < > | becomes an underscore.
     */
    private fun cloudFileName(raw: String): String = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")

    companion object {
        const val CHANNEL_ID = "ralrelor-downloads"
        private const val NOTIFICATION_ID = 4711
        private const val ACTION_STOP = "com.ralrelor.tv.DOWNLOAD_STOP"
        private const val EXTRA_ID = "extra_row_id"
        private const val POLL_MS = 2_000L
        private const val PROGRESS_MS = 1_000L

        fun ensureChannel(context: Context) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // A channel that already exists is left as it is.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Downloads and recordings",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Shows the progress of downloads, recordings and cloud uploads."
                },
            )
        }

        /** Starts the worker; a start the system refuses (e.g. from the background) is dropped. */
        fun start(context: Context) {
            // runCatching swallows any failure, so the caller gets no signal that the service did
            // not start.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java)) }
        }

        /** Stops the row's running job and marks it stopped, so it can be resumed later. */
        fun requestStop(context: Context, id: String) {
            // The stop is delivered as a start command, so the service also goes foreground and
            // runs its queue.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, DownloadService::class.java).setAction(ACTION_STOP).putExtra(EXTRA_ID, id),
                )
            }
        }

        /** The upload can't succeed as it stands: the row goes to "error" with the reason. */
        internal suspend fun failPermanent(repo: DownloadRepository, row: DownloadEntity, reason: String) {
            repo.setStatusWithError(row.id, "error", reason)
        }

        /** The upload may succeed later: the row goes to "cloud_error" and the retry tick is armed. */
        internal suspend fun failRetry(repo: DownloadRepository, row: DownloadEntity, service: DownloadService, reason: String) {
            repo.setStatusWithError(row.id, "cloud_error", reason)
            // The retry is armed on every retryable failure. runUpload cancels it after a success
            // once no failed uploads remain.
            UploadRetryScheduler.schedule(service)
        }
    }
}
