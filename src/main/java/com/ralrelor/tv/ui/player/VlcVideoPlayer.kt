package com.ralrelor.tv.ui.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.player.LiveTimeshiftBuffer
import com.ralrelor.tv.core.player.StreamHttpDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

private const val ENTRY_GRACE_MS = 1_000L

// ── Auto-recovery / time-shift tuning ───────────────────────────────
// How often the restart watchdog checks a live stream.
private const val VLC_WATCHDOG_INTERVAL_MS = 2_000L
// A live stream that has made no playback progress for this long counts as stalled.
private const val VLC_STALL_TIMEOUT_MS = 12_000L
// A VOD source that shows no video for this long is retried once with the software decoder
// before a load failure is reported.
private const val VOD_SW_FALLBACK_TIMEOUT_MS = 12_000L
// Throttle automatic reconnects so a persistently dead stream cannot hot-loop.
private const val VLC_RESTART_THROTTLE_MS = 8_000L
private const val LIVE_EDGE_REANCHOR_SECONDS = 3L
// Buffered live playback that makes no progress for this long is skipped forward by this
// many seconds.
private const val BUFFER_SPLICE_SEEK_AFTER_MS = 4_000L
private const val BUFFER_SPLICE_SEEK_SECONDS = 5L
private const val MIN_BUFFER_TROUBLE_MS = 1_000L
// A live disk buffer whose write head has not grown for this long counts as failover trouble.
private const val VLC_BUFFER_STARVE_TIMEOUT_MS = 8_000L
// How often VOD progress is reported for persistence.
private const val VLC_PROGRESS_SAVE_MS = 10_000L
// Repeated-disconnect prompt: this many disconnects inside the window, signalled at most once
// per throttle interval.
private const val DISCONNECT_WARN_WINDOW_MS = 120_000L
private const val DISCONNECT_WARN_THRESHOLD = 3
private const val DISCONNECT_WARN_SIGNAL_THROTTLE_MS = 10_000L

private const val HEADER_USER_AGENT = "User-Agent"
private const val HEADER_REFERER = "Referer"

/**
 * Interval for refreshing the controller's video presentation while composed.
 */
private const val VIDEO_PRESENTATION_POLL_MS = 500L

