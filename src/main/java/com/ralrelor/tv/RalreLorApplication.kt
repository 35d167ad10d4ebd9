package com.ralrelor.tv

import android.app.Application
import android.os.SystemClock
import android.util.Log

import androidx.media3.exoplayer.ExoPlayer

import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.license.LicenseAppType
import com.ralrelor.tv.core.player.LiveTimeshiftBuffer
import com.ralrelor.tv.home.HomeChannelPublisher
import com.ralrelor.tv.push.PushBootstrap
import com.ralrelor.tv.services.DownloadService
import com.ralrelor.tv.services.RemindersAndRecordingsScheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class RalreLorApplication : Application() {
    lateinit var core: RalreLorCore
        private set
    /**
     * SupervisorJob keeps one failing startup coroutine from cancelling the others.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With no replay, an event emitted while nobody collects is dropped, and tryEmit also drops it
     * when 16 events are already buffered for a slow collector.
     */
    private val _reminderEvents = MutableSharedFlow<ReminderEvent>(extraBufferCapacity = 16)
    val reminderEvents: SharedFlow<ReminderEvent> = _reminderEvents
    private val _cloudConfigEvents = MutableSharedFlow<CloudConfigSyncEvent>(extraBufferCapacity = 8)
    val cloudConfigEvents: SharedFlow<CloudConfigSyncEvent> = _cloudConfigEvents
    private val _cloudUploadCompleted = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val cloudUploadCompleted: SharedFlow<Unit> = _cloudUploadCompleted

    /** Started in [onCreate] (async): the startup playlist chosen by capacity, or null on failure. */
    lateinit var startupPlaylistCapacityCheck: Deferred<String?>
        private set

    /** The player of the current in-app playback. */
    @Volatile var currentPlayer: ExoPlayer? = null

    /** Whether an in-app playback screen is active, and whether it is playing. */
    @Volatile var localPlaybackActive: Boolean = false
    @Volatile var localPlaybackPlaying: Boolean = false
    /** Invoked when the PiP window closes. */
    @Volatile var onPipWindowClosed: (() -> Unit)? = null

    /**
     * Never suspends; if the buffer is full the event is lost and the false result is ignored.
     */
    fun publishReminder(event: ReminderEvent) {
        _reminderEvents.tryEmit(event)
    }
    fun publishCloudConfig(event: CloudConfigSyncEvent) {
        _cloudConfigEvents.tryEmit(event)
    }
    fun publishCloudUploadCompleted() {
        _cloudUploadCompleted.tryEmit(Unit)
    }

    override fun onCreate() {
        val stopwatch = PerfLog.start("Boot.RalreLorApplication.onCreate")
        super.onCreate()
        LicenseAppType.set(
            if (isTelevisionFormFactor()) {
                "android-tv"
            } else {
                "android-phone"
            },
        )
        // 0 when logging is off; it is only subtracted when PerfLog.enabled is true.
        val coreStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
        val ralreLorCore = RalreLorCore(this)
        if (PerfLog.enabled) {
            Log.d("OMPerf", "Boot.RalreLorCore.<init> took ${SystemClock.uptimeMillis() - coreStart}ms")
        }
        // Assigned before the async below starts, because that coroutine reads the lateinit core
        // and would throw if it ran first.
        core = ralreLorCore
        // Pick the startup playlist by capacity in the background; null if the check fails.
        startupPlaylistCapacityCheck = appScope.async { runCatching { core.selectStartupPlaylistByCapacity() }.getOrNull() }
        val channelStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
        DownloadService.ensureChannel(this)
        if (PerfLog.enabled) {
            Log.d("OMPerf", "Boot.DownloadService.ensureChannel took ${SystemClock.uptimeMillis() - channelStart}ms")
        }
        // Reclaim any live-timeshift files orphaned from a previous session.
        appScope.launch(Dispatchers.IO) {
            LiveTimeshiftBuffer.cleanupOrphanFiles(this@RalreLorApplication.cacheDir)
        }

        // Start the download service whenever queued or scheduled work appears, and reschedule reminders and recordings.
        val subscribeStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
        core.downloadRepository.observeAll()
            .distinctUntilChanged { old, new -> old.map { it.id to it.status } == new.map { it.id to it.status } }
            .onEach { downloads ->
                if (downloads.any { it.status == "queued" || it.status == "cloud_queued" || (it.status == "scheduled" && it.kind != "reminder") }) {
                    DownloadService.start(this)
                }
                RemindersAndRecordingsScheduler.rescheduleAll(this)
            }
            .launchIn(appScope)
        if (PerfLog.enabled) {
            Log.d("OMPerf", "Boot.downloadRepository.observeAll.subscribe took ${SystemClock.uptimeMillis() - subscribeStart}ms")
        }
        appScope.launch {
            val rescheduleStopwatch = PerfLog.start("Boot.RemindersAndRecordingsScheduler.rescheduleAll")
            RemindersAndRecordingsScheduler.rescheduleAll(this@RalreLorApplication)
            rescheduleStopwatch.stop()
        }
        // Evaluate the license on startup; failures are ignored.
        appScope.launch(Dispatchers.IO) {
            val licenseStopwatch = PerfLog.start("Boot.LicenseRepository.evaluateOnStartup")
            runCatching { core.licenseRepository.evaluateOnStartup() }
            licenseStopwatch.stop()
        }
        // Warm VOD categories only after the startup playlist check has finished.
        appScope.launch {
            // Never throws for a failed check, because the async body wraps the call in
            // runCatching and yields null, so the preloader still starts.
            startupPlaylistCapacityCheck.await()
            core.vodCategoryPreloader.start(appScope)
        }
        // Refresh the EPG shortly after startup if needed.
        appScope.launch {
            delay(8_000)
            runCatching { core.maybeAutoRefreshEpgOnStartup() }
        }
        // Re-check EPG freshness whenever the app returns to the foreground. The very first
        // foreground is skipped because startup already refreshes it.
        registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            private var startedActivities = 0
            private var everForegrounded = false
            override fun onActivityStarted(activity: android.app.Activity) {
                // Zero started activities means the app was in the background, so this start is a
                // return to the foreground.
                val enteringForeground = startedActivities == 0
                startedActivities += 1
                // everForegrounded is false only on the first start after process launch, which
                // startup already covers with its delayed EPG refresh.
                if (enteringForeground && everForegrounded) {
                    appScope.launch { runCatching { core.maybeAutoRefreshEpgOnStartup() } }
                }
                everForegrounded = true
            }
            override fun onActivityStopped(activity: android.app.Activity) {
                // Guards against going negative if a stop arrives without a matching counted
                // start.
                if (startedActivities > 0) startedActivities -= 1
            }
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityResumed(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
        })
        // Refresh the channel map; failures are ignored.
        appScope.launch {
            runCatching { core.refreshChannelMap() }
        }
        appScope.launch {
            delay(4_000)
            runCatching {
                // Wrapped on its own so a token registration failure does not skip the cloud
                // config step below.
                PushBootstrap.registerToken(this@RalreLorApplication) { token ->
                    appScope.launch { runCatching { core.registerPushToken(token) } }
                }
            }
            // Apply a pending cloud config; if there is none, sync the account instead.
            runCatching {
                val applied = core.applyPendingCloudConfig()
                // An exception from applyPendingCloudConfig skips both the account sync and the
                // event.
                if (!applied) core.syncAccount()
                // Notify listeners that the cloud config was applied.
                if (applied) publishCloudConfig(CloudConfigSyncEvent(true, "Configuration synced from the cloud."))
            }
        }
        // On TV: re-publish the home-screen channel whenever the user playlists change.
        if (isTelevisionFormFactor()) {
            // Only userPlaylists is compared, so other settings changes do not re-publish.
            core.settingsRepository.settingsFlow
                .distinctUntilChanged { old, new -> old.userPlaylists == new.userPlaylists }
                .onEach { settings -> withContext(Dispatchers.IO) { HomeChannelPublisher.publish(this@RalreLorApplication, settings) } }
                .launchIn(appScope)
        }
        stopwatch.stop()
    }
}