@Composable
fun rememberVlcController(
    playUrl: String?,
    isLive: Boolean = true,
    startPositionMs: Long = 0L,
    startFraction: Float = 0f,
    /**
     * When non-null, the URI of an external subtitle file, attached to the player as a
     * "slave" track shortly after the source is opened.
     */
    subtitleUri: String? = null,
    onProgress: ((positionMs: Long, durationMs: Long) -> Unit)? = null,
    onProgressFraction: ((Float) -> Unit)? = null,
    autoPlay: Boolean = true,
    forceSoftwareDecoder: Boolean = false,
    /** Passed through to the [VlcController]. */
    useTextureView: Boolean = true,
    /** Passed through to the [VlcController]. */
    stopPlaybackInBackground: Boolean = false,
    /**
     * Ordered list of fallback streams (same channel, other servers / qualities) tried
     * automatically when this source fails. Null/disabled = no failover.
     */
    failoverPlan: FailoverPlan? = null,
    /**
     * Fired during live playback when three or more disconnects were recorded recently,
     * at most once every ten seconds.
     */
    onRepeatedDisconnects: (() -> Unit)? = null,
    /**
     * Fired with a description when a VOD source still produces no playback after the
     * software-decoder retry.
     */
    onVodLoadFailed: ((String) -> Unit)? = null,
    /** Extra HTTP headers (Referer, cookies, etc.) sent with every request. */
    headers: Map<String, String> = emptyMap(),
): VlcController {
    val context = LocalContext.current
    val userAgent by rememberXtreamUserAgent()
    // Local live-TV disk buffer size in MB (0 = off).
    val liveDiskBufferMb by rememberLiveDiskBufferMb()
    // App-wide "software decoder" preference, combined into `useSoftware` below.
    val preferSoftwareDecoder by rememberPreferSoftwareDecoder()

    // One-shot, per-source latch: set when a VOD source fails or shows no video in time with
    // hardware decoding, so it is reopened in software. A source change resets the latch.
    var vodSoftwareFallback by remember(playUrl) { mutableStateOf(false) }
    // Software decoding when the VOD fallback fired, the global preference is on, or the caller forces it.
    val useSoftware = preferSoftwareDecoder || vodSoftwareFallback || forceSoftwareDecoder
    val currentUseSoftware = rememberUpdatedState(useSoftware)
    val currentIsLive = rememberUpdatedState(isLive)
    val currentOnRepeatedDisconnects = rememberUpdatedState(onRepeatedDisconnects)
    val currentOnVodLoadFailed = rememberUpdatedState(onVodLoadFailed)
    val currentOnProgress = rememberUpdatedState(onProgress)
    val currentOnProgressFraction = rememberUpdatedState(onProgressFraction)
    val currentStartPositionMs = rememberUpdatedState(startPositionMs)
    val currentStartFraction = rememberUpdatedState(startFraction)

    // Live disk buffer (timeshift) state for this playback session.
    val timeshift = remember { TimeshiftHolder() }
    // A blank setting falls back to this fixed browser user agent.
    val effectiveUA = userAgent.trim().ifEmpty {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
    }
    // Headers (e.g. Referer, cookies) carried by the source this controller was opened with.
    // Failover reuses them.
    val currentHeaders = rememberUpdatedState(headers)
    // A User-Agent change rebuilds LibVLC, which in turn rebuilds the player and all per-player
    // state keyed on it. If the full options fail, minimal options are tried. If both fail, vlc
    // and player are null and every effect returns early.
    val vlc = remember(effectiveUA) {
        val full = PerfLog.start("Boot.VlcVideoPlayer.LibVLC.<init>.full")
        runCatching { LibVLC(context, buildVlcOptions(effectiveUA)) }
            .onSuccess {
                full.stop("ok")
                PerfLog.event("VlcVideoPlayer.createLibVLC.ok", "tier" to "full", "userAgent" to effectiveUA, "userAgentSource" to if (userAgent.isBlank()) "fallback" else "settings")
            }
            .getOrElse { t ->
                full.stop("failed")
                PerfLog.event("VlcVideoPlayer.createLibVLC.fail", "tier" to "full", "error" to (t.message ?: t.javaClass.simpleName))
                val minimal = PerfLog.start("Boot.VlcVideoPlayer.LibVLC.<init>.minimal")
                runCatching { LibVLC(context, buildMinimalVlcOptions(effectiveUA)) }
                    .onSuccess {
                        minimal.stop("ok")
                        PerfLog.event("VlcVideoPlayer.createLibVLC.ok", "tier" to "minimal", "userAgent" to effectiveUA)
                    }
                    .onFailure { t2 ->
                        minimal.stop("failed")
                        PerfLog.event("VlcVideoPlayer.createLibVLC.fail", "tier" to "minimal", "error" to (t2.message ?: t2.javaClass.simpleName))
                    }
                    .getOrNull()
            }
    }
    val player = remember(vlc) {
        vlc?.let {
            val t = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            MediaPlayer(it as ILibVLC).also {
                if (PerfLog.enabled) Log.d("OMPerf", "Boot.VlcVideoPlayer.MediaPlayer.<init> took ${SystemClock.uptimeMillis() - t}ms")
            }
        }
    }

    // Per-session auto-recovery state — fresh for each player.
    val recovery = remember(player) { VlcRecoveryState() }
    val currentPlayUrl = rememberUpdatedState(playUrl)
    // Failover attempt state for this tune session, cleared with the recovery state.
    val failover = remember(player) { FailoverState() }
    // Exposed as failoverStepState so the UI can follow the current slot, where 0 is the origin.
    val failoverAttempt = remember(player) { mutableIntStateOf(0) }
    // Timestamps of recent disconnect/re-source signals for the repeated-disconnect prompt.
    val disconnectSignals = remember(player) { ArrayDeque<Long>() }
    val currentFailoverPlan = rememberUpdatedState(failoverPlan)
    // User-triggered failover from the player button, handled by the watchdog's failover routine.
    val failoverRequests = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 1) }
    // The recent-log buffer feeding the "Show Connection Log" overlay.
    val log = remember { VlcConnectionLog() }

    // Each step is wrapped separately so a failure does not skip the rest. LibVLC is released last
    // because the player was created from it.
    DisposableEffect(vlc, player) {
        VlcControllerRelease(player, vlc, this)
    }

    // Position saved when the app is backgrounded, restored on foreground return.
    val backgroundResume = remember(player) { BackgroundResumeState() }
    val bgScope = rememberCoroutineScope()

    // Any key change re-opens the source. This includes useSoftware, so the VOD fallback latch or
    // the decoder preference flipping reopens the stream with the other decoder.
    DisposableEffect(playUrl, player, liveDiskBufferMb, useSoftware) {
        // The old stream and buffer are torn down before any new source is opened, so two streams
        // never play at once.
        recovery.playbackActive = false
        failover.awaitingFirstPlay = false
        runCatching { player?.stop() }
        timeshift.stopBuffer()
        if (player != null && vlc != null && !playUrl.isNullOrBlank()) {
            // A fresh (re)attach is tuning the primary — arm the grace window and reset.
            recovery.markStarted()
            failover.resetForTune()
            failoverAttempt.intValue = 0
            synchronized(disconnectSignals) { disconnectSignals.clear() }
            // Local disk buffer (live only): when enabled, a local loopback URL is played instead
            // of the raw stream. `null` = play the raw URL unchanged.
            val startedBufferUrl = startLiveTimeshiftBuffer(
                isLive = currentIsLive,
                log = log,
                context = context,
                headers = currentHeaders,
                userAgent = effectiveUA,
                timeshift = timeshift,
                diskBufferMb = liveDiskBufferMb,
                failover = failover,
                disconnectSignals = disconnectSignals,
                playUrl = playUrl,
            )
            val playLocal = startedBufferUrl != null
            val effectiveUrl = startedBufferUrl ?: playUrl
            // A buffered stream starts at its own head; otherwise open at the requested position.
            val seekMs = if (playLocal) 0L else currentStartPositionMs.value
            timeshift.effectiveUrl = effectiveUrl
            log.add(
                "Opening ${redactStreamUrl(playUrl)}" +
                    (if (useSoftware) " (software decode)" else ""),
            )
            val playWatch = PerfLog.start("VlcVideoPlayer.player.play")
            runCatching {
                applyVlcMedia(vlc, player, effectiveUrl, seekMs, useSoftware, currentHeaders.value, autoPlay)
            }
            playWatch.stop()
            PerfLog.event(
                "VlcVideoPlayer.play",
                "url" to redactStreamUrl(playUrl),
                "timeshift" to timeshift.active.value.toString(),
            )
        } else if (player != null) {
            // A new URL with no playable source supersedes any active stream.
            timeshift.effectiveUrl = null
            recovery.playbackActive = false
            failover.awaitingFirstPlay = false
            runCatching { player.stop() }
        }
        VlcTimeshiftDisposable(timeshift)
    }

    // Player events feed the recovery and failover state.
    DisposableEffect(player) {
        player?.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Buffering -> {
                    val pct = runCatching { event.buffering }.getOrDefault(100f)
                    val now = System.currentTimeMillis()
                    // Only the crossing of 100% starts or ends a rebuffer, so a run of sub-100
                    // Buffering events does not restart the timer. If the percentage cannot be
                    // read, 100 is assumed, which counts as not buffering.
                    if (pct < 100f && failover.lastBufferingPct >= 100f) {
                        failover.onBufferingStart(now)
                    } else if (pct >= 100f && failover.lastBufferingPct < 100f) {
                        val rebufferedMs = failover.onBufferingEnd(now)
                        if (rebufferedMs != null) {
                            log.add("Rebuffered ${rebufferedMs}ms — counted toward failover")
                        }
                    }
                    failover.lastBufferingPct = pct
                }
                MediaPlayer.Event.Playing -> {
                    recovery.playbackActive = true
                    recovery.onProgress(runCatching { player.time }.getOrDefault(-1L))
                    val rebufferedMs = failover.markPlaying()
                    if (rebufferedMs != null) {
                        log.add("Rebuffered ${rebufferedMs}ms — counted toward failover")
                    }
                    log.add("Playing — decoder running")
                    PerfLog.event("VlcVideoPlayer.playing")
                }
                MediaPlayer.Event.Stopped -> {
                    log.add("Stopped")
                    PerfLog.event("VlcVideoPlayer.stopped")
                }
                MediaPlayer.Event.EndReached -> {
                    log.add("End reached")
                    PerfLog.event("VlcVideoPlayer.endReached")
                    // For VOD, reaching the end is normal. Only a live stream treats it as a drop
                    // to reconnect.
                    if (currentIsLive.value) recovery.restartRequested = true
                }
                MediaPlayer.Event.EncounteredError -> {
                    log.add("Error — stream/decoder failure")
                    PerfLog.event("VlcVideoPlayer.error", "state" to "EncounteredError")
                    if (currentIsLive.value) {
                        recovery.restartRequested = true
                    } else {
                        recovery.vodErrorRequested = true
                    }
                }
                MediaPlayer.Event.TimeChanged -> {
                    recovery.onProgress(runCatching { player.time }.getOrDefault(-1L))
                }
                else -> Unit
            }
        }
        VlcListenerDisposable(this, player)
    }

    // VOD launch check: when an HTTP VOD source errors or shows no video in time, retry it once
    // with the software decoder; if that is already in use, probe the connection and report.
    LaunchedEffect(player, playUrl, vodSoftwareFallback, preferSoftwareDecoder, forceSoftwareDecoder) {
        if (player == null) return@LaunchedEffect
        val url = playUrl ?: return@LaunchedEffect
        val isHttp = url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)
        // A source opened paused shows no video by choice, so it is not checked.
        if (currentIsLive.value || !isHttp || !autoPlay) return@LaunchedEffect
        // Clears an error flagged by the previous attempt so it does not count against this one.
        recovery.vodErrorRequested = false
        val startedAt = System.currentTimeMillis()
        val alreadySoftware = preferSoftwareDecoder || vodSoftwareFallback || forceSoftwareDecoder
        while (isActive) {
            delay(1_000L)
            // Any positive playback time means the source works, and the check ends for good.
            if (recovery.lastKnownTimeMs > 0L) return@LaunchedEffect
            val errored = recovery.vodErrorRequested
            // The check runs once a second, so the timeout fires at roughly 13 s, the first tick
            // past 12,000 ms.
            val timedOut = System.currentTimeMillis() - startedAt > VOD_SW_FALLBACK_TIMEOUT_MS
            if (errored || timedOut) {
                if (!alreadySoftware) {
                    log.add(
                        if (errored) "VOD hardware decode failed — retrying with software decoder"
                        else "VOD produced no video in 12s — retrying with software decoder",
                    )
                    PerfLog.event("VlcVideoPlayer.vodSoftwareFallback", "reason" to if (errored) "error" else "timeout")
                    vodSoftwareFallback = true
                    return@LaunchedEffect
                }
                val probe = probeStreamConnection(url, effectiveUA)
                val message = "Playback failed — $probe\n${redactStreamUrl(url)}"
                log.add(message)
                currentOnVodLoadFailed.value?.invoke(message)
                return@LaunchedEffect
            }
        }
    }

    // ── Auto-recovery watchdog ──────────────────────────────────────
    // An independent poll re-opens a live stream that stalled or errored, skips a hung buffered
    // stream forward, and switches to a configured failover source when the current one keeps
    // failing.
    LaunchedEffect(player, vlc) {
        val p = player ?: return@LaunchedEffect
        val v = vlc ?: return@LaunchedEffect

        // Switches to the next source of the plan that resolves (slot 0 is the origin). A manual
        // switch cycles through every slot; an automatic one only moves forward.
        suspend fun performFailover(plan: FailoverPlan, reason: String, manual: Boolean = false) {
            // Both the manual-request collector and the watchdog loop call this. The flag stops a
            // second switch from starting while one is suspended mid-way, and the finally block
            // clears it even when a step throws or the coroutine is cancelled.
            if (failover.switching) return
            if (plan.sources.isEmpty()) return
            failover.switching = true
            try {
                // Slot 0 is the origin and slot i is plan.sources[i - 1]. With 3 sources and
                // currentIndex 2, a manual switch tries 3, 0, 1, 2, while an automatic one tries
                // only 3. When currentIndex is already the last slot, the automatic range is empty
                // and the plan is treated as exhausted.
                val slotCount = plan.sources.size + 1
                val order: List<Int> = if (manual) {
                    val start = (failover.currentIndex + 1).mod(slotCount)
                    List(slotCount) { (start + it).mod(slotCount) }
                } else {
                    (failover.currentIndex + 1..plan.sources.size).toList()
                }
                for (index in order) {
                    val isOrigin = index == 0
                    val source = if (isOrigin) null else plan.sources[index - 1]
                    val name = if (isOrigin) plan.originName.ifBlank { "Channel" } else source!!.streamName
                    val label = if (isOrigin) plan.originLabel.ifBlank { "Playlist" } else source!!.label
                    val url = if (isOrigin) {
                        // The origin is re-opened from the raw play URL, not a previous buffer
                        // URL.
                        currentPlayUrl.value
                    } else {
                        runCatching { plan.resolveUrl(source!!) }.getOrNull()
                    }
                    if (url.isNullOrBlank()) {
                        log.add("Failover: could not resolve $name ($label) — skipping")
                        continue
                    }
                    log.add(if (manual) "Manual backup switch → $name ($label)" else "Failover ($reason) → $name ($label)")
                    PerfLog.event(
                        "VlcVideoPlayer.failover",
                        "reason" to (if (manual) "manual" else reason),
                        "name" to name,
                        "to" to label,
                    )
                    timeshift.stopBuffer()
                    val isHttp = url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)
                    // The disk buffer is used only for live HTTP(S) non-HLS sources with a buffer
                    // size above 0. Otherwise the raw URL plays.
                    val bufferUrl: String? = if (!currentIsLive.value || liveDiskBufferMb <= 0 || !isHttp ||
                        LiveTimeshiftBuffer.isHlsUrl(url)
                    ) {
                        null
                    } else {
                        val buffer = LiveTimeshiftBuffer(
                            context.cacheDir,
                            liveDiskBufferMb * 1_048_576L,
                            currentHeaders.value[HEADER_USER_AGENT] ?: effectiveUA,
                            currentHeaders.value.filterKeys { !it.equals(HEADER_USER_AGENT, ignoreCase = true) },
                        )
                        buffer.onUnsupportedSource = { timeshift.unsupportedSource = true }
                        buffer.onUpstreamTrouble = { failover.addTrouble(System.currentTimeMillis()) }
                        buffer.onUpstreamDisconnect = { recordDisconnectEvent(disconnectSignals) }
                        buffer.onLog = { log.add(it) }
                        // If start throws or returns null, the half-built buffer is stopped and
                        // the raw URL plays.
                        val started = runCatching { buffer.start(url) }.getOrNull()
                        if (started != null) {
                            timeshift.buffer = buffer
                            timeshift.active.value = true
                            timeshift.resetBehind()
                            log.add("Live disk buffer ${liveDiskBufferMb}MB → timeshift reset for new source")
                            started
                        } else {
                            runCatching { buffer.stop() }
                            null
                        }
                    }
                    val target = bufferUrl ?: url
                    timeshift.effectiveUrl = target
                    recovery.markStarted()
                    runCatching {
                        p.stop()
                        applyVlcMedia(
                            vlc = v,
                            player = p,
                            url = target,
                            preferSoftware = currentUseSoftware.value,
                            headers = currentHeaders.value,
                        )
                    }
                    // Arms the load timeout for the new source. Trouble recorded against the
                    // previous source is cleared so it cannot trigger another switch straight
                    // away.
                    failover.awaitingFirstPlay = true
                    failover.loadStartedAtMs = System.currentTimeMillis()
                    failover.currentIndex = index
                    failoverAttempt.intValue = index
                    failover.clearTrouble()
                    failover.lastSwitchAtMs = System.currentTimeMillis()
                    failover.resetHeadProgress(System.currentTimeMillis())
                    when {
                        manual && isOrigin -> runCatching { plan.onReturnedToOrigin() }
                        manual -> runCatching { plan.onManualSwitched(source!!) }
                        else -> runCatching { plan.onSwitched(source!!) }
                    }
                    // The first slot with a non-blank URL wins without checking that it plays. A
                    // dead target is caught later by the load timeout, which moves on from the
                    // slot stored here.
                    return
                }
                if (manual) {
                    log.add("Manual backup switch — no working alternate source")
                } else if (!failover.exhausted) {
                    // Latched so onExhausted fires once per tune. The watchdog skips automatic
                    // failover while this is set, until resetForTune runs on the next tune or
                    // foreground return.
                    failover.exhausted = true
                    log.add("Failover exhausted — no working alternate source")
                    runCatching { plan.onExhausted() }
                }
            } finally {
                failover.switching = false
            }
        }

        launch {
            failoverRequests.collect {
                val plan = currentFailoverPlan.value ?: return@collect
                performFailover(plan, "manual", manual = true)
            }
        }
        // Time of the last repeated-disconnect prompt, for throttling.
        var lastDisconnectPromptAtMs = 0L
        while (true) {
            delay(VLC_WATCHDOG_INTERVAL_MS)
            // Set by the buffer's unsupported-source callback or by a failed buffered seek. The
            // stream is re-opened on the raw URL without the disk buffer, and the rest of this
            // tick is skipped.
            if (timeshift.unsupportedSource) {
                timeshift.unsupportedSource = false
                timeshift.stopBuffer()
                val raw = currentPlayUrl.value
                if (!raw.isNullOrBlank()) {
                    timeshift.effectiveUrl = raw
                    recovery.markStarted()
                    log.add("HLS source — re-opening without the live disk buffer")
                    PerfLog.event("VlcVideoPlayer.hlsBufferBypass", "url" to redactStreamUrl(raw))
                    runCatching {
                        p.stop()
                        applyVlcMedia(
                            vlc = v,
                            player = p,
                            url = raw,
                            preferSoftware = currentUseSoftware.value,
                            headers = currentHeaders.value,
                        )
                    }
                }
                continue
            }
            // The buffer's loopback URL is preferred, so a reconnect goes back through the disk
            // buffer rather than the raw stream.
            val url = timeshift.effectiveUrl ?: currentPlayUrl.value
            // Only live playback that has reached Playing is watched. VOD and a tune still loading
            // are left to other checks.
            if (!url.isNullOrBlank() && recovery.playbackActive && currentIsLive.value) {
                val buffered = timeshift.active.value
                val now = System.currentTimeMillis()
                runCatching {
                    val time = p.time
                    if (time > 0L && time != recovery.lastKnownTimeMs) {
                        recovery.lastKnownTimeMs = time
                        recovery.lastProgressAtMs = now
                    }
                }
                // A paused buffered stream (player state 4) is not stalled.
                val paused = runCatching { buffered && p.playerState == 4 }.getOrDefault(false)
                if (paused) recovery.lastProgressAtMs = now
                // Only the unbuffered path counts as stalled; a hung buffered stream is skipped
                // forward below instead.
                val stalled = !buffered && now - recovery.lastProgressAtMs > VLC_STALL_TIMEOUT_MS
                // Surface repeated disconnects before any failover decision, so the prompt appears
                // even without automatic failover.
                run {
                    val onRepeated = currentOnRepeatedDisconnects.value
                    // The prompt is limited to once per 10 s, even while the disconnect count
                    // stays at or above the threshold.
                    if (onRepeated != null &&
                        disconnectEventCountWithin(disconnectSignals, now) >= DISCONNECT_WARN_THRESHOLD &&
                        now - lastDisconnectPromptAtMs >= DISCONNECT_WARN_SIGNAL_THROTTLE_MS
                    ) {
                        lastDisconnectPromptAtMs = now
                        onRepeated()
                    }
                }

                // ── Failover ────────────────────────────────────
                val plan = currentFailoverPlan.value
                if (plan != null && plan.enabled && plan.sources.isNotEmpty() && !failover.exhausted) {
                    // A disk buffer whose write head stops growing counts as trouble.
                    if (buffered) {
                        val headBytes = runCatching { timeshift.buffer?.headBytes() ?: 0L }.getOrDefault(0L)
                        // Starvation is only measured once lastHeadAtMs has been set. After
                        // trouble is recorded the timestamp moves to now, so a head stuck for 20 s
                        // adds trouble about every 8 s instead of on every 2 s tick.
                        if (headBytes > failover.lastHeadBytes) {
                            failover.lastHeadBytes = headBytes
                            failover.lastHeadAtMs = now
                        } else if (recovery.playbackActive && failover.lastHeadAtMs > 0L &&
                            now - failover.lastHeadAtMs > VLC_BUFFER_STARVE_TIMEOUT_MS
                        ) {
                            failover.addTrouble(now)
                            failover.lastHeadAtMs = now
                        }
                    }
                    if (failover.awaitingFirstPlay && failover.loadStartedAtMs > 0L &&
                        now - failover.loadStartedAtMs > plan.loadTimeoutMs
                    ) {
                        performFailover(plan, "load timeout")
                        // Ends this tick so the stall and reconnect checks do not act on the
                        // source that was just replaced.
                        continue
                    }
                    if (failover.troubleCountWithin(plan.bufferWindowMs, now) >= plan.bufferThreshold) {
                        performFailover(plan, "repeated buffering")
                        continue
                    }
                }

                // A splice skip needs a buffered, unpaused stream with no reconnect pending that
                // has played at least once. Because a reconnect sets lastKnownTimeMs to -1, skips
                // stay off until the re-opened stream reports a positive time again.
                if (buffered && !paused && !recovery.restartRequested && recovery.lastKnownTimeMs > 0L &&
                    now - recovery.lastProgressAtMs > BUFFER_SPLICE_SEEK_AFTER_MS
                ) {
                    val buffer = timeshift.buffer
                    if (buffer != null && seekBufferedLiveBySeconds(
                            player = p,
                            buf = buffer,
                            deltaSeconds = BUFFER_SPLICE_SEEK_SECONDS,
                            onReachedLiveEdge = { timeshift.unsupportedSource = true },
                        )
                    ) {
                        // Restarting the no-progress clock spaces skips at least 4 s apart, which
                        // is two or three watchdog ticks.
                        recovery.lastProgressAtMs = now
                        log.add("Buffered live stalled — skipped forward ${BUFFER_SPLICE_SEEK_SECONDS}s")
                        PerfLog.event("VlcVideoPlayer.spliceSeek", "seconds" to BUFFER_SPLICE_SEEK_SECONDS.toString())
                    }
                }
                // Re-open the stream after an error/end event or a stall.
                val recoveryDue = recovery.restartRequested || stalled
                // When throttled, restartRequested stays set and stalled stays true, so the
                // reconnect happens on a later tick once 8 s have passed since the last one.
                if (recoveryDue && now - recovery.lastRestartAtMs >= VLC_RESTART_THROTTLE_MS) {
                    recovery.restartRequested = false
                    recovery.lastRestartAtMs = now
                    // Grace the fresh connection so it isn't torn down before its first frame.
                    recovery.lastProgressAtMs = now
                    // With -1 stored, any positive time from the new connection counts as
                    // progress.
                    recovery.lastKnownTimeMs = -1L
                    // A re-open counts as trouble and toward the repeated-disconnect prompt.
                    failover.addTrouble(now)
                    recordDisconnectEvent(disconnectSignals)
                    // A buffered stream re-opens at its current time inside the local buffer. An
                    // unbuffered live stream opens at 0, its own start.
                    val resumeMs = if (buffered) runCatching { p.time }.getOrDefault(0L).coerceAtLeast(0L) else 0L
                    log.add("Auto-reconnect (${if (stalled) "stall" else "error"}) — re-opening stream")
                    PerfLog.event("VlcVideoPlayer.autoRecover", "reason" to (if (stalled) "stall" else "error"), "url" to redactStreamUrl(url))
                    runCatching {
                        p.stop()
                        applyVlcMedia(v, p, url, resumeMs, currentUseSoftware.value, currentHeaders.value)
                    }
                    if (buffered) timeshift.resetBehind()
                }
            }
        }
    }

    // Poll progress for VOD persistence (Continue Watching). Keyed by the URL; the latest
    // onProgress lambda is read through its updated state.
    LaunchedEffect(player, playUrl) {
        val p = player ?: return@LaunchedEffect
        while (true) {
            delay(VLC_PROGRESS_SAVE_MS)
            if (!currentIsLive.value) {
                val report = currentOnProgress.value ?: continue
                val pos = runCatching { p.time }.getOrDefault(-1L)
                val len = runCatching { p.length }.getOrDefault(-1L)
                // Nothing is reported until both position and length are positive, so a stream
                // still loading never overwrites saved progress with 0.
                if (pos > 0L && len > 0L) report(pos, len)
            }
        }
    }

    // Report the final VOD position when the source or player changes.
    DisposableEffect(player, playUrl) {
        VlcTimeProgressDisposable(player, currentOnProgress, currentIsLive, this)
    }

    // Seek a VOD source to its saved fraction; one-shot for the current source.
    LaunchedEffect(player, playUrl) {
        val p = player ?: return@LaunchedEffect
        val startFraction = currentStartFraction.value
        // Runs once per source. A changed startFraction for the same URL does not seek again.
        if (startFraction <= 0f || currentIsLive.value) return@LaunchedEffect
        seekToStreamFraction(p, startFraction)
    }

    // Poll the playback fraction for VOD resume.
    LaunchedEffect(player, playUrl) {
        val p = player ?: return@LaunchedEffect
        while (true) {
            delay(VLC_PROGRESS_SAVE_MS)
            if (currentIsLive.value) continue
            val report = currentOnProgressFraction.value ?: continue
            val position = runCatching { p.position }.getOrDefault(-1f)
            if (position > 0f) report(position)
        }
    }

    // Report the final VOD fraction when the source or player changes.
    DisposableEffect(player, playUrl) {
        VlcFractionProgressDisposable(player, currentOnProgressFraction, currentIsLive, this)
    }

    // Attach an external subtitle file as a slave track once playback has started.
    // Keyed by the episode URL + subtitle URI.
    LaunchedEffect(player, playUrl, subtitleUri) {
        val p = player ?: return@LaunchedEffect
        val sub = subtitleUri ?: return@LaunchedEffect
        if (sub.isBlank()) return@LaunchedEffect
        // Give the tune a moment so the subtitle is added to an active media.
        delay(700)
        runCatching { p.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(sub), true) }
            .onFailure { PerfLog.event("VlcVideoPlayer.addSlave.fail", "error" to (it.message ?: it.javaClass.simpleName)) }
    }

    // autoPlay is not a key, so changing it alone does not rebuild the controller.
    val controller = remember(player, useTextureView, stopPlaybackInBackground) {
        VlcController(player, log, useTextureView, stopPlaybackInBackground)
    }
    val selectedPresentationMode by rememberVideoPresentationMode()
    SideEffect {
        controller.setVideoPresentationMode(selectedPresentationMode)
    }
    // Restarted when the source or mode changes, then refreshed every 500 ms for as long as it
    // stays composed.
    LaunchedEffect(controller, playUrl, selectedPresentationMode) {
        while (isActive) {
            controller.refreshVideoPresentation()
            delay(VIDEO_PRESENTATION_POLL_MS)
        }
    }

    // ── PiP close callback ──────────────────────────────────────────
    // When the PiP window is dismissed, stop the player so audio doesn't bleed.
    controller.onPipClose = {
        recovery.playbackActive = false
        failover.awaitingFirstPlay = false
        runCatching { player?.stop() }
        timeshift.stopBuffer()
        timeshift.effectiveUrl = null
        log.add("PiP closed — playback stopped")
    }

    // A new playable URL clears the foreground-resume suppression so it actually plays.
    LaunchedEffect(playUrl) {
        // Without this, a new source chosen after a suppressed foreground resume would not start
        // playing.
        if (!playUrl.isNullOrBlank()) controller.suppressForegroundResume = false
    }

    // ── Background / foreground lifecycle (VLC) ──────────────────────
    // Stop playback entirely when the app is backgrounded so the stream disconnects from the
    // server. Save position so the user can resume where they left off on foreground return.
    controller.suspendPlaybackForBackground = suspendPlayback@{
        val p = player ?: return@suspendPlayback
        backgroundResume.clear()
        if (!currentIsLive.value) {
            val pos = runCatching { p.time }.getOrDefault(0L).coerceAtLeast(0L)
            val dur = runCatching { p.length }.getOrDefault(0L)
            val fraction = runCatching { p.position }.getOrDefault(0f)
            if (pos > 0L && dur > 0L) currentOnProgress.value?.invoke(pos, dur)
            if (fraction > 0f) currentOnProgressFraction.value?.invoke(fraction)
            // Only one resume form is kept. A fraction is stored when a fraction callback exists,
            // otherwise the millisecond position.
            if (currentOnProgressFraction.value != null) backgroundResume.fraction = fraction
            else backgroundResume.positionMs = pos
        }
        recovery.playbackActive = false
        failover.awaitingFirstPlay = false
        runCatching { p.stop() }
        timeshift.stopBuffer()
        timeshift.effectiveUrl = null
        log.add("App backgrounded — playback stopped")
        PerfLog.event("VlcVideoPlayer.backgroundStop")
    }

    // On foreground return, re-open the stream at the saved position.
    controller.resumePlaybackInForeground = resumePlayback@{
        val p = player ?: return@resumePlayback
        val vl = vlc ?: return@resumePlayback
        val url = currentPlayUrl.value
        if (!url.isNullOrBlank()) {
            val resumeBufferUrl = startLiveTimeshiftBuffer(
                isLive = currentIsLive,
                log = log,
                context = context,
                headers = currentHeaders,
                userAgent = effectiveUA,
                timeshift = timeshift,
                diskBufferMb = liveDiskBufferMb,
                failover = failover,
                disconnectSignals = disconnectSignals,
                playUrl = url,
            )
            timeshift.effectiveUrl = resumeBufferUrl ?: url
            // A buffered live resume opens the loopback URL at 0. Otherwise the saved millisecond
            // position is used, which stays 0 when a fraction was saved instead.
            val seekMs = if (resumeBufferUrl != null) 0L else backgroundResume.positionMs
            val savedFraction = backgroundResume.fraction
            backgroundResume.clear()
            failover.resetForTune()
            failoverAttempt.intValue = 0
            recovery.markStarted()
            log.add("App foregrounded — re-opening ${redactStreamUrl(url)}")
            runCatching {
                p.stop()
                applyVlcMedia(
                    vlc = vl,
                    player = p,
                    url = resumeBufferUrl ?: url,
                    startPositionMs = seekMs,
                    preferSoftware = currentUseSoftware.value,
                    headers = currentHeaders.value,
                )
            }
            if (savedFraction > 0f) {
                // The fraction seek runs in the composition scope because this callback is not
                // itself a coroutine.
                bgScope.launch { VlcSeekAction(p, savedFraction)() }
            }
        }
    }

    // ── Surface-move re-bind ────────────────────────────────────────
    // When the video surface moves to a different container, the LibVLC output must be
    // re-bound to the new surface, which requires a stop + re-open at the current position.
    controller.reopenOnSurfaceMove = reopen@{
        val p = player ?: return@reopen
        val vl = vlc ?: return@reopen
        val url = timeshift.effectiveUrl ?: currentPlayUrl.value
        if (!url.isNullOrBlank()) {
            val buf = timeshift.buffer
            if (currentIsLive.value && timeshift.active.value && buf != null) {
                val position = runCatching { p.position }.getOrDefault(0f)
                // Maps the play fraction onto the buffer's byte space. For example, position 0.5
                // with advertisedLength 400,000,000 gives 200,000,000. The result is clamped to
                // [oldestBytes, headBytes] so the next connection never asks for evicted or
                // not-yet-written data.
                buf.resumeNextConnectionAt(
                    (position.toDouble() * buf.advertisedLength).toLong()
                        .coerceIn(buf.oldestBytes(), buf.headBytes()),
                )
            }
            // Live re-binds open at 0, and the buffer's position is carried by
            // resumeNextConnectionAt above. VOD resumes at the current time.
            val seekMs = if (currentIsLive.value) 0L else runCatching { p.time }.getOrDefault(0L).coerceAtLeast(0L)
            recovery.markStarted()
            log.add("Surface moved — re-binding video output")
            runCatching {
                p.stop()
                applyVlcMedia(
                    vlc = vl,
                    player = p,
                    url = url,
                    startPositionMs = seekMs,
                    preferSoftware = currentUseSoftware.value,
                    headers = currentHeaders.value,
                )
            }
            if (timeshift.active.value) timeshift.resetBehind()
        }
    }

    controller.manualFailover = { failoverRequests.tryEmit(Unit) }
    controller.liveTimeshiftActive = timeshift.active.value
    controller.liveBehindProvider = {
        val position = runCatching { player?.time ?: 0L }.getOrDefault(0L)
        timeshift.liveBehindMs(position)
    }
    controller.liveSeekProvider = { seconds ->
        val p = player
        val buffer = timeshift.buffer
        if (p == null) Unit else if (buffer == null) {
            // Clamped at 0; for example, time 3,000 ms and seconds -5 gives 0 rather than -2,000.
            runCatching { p.time = (p.time + seconds * 1_000L).coerceAtLeast(0L) }
            Unit
        } else {
            seekBufferedLiveBySeconds(p, buffer, seconds) { timeshift.unsupportedSource = true }
            Unit
        }
    }
    controller.failoverStepState = failoverAttempt
    return controller
}

/**
 * Starts a [LiveTimeshiftBuffer] for [streamUrl] when timeshift is enabled
 * and returns the local URL to play, or null when the source should be
 * played directly.
 */
private fun startLiveTimeshiftBuffer(
    isLive: State<Boolean>,
    log: VlcConnectionLog,
    context: Context,
    headers: State<Map<String, String>>,
    userAgent: String,
    timeshift: TimeshiftHolder,
    diskBufferMb: Int,
    failover: FailoverState,
    disconnectSignals: ArrayDeque<Long>,
    playUrl: String,
): String? {
    // A buffer size of zero or less disables timeshift even when the toggle is on.
    val wantsTimeshift =
        isLive.value && diskBufferMb > 0
    return when {
        !wantsTimeshift -> null
        // Non-HTTP(S) sources play directly without a log line.
        !(playUrl.startsWith("http://", ignoreCase = true) ||
            playUrl.startsWith("https://", ignoreCase = true)) -> null
        // HLS sources are played directly, without the disk buffer.
        LiveTimeshiftBuffer.isHlsUrl(playUrl) -> {
            log.add("HLS source — live disk buffer skipped (direct playback)")
            null
        }
        else -> {
            // toLong() comes before the multiply so large sizes don't overflow Int. For example,
            // 64 MB gives 67,108,864 bytes, and 2048 MB would wrap as Int.
            val buffer = LiveTimeshiftBuffer(
                cacheDir = context.cacheDir,
                capacityBytes = diskBufferMb.toLong() * 1024L * 1024L,
                userAgent = headers.value["User-Agent"] ?: userAgent,
                // Forward every upstream header except User-Agent, which
                // is passed as its own field.
                extraHeaders = headers.value
                    .filterKeys { !it.equals("User-Agent", ignoreCase = true) },
            )
            // All callbacks are set before start(), so anything the buffer reports while starting
            // reaches them.
            buffer.onUnsupportedSource = { timeshift.unsupportedSource = true }
            buffer.onUpstreamTrouble =
                { failover.addTrouble(System.currentTimeMillis()) }
            buffer.onUpstreamDisconnect =
                { recordDisconnectEvent(disconnectSignals) }
            // Buffer diagnostics go to the connection log.
            buffer.onLog = { log.add(it) }
            val local = buffer.start(playUrl)
            // A failed start leaves the timeshift holder untouched and falls back to direct
            // playback. The unused buffer is stopped, and any error from stopping it is ignored.
            if (local == null) {
                runCatching { buffer.stop() }
                null
            } else {
                // The buffer is stored before active is raised, and the behind offset is reset for
                // the new session.
                timeshift.buffer = buffer
                timeshift.active.value = true
                timeshift.resetBehind()
                log.add("Live disk buffer ${diskBufferMb}MB → timeshift enabled")
                local
            }
        }
    }
}

/** Sliding window for counting upstream disconnects. */
private const val DISCONNECT_WINDOW_MS = 120_000L

private fun recordDisconnectEvent(deque: ArrayDeque<Long>) {
    val now = System.currentTimeMillis()
    synchronized(deque) {
        deque.addLast(now)
        // Entries strictly older than the window are dropped. At now = 200,000, an entry at 70,000
        // (130,000 old) goes, while one at 80,000 (exactly 120,000) stays.
        while (deque.isNotEmpty() && now - deque.first() > DISCONNECT_WINDOW_MS) {
            deque.removeFirst()
        }
    }
}

/**
 * This uses the same lock as recording and also trims, so the count only covers the last 120 s
 * before the given now.
 */
private fun disconnectEventCountWithin(
    deque: ArrayDeque<Long>,
    now: Long,
): Int = synchronized(deque) {
    while (deque.isNotEmpty() && now - deque.first() > DISCONNECT_WINDOW_MS) {
        deque.removeFirst()
    }
    deque.size
}

@Composable
fun VlcSurface(
    controller: VlcController,
    modifier: Modifier = Modifier,
    /** Optional Compose overlay drawn above the video surface. */
    controlsOverlay: (@Composable (MediaTransport) -> Unit)? = null,
) {
    Box(modifier = modifier.fillMaxSize()) {
        if (controller.mediaPlayer != null) {
            // Forward app background/foreground transitions to the controller.
            val lifecycleOwner = LocalLifecycleOwner.current
            // The observer is re-registered whenever the owner or controller changes and removed
            // on dispose.
            DisposableEffect(lifecycleOwner, controller) {
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_STOP -> controller.onAppBackgrounded()
                        Lifecycle.Event.ON_START -> controller.onAppForegrounded()
                        else -> Unit
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                VlcSurfaceDisposable(lifecycleOwner, observer)
            }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VLCVideoLayout(ctx).apply {
                        // Keep the video inside the layout's bounds.
                        clipChildren = true
                        clipToPadding = true
                        controller.attach(this)
                        // Clip any child containers as well.
                        for (i in 0 until childCount) {
                            (getChildAt(i) as? ViewGroup)?.apply {
                                clipChildren = true
                                clipToPadding = true
                            }
                        }
                    }
                },
                onRelease = { layout ->
                    // Detach only if this layout is still the attached one.
                    controller.detachIf(layout)
                },
                update = { layout ->
                    controller.attach(layout)
                },
            )
            controlsOverlay?.invoke(controller.transport)
        }
    }
}

@Composable
fun VlcVideoPlayer(
    playUrl: String,
    modifier: Modifier = Modifier,
    isLive: Boolean = true,
    startPositionMs: Long = 0L,
    startPositionFraction: Float = 0f,
    subtitleUri: String? = null,
    onProgress: ((positionMs: Long, durationMs: Long) -> Unit)? = null,
    onProgressFraction: ((fraction: Float) -> Unit)? = null,
    onController: ((VlcController) -> Unit)? = null,
    useTextureView: Boolean = true,
    stopPlaybackInBackground: Boolean = false,
    failover: FailoverPlan? = null,
    onRepeatedDisconnects: (() -> Unit)? = null,
    onVodLoadFailed: ((String) -> Unit)? = null,
    httpHeaders: Map<String, String> = emptyMap(),
    controlsOverlay: (@Composable (MediaTransport) -> Unit)? = null,
) {
    val controller = rememberVlcController(
        playUrl = playUrl, isLive = isLive, startPositionMs = startPositionMs,
        startFraction = startPositionFraction, subtitleUri = subtitleUri,
        onProgress = onProgress, onProgressFraction = onProgressFraction,
        useTextureView = useTextureView, stopPlaybackInBackground = stopPlaybackInBackground,
        failoverPlan = failover, onRepeatedDisconnects = onRepeatedDisconnects,
        onVodLoadFailed = onVodLoadFailed, headers = httpHeaders,
    )

    // Stable ref so the controller-handoff never re-fires for a callback identity change.
    val onControllerState = rememberUpdatedState(onController)
    // Runs again only when a new controller instance is created.
    LaunchedEffect(controller) { onControllerState.value?.invoke(controller) }

    VlcSurface(controller = controller, modifier = modifier, controlsOverlay = controlsOverlay)
}

// ── Internal helpers ──────────────────────────────────────────────────────────

/**
 * Build a [Media] from a URL and start playback, unless [autoPlay] is false.
 *
 * @param startPositionMs  If > 0, appended as `:start-time=<seconds>` option so VLC seeks
 *   to this position before the first frame.
 * @param preferSoftware   When true, HW decoding is disabled (`setHWDecoderEnabled(false, false)`).
 */
private fun applyVlcMedia(
    vlc: LibVLC,
    player: MediaPlayer,
    url: String,
    startPositionMs: Long = 0L,
    preferSoftware: Boolean = false,
    headers: Map<String, String> = emptyMap(),
    autoPlay: Boolean = true,
) {
    val media = Media(vlc, Uri.parse(url)).apply {
        // HW decoding unless software decoding is preferred.
        setHWDecoderEnabled(!preferSoftware, /* force */ false)
        // Caching windows for network, live and file input
        addOption(":network-caching=1500")
        addOption(":live-caching=1500")
        addOption(":file-caching=1500")
        // Disable clock jitter and clock synchronisation
        addOption(":clock-jitter=0")
        addOption(":clock-synchro=0")
        // Forward the User-Agent and Referer headers when present and not blank.
        headers["User-Agent"]?.takeIf { it.isNotBlank() }?.let { addOption(":http-user-agent=$it") }
        headers["Referer"]?.takeIf { it.isNotBlank() }?.let { addOption(":http-referrer=$it") }
        // Seek to the start position — ":start-time" takes seconds.
        if (startPositionMs > 0L) {
            // Floating division keeps the fraction, so 2500 ms becomes 2.5 seconds.
            addOption(":start-time=${startPositionMs / 1000.0}")
        }
    }
    player.media = media
    // The player keeps its own reference once the media is assigned, so this drops only the local
    // one; releasing before the assignment would free the media.
    media.release()
    if (autoPlay) player.play()
}

/**
 * Seek within the live [LiveTimeshiftBuffer] by [deltaSeconds] seconds.
 * Positive delta = forward, negative = rewind.
 * Returns true when a seek was applied; false when no length is advertised or
 * the clamped target equals the current position.
 */
private fun seekBufferedLiveBySeconds(
    player: MediaPlayer,
    buf: LiveTimeshiftBuffer,
    deltaSeconds: Long,
    onReachedLiveEdge: () -> Unit,
): Boolean {
    val totalBytes = buf.advertisedLength
    if (totalBytes <= 0L) return false // no advertised length
    val headBytes = buf.headBytes()
    val oldestBytes = buf.oldestBytes()
    // Floor of 1 keeps deltaSeconds * bps non-zero, so a zero rate estimate cannot make every seek
    // a no-op.
    val bps = buf.estimatedBytesPerSecond().coerceAtLeast(1L)
    // A failed position read falls back to 0, which the clamp below turns into the oldest buffered
    // byte.
    val currentPos = kotlin.runCatching { player.position }.getOrDefault(0f)
    // Convert VLC fraction → byte offset, clamped to the buffered range.
    val currentBytes = (currentPos.toDouble() * totalBytes.toDouble()).toLong().coerceIn(oldestBytes, headBytes)
    // At 200,000 bytes per second, a -10 s delta moves back 2,000,000 bytes, stopping at the
    // oldest buffered byte.
    val targetBytes = (currentBytes + deltaSeconds * bps).coerceIn(oldestBytes, headBytes)
    if (targetBytes == currentBytes) return false
    val newFraction = (targetBytes.toDouble() / totalBytes.toDouble()).toFloat()
    // A failed position write is ignored, and the method still returns true.
    kotlin.runCatching { player.position = newFraction }
    // Landing within ~3 s of the head counts as reaching the live edge.
    if (targetBytes >= (headBytes - (bps * 3L))) {
        onReachedLiveEdge()
    }
    return true
}

/**
 * Polls every 150 ms for up to 8 s until playback starts, then seeks anyway if it never does; a
 * failing isPlaying read counts as not playing.
 */
internal suspend fun seekToStreamFraction(player: MediaPlayer, fraction: Float) {
    val limitMs = 8_000L
    var waited = 0L
    while (waited < limitMs) {
        if (runCatching { player.isPlaying }.getOrDefault(false)) break
        delay(150)
        waited += 150
    }
    // Short settle delay before seeking.
    delay(250)
    // Capped below 1 so a fraction of 1 does not seek to the very end; a failing set is swallowed.
    runCatching { player.position = fraction.coerceIn(0f, 0.999f) }
}

private fun buildVlcOptions(userAgent: String): ArrayList<String> =
    ArrayList<String>(16).apply {
        // ~1.5 s network buffering.
        add("--network-caching=1500")
        // Reconnect on dropped HTTP connections.
        add("--http-reconnect")
        // Send the caller's user agent instead of libVLC's default.
        add("--http-user-agent=$userAgent")
        // Deinterlacing: `-1` lets libVLC decide when to apply it, `yadif` is the mode.
        add("--deinterlace=-1")
        add("--deinterlace-mode=yadif")
        // Keep libVLC's native logging quiet.
        add("--quiet")
    }

/**
 * A reduced option set: network caching, user agent and quiet logging only.
 */
private fun buildMinimalVlcOptions(userAgent: String): ArrayList<String> =
    ArrayList<String>(4).apply {
        add("--network-caching=1500")
        add("--http-user-agent=$userAgent")
        add("--quiet")
    }

internal fun mediaStatsReadable(media: IMedia): Boolean {
    if (media.isReleased) return false
    // Only a libVLC Media with a live native instance can be queried.
    val vlcMedia = media as? Media ?: return false
    // A zero native instance means the media can no longer be queried.
    return vlcMedia.instance != 0L
}

internal fun unavailablePlaybackStats(): VlcPlaybackStats =
    VlcPlaybackStats("—", 0, 0, null, 0, null, null, 0, 0, 0, 0, 0, 0, 0L, 0L)

/**
 * Unlisted state codes are shown as "State n" rather than failing.
 */
internal fun playerStateName(state: Int?): String = when (state) {
    null -> "—"
    0 -> "Idle"
    1 -> "Opening"
    3 -> "Playing"
    4 -> "Paused"
    5 -> "Stopped"
    6 -> "Ended"
    7 -> "Error"
    else -> "State $state"
}

/** Masks stream credentials in a URL. */
fun redactStreamUrl(url: String): String {
    // ?username=&password= query params
    var out = url.replace(
        Regex("(?i)(password=)[^&]*"),
        "$1***",
    )
    // http://host/live/<user>/<pass>/… and movie/series paths
    out = out.replace(
        Regex("(?i)(/(?:live|movie|series)/[^/]+/)[^/]+/"),
        "$1***/",
    )
    return out
}

/**
 * One-shot `GET` to see what the HTTP server returns for a stream URL.
 * Reports status and `Content-Type`, or the error message if the request fails.
 */
suspend fun probeStreamConnection(url: String, userAgent: String): String =
    withContext(Dispatchers.IO) {
      val client =
              OkHttpClient.Builder()
                      .connectTimeout(6, TimeUnit.SECONDS)
                      .readTimeout(6, TimeUnit.SECONDS)
                      .callTimeout(8, TimeUnit.SECONDS)
                      .build()
      val req =
              Request.Builder()
                      .url(url)
                      .header(
                              "User-Agent",
                              userAgent.ifBlank {
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
                              },
                      )
                      .header("Range", "bytes=0-1")
                      .get()
                      .build()
      runCatching {
        client.newCall(req).execute().use { resp ->
          val ct = resp.header("Content-Type") ?: "?"
          StreamHttpDiagnostics.annotate("HTTP ${resp.code} ${resp.message.ifBlank { "" }} · $ct".trim())
        }
      }.getOrElse { e ->
        StreamHttpDiagnostics.annotate("HTTP probe failed: ${e.message ?: e.javaClass.simpleName}")
      }
    }
