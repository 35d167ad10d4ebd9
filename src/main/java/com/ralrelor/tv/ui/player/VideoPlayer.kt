/*
 * Builds Media3 ExoPlayer instances tuned for IPTV streams and local files, and shows them in
 * Compose. buildLiveTvExoPlayer puts together the HTTP source, the TS extractor, the decoder order
 * and the buffer policy. VideoPlayer and rememberAppExoPlayer each remember a player keyed on
 * settings read through the remember helpers, so a settings change produces a new player.
 * VideoPlayer then loads the URL, reports progress, watches live streams for stalls and renders
 * through either a PlayerView or a TextureView-based surface. Each State-returning settings helper
 * seeds its value from the repository's cached settings and then follows settingsFlow.
 */
package com.ralrelor.tv.ui.player

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.VideoPresentationMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Live buffer sizes, passed in order as minimum, maximum, needed to start and needed to resume
 * after a rebuffer: loading aims to keep 15 to 60 seconds ahead, and playback starts once 2.5
 * seconds are buffered but waits for 5 seconds after a stall.
 */
private const val LIVE_BUFFER_MIN_MS = 15_000

private const val LIVE_BUFFER_MAX_MS = 60_000

private const val LIVE_BUFFER_FOR_PLAYBACK_MS = 2_500

private const val LIVE_BUFFER_REBUFFER_MS = 5_000

/**
 * Stall watcher timing: it polls every 2 s, recovers after more than 12 s without a position
 * change, and skips recovery within 8 s of the last one.
 */
private const val LIVE_STALL_POLL_MS = 2_000L

private const val LIVE_STALL_RECOVERY_THROTTLE_MS = 8_000L

private const val LIVE_STALL_TIMEOUT_MS = 12_000L

/**
 * Interval of the periodic progress callback while playing.
 */
private const val PROGRESS_SAVE_INTERVAL_MS = 10_000L

/**
 * Bounded buffer for local files: 2.5 to 20 seconds, capped by a 24 MiB (25,165,824 byte) target.
 * Because time is not prioritized over size, that target can stop loading before the time
 * thresholds are met.
 */
private const val FILE_MIN_BUFFER_MS = 2_500

private const val FILE_MAX_BUFFER_MS = 20_000

private const val FILE_BUFFER_FOR_PLAYBACK_MS = 1_000

private const val FILE_BUFFER_FOR_PLAYBACK_REBUFFER_MS = 2_000

private const val FILE_TARGET_BUFFER_BYTES = 24 * 1024 * 1024

/** Used when the configured Xtream user agent is blank. */
const val XTREAM_PLAYER_USER_AGENT_FALLBACK =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"

/**
 * Builds one ExoPlayer from an HTTP-backed source factory, a TS extractor, a decoder selector and
 * a load control chosen by boundedFileBuffer. The player starts with playWhenReady set, so the
 * first prepare begins playback.
 */
private fun buildLiveTvExoPlayer(
    context: Context,
    preferSoftwareDecoder: Boolean,
    xtreamUserAgent: String?,
    boundedFileBuffer: Boolean = false,
    httpHeaders: Map<String, String> = emptyMap(),
): ExoPlayer {
    // TS flags: detect access units (8), plus allow non-IDR keyframes (1) when preferring software decoding.
    val extractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(
            if (preferSoftwareDecoder) 9 else 8,
        )
    PerfLog.event(
        "VideoPlayer.buildLiveTvExoPlayer",
        "preferSoftwareDecoder" to preferSoftwareDecoder,
        "allowNonIdrKeyframes" to preferSoftwareDecoder,
    )
    // Retries a failing load at least 6 times before surfacing an error.
    val loadErrorPolicy = DefaultLoadErrorHandlingPolicy(6)
    // Null, empty or whitespace-only settings fall back to the built-in agent; for example "  "
    // trims to empty and takes the fallback.
    val effectiveUa = xtreamUserAgent?.trim()?.takeIf { it.isNotEmpty() }
        ?: XTREAM_PLAYER_USER_AGENT_FALLBACK
    // The source's own headers go with every request; a User-Agent among them wins over the setting.
    val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(httpHeaders["User-Agent"] ?: effectiveUa)
        .setDefaultRequestProperties(httpHeaders)
        // Follow redirects between http and https.
        .setAllowCrossProtocolRedirects(true)
        // Keep POST requests as POST on 302 redirects.
        .setKeepPostFor302Redirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
    // DefaultDataSource serves local schemes such as file and content itself and sends http and
    // https to httpFactory, which lets the same player play local files.
    val upstreamFactory = DefaultDataSource.Factory(context, httpFactory)
    val mediaSourceFactory = DefaultMediaSourceFactory(upstreamFactory, extractorsFactory)
        .setLoadErrorHandlingPolicy(loadErrorPolicy)
    // The logged agent is the settings-or-fallback value; a User-Agent in httpHeaders, which takes
    // precedence on the wire, is not reflected here.
    PerfLog.event(
        "VideoPlayer.httpDataSource",
        "userAgent" to effectiveUa,
        "userAgentSource" to if (xtreamUserAgent.isNullOrBlank()) "fallback" else "settings",
    )
    // Decoder fallback lets initialization move on to the next candidate when a decoder fails to
    // start, and video renderers get up to 10 s to join ongoing playback seamlessly.
    val renderersFactory = DefaultRenderersFactory(context)
        .setEnableDecoderFallback(true)
        .forceEnableMediaCodecAsynchronousQueueing()
        .setAllowedVideoJoiningTimeMs(10_000L)
        .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType,
                requiresSecureDecoder,
                requiresTunnelingDecoder,
            )
            val isAvc = "video/avc".equals(mimeType, ignoreCase = true)
            // sortedBy is stable and false sorts before true, so [hwA, swB, hwC] becomes [swB,
            // hwA, hwC], keeping each group's default order; other MIME types keep the default
            // list untouched.
            val ordered = if (preferSoftwareDecoder && isAvc) {
                // Software-only decoders first.
                decoders.sortedBy { !it.softwareOnly }
            } else {
                decoders
            }
            // Logged only for AVC with at least one candidate, so first() cannot throw here.
            if (isAvc && ordered.isNotEmpty()) {
                PerfLog.event(
                    "VideoPlayer.mediaCodecSelector",
                    "mimeType" to mimeType,
                    "preferSoftware" to preferSoftwareDecoder,
                    "picked" to ordered.first().name,
                    "pickedSoftwareOnly" to ordered.first().softwareOnly,
                    "candidateCount" to ordered.size,
                )
            }
            ordered
        }
    // Local files get the bounded, byte-capped buffer; everything else, live streams included,
    // gets the time-prioritized live buffer.
    val loadControl = if (boundedFileBuffer) {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                FILE_MIN_BUFFER_MS,
                FILE_MAX_BUFFER_MS,
                FILE_BUFFER_FOR_PLAYBACK_MS,
                FILE_BUFFER_FOR_PLAYBACK_REBUFFER_MS,
            )
            .setTargetBufferBytes(FILE_TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
    } else {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                LIVE_BUFFER_MIN_MS,
                LIVE_BUFFER_MAX_MS,
                LIVE_BUFFER_FOR_PLAYBACK_MS,
                LIVE_BUFFER_REBUFFER_MS,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }
    // Live speed adjustment stays within 3% of normal speed when the stream itself gives no speed
    // range.
    val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
        .setFallbackMinPlaybackSpeed(0.97f)
        .setFallbackMaxPlaybackSpeed(1.03f)
        .build()
    // Release waits at most 1.5 s for the playback thread before giving up.
    val player = ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLoadControl(loadControl)
        .setLivePlaybackSpeedControl(liveSpeedControl)
        .setReleaseTimeoutMs(1_500L)
        .build()
    player.playWhenReady = true
    // Playback does not ask the display to switch frame rate to match the content.
    player.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
    player.addListener(LivePlaybackAutoRecovery(player))
    return player
}

/**
 * Drives one remembered player: one effect loads playUrl, another reports progress on pause, and
 * at most one of the 10 s progress loop or the live stall watcher runs, depending on onProgress
 * and isLocalFile. The surface below renders the player, with controlsOverlay layered on top when
 * given.
 */
@Composable
fun VideoPlayer(
    playUrl: String?,
    modifier: Modifier = Modifier,
    useController: Boolean = true,
    subtitleUri: String? = null,
    subtitleLabel: String? = null,
    subtitleLanguage: String? = null,
    /** Renders through a TextureView-based PlayerView instead of the default surface. */
    useTextureView: Boolean = false,
    controlsOverlay: (@Composable (ExoPlayer) -> Unit)? = null,
    /** Resume position in ms, applied when a new URL is prepared. */
    startPositionMs: Long = 0L,
    onProgress: ((positionMs: Long, durationMs: Long) -> Unit)? = null,
    /** True for local device files; enables bounded buffer and skips live stall polling. */
    isLocalFile: Boolean = false,
    /** Extra HTTP headers (Referer, tokens, etc.) sent with every request. */
    httpHeaders: Map<String, String> = emptyMap(),
) {
    val context = LocalContext.current
    // These states start from the cached settings and then take later flow values; each new value
    // changes the remember keys below.
    val preferSoftwareDecoder by rememberPreferSoftwareDecoder()
    val xtreamUserAgent by rememberXtreamUserAgent()
    // A change to the decoder setting, user agent, isLocalFile or headers builds a new player. The
    // effects keyed on exoPlayer then release the old one and load the URL again.
    val exoPlayer = remember(preferSoftwareDecoder, xtreamUserAgent, isLocalFile, httpHeaders) {
        buildLiveTvExoPlayer(
            context = context,
            preferSoftwareDecoder = preferSoftwareDecoder,
            xtreamUserAgent = xtreamUserAgent,
            boundedFileBuffer = isLocalFile,
            httpHeaders = httpHeaders,
        )
    }

    // Read through .value, so the long-running effects and the listener call the latest callback
    // without restarting when the caller passes a new lambda.
    val progressCb = rememberUpdatedState(onProgress)
    // Position captured just before the dispose rewind, read back when the same URL is reloaded.
    val disposedPosMs = remember(exoPlayer) { LongArray(1) }

    // On any key change, the previous run's onDispose runs first and stores the position. A
    // subtitle-only change therefore reloads the same URL from where it was: stopped at 95,000 ms,
    // the stored value is 95,000 and the new run seeks there. A new URL starts at startPositionMs
    // instead.
    DisposableEffect(playUrl, subtitleUri, exoPlayer) {
        val wasSameUrl = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString() == playUrl
        val savedPos = if (wasSameUrl) disposedPosMs[0] else startPositionMs
        // A null or blank URL loads nothing, leaving the player on its current item.
        if (!playUrl.isNullOrBlank()) {
            val item = buildMediaItemWithOptionalSubtitle(
                url = playUrl,
                subtitleUri = subtitleUri,
                subtitleLabel = subtitleLabel,
                subtitleLanguage = subtitleLanguage,
            )
            exoPlayer.setMediaItem(item)
            exoPlayer.prepare()
            // Resume position: seek after prepare; player buffers from target when ready.
            if (savedPos > 0L) exoPlayer.seekTo(savedPos)
        }
        // Duration is C.TIME_UNSET, a negative value, for media of unknown length such as live
        // streams, so the final report is skipped for them and at position 0.
        onDispose {
            if (progressCb.value != null) {
                val pos = exoPlayer.currentPosition
                val dur = exoPlayer.duration
                if (pos > 0L && dur > 0L) progressCb.value?.invoke(pos, dur)
            }
            // The capture must come before the rewind; otherwise the stored value would be the
            // default position rather than where playback stood.
            disposedPosMs[0] = exoPlayer.currentPosition
            // The current item is then re-prepared at its default position.
            exoPlayer.seekToDefaultPosition()
            exoPlayer.prepare()
        }
    }

    // Reports progress whenever playback stops while READY, as on pause; unlike the other reports,
    // position and duration are passed on without a positivity check.
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isPlaying && exoPlayer.playbackState == Player.STATE_READY) {
                    progressCb.value?.invoke(exoPlayer.currentPosition, exoPlayer.duration)
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    // Periodic progress reporting while playing.
    if (onProgress != null) {
        // Keyed only on exoPlayer, so the loop survives URL changes; it stops when the player
        // changes or when onProgress becomes null and this branch leaves composition.
        LaunchedEffect(exoPlayer) {
            while (true) {
                delay(PROGRESS_SAVE_INTERVAL_MS)
                val pos = exoPlayer.currentPosition
                val dur = exoPlayer.duration
                if (exoPlayer.isPlaying && pos > 0L && dur > 0L) progressCb.value?.invoke(pos, dur)
            }
        }
    }

    // Live TV stall recovery: seek-to-live after extended stall (skipped for local buffered files).
    if (onProgress == null && !isLocalFile) {
        // Restarts with fresh tracking on each new player or URL; a null or blank URL ends it at
        // once.
        LaunchedEffect(exoPlayer, playUrl) {
            if (playUrl.isNullOrBlank()) return@LaunchedEffect
            // -1 differs from any real position, so the first watched poll counts as progress and
            // sets the baseline.
            var lastProgressPosMs = -1L
            var lastProgressAtMs = System.currentTimeMillis()
            // Starting at 0 means the first recovery is never treated as recent.
            var lastRecoveryAtMs = 0L
            while (true) {
                delay(LIVE_STALL_POLL_MS)
                val nowMs = System.currentTimeMillis()
                // Paused, idle or ended players are not stalled; resetting the baseline here keeps
                // that time out of stalledFor.
                val shouldWatch = exoPlayer.playWhenReady &&
                    exoPlayer.playbackState != Player.STATE_IDLE &&
                    exoPlayer.playbackState != Player.STATE_ENDED

                if (!shouldWatch) {
                    lastProgressPosMs = exoPlayer.currentPosition
                    lastProgressAtMs = nowMs
                    continue
                }

                val currentPos = exoPlayer.currentPosition
                if (currentPos != lastProgressPosMs) {
                    lastProgressPosMs = currentPos
                    lastProgressAtMs = nowMs
                }

                // Example: a position frozen from the poll at 2 s sets lastProgressAtMs to 2,000.
                // At 14 s, stalledFor is 12,000, which is not over the limit; at 16 s it is
                // 14,000, so recovery fires.
                val stalledFor = nowMs - lastProgressAtMs
                val recoveredRecently = nowMs - lastRecoveryAtMs <= LIVE_STALL_RECOVERY_THROTTLE_MS
                if (!recoveredRecently && stalledFor > LIVE_STALL_TIMEOUT_MS) {
                    PerfLog.event("VideoPlayer.stallRecover", "url" to playUrl.orEmpty())
                    // Jumps to the default position, which is the live edge for a live stream, and
                    // re-prepares; both clocks restart, so the next recovery needs another full
                    // stall.
                    exoPlayer.seekToDefaultPosition()
                    exoPlayer.prepare()
                    lastRecoveryAtMs = nowMs
                    lastProgressAtMs = nowMs
                }
            }
        }
    }

    DisposableEffect(exoPlayer) {
        VideoPlayerReleaseDisposable(exoPlayer)
    }

    when {
        // Without an overlay, the surface takes the caller's modifier. With one, the Box takes it,
        // and the overlay, drawn after the surface, sits on top.
        controlsOverlay == null -> {
            VideoPlayerSurface(
                player = exoPlayer,
                modifier = modifier,
                useController = useController,
                useTextureView = useTextureView,
            )
        }

        else -> {
            Box(
                modifier = modifier,
                contentAlignment = Alignment.TopStart,
            ) {
                VideoPlayerSurface(
                    player = exoPlayer,
                    modifier = Modifier.fillMaxSize(),
                    useController = useController,
                    useTextureView = useTextureView,
                )
                controlsOverlay(exoPlayer)
            }
        }
    }
}

/**
 * The subtitle is always declared as WebVTT and marked default, with language "und" and label
 * "Subtitle" when none is given; a null or blank subtitleUri gives a plain item.
 */
private fun buildMediaItemWithOptionalSubtitle(
    url: String,
    subtitleUri: String?,
    subtitleLabel: String?,
    subtitleLanguage: String?,
): MediaItem {
    val builder = MediaItem.Builder().setUri(url)
    if (!subtitleUri.isNullOrBlank()) {
        val sub = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUri))
            .setMimeType(MimeTypes.TEXT_VTT)
            .setLanguage(subtitleLanguage ?: "und")
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .setLabel(subtitleLabel ?: "Subtitle")
            .build()
        builder.setSubtitleConfigurations(listOf(sub))
    }
    return builder.build()
}

/** Video surface with an optional Media3 controller. */
@Composable
fun VideoPlayerSurface(
    player: ExoPlayer,
    modifier: Modifier = Modifier,
    useController: Boolean = true,
    useTextureView: Boolean = false,
) {
    // useController is not passed on the TextureView path.
    if (useTextureView) {
        TextureVideoSurface(
            player = player,
            modifier = modifier,
        )
    } else {
        PlayerViewSurface(
            player = player,
            modifier = modifier,
            useController = useController,
        )
    }
}

@Composable
private fun PlayerViewSurface(
    player: ExoPlayer,
    modifier: Modifier,
    useController: Boolean,
) {
    val displayMode by rememberVideoPresentationMode()
    // Keeps the attached view's screen on while the player is playing.
    val keepScreenOnListener = remember(player) { PlayerViewSurfaceKeepScreenOnListener() }
    // Registers the listener per player; on dispose, the attached view's screen-on flag is cleared
    // before the listener is removed, so this view does not keep the screen on.
    DisposableEffect(player, keepScreenOnListener) {
        player.addListener(keepScreenOnListener)
        onDispose {
            keepScreenOnListener.attachedView?.keepScreenOn = false
            keepScreenOnListener.attachedView = null
            player.removeListener(keepScreenOnListener)
        }
    }
    // factory runs once per view and update runs on each recomposition, so a changed display mode
    // or player is applied to the existing PlayerView; both also point the listener at the view.
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                this.useController = useController
                resizeMode = displayMode.media3ResizeMode()
                keepScreenOn = player.isPlaying
                keepScreenOnListener.attachedView = this
            }
        },
        update = { view ->
            view.player = player
            view.resizeMode = displayMode.media3ResizeMode()
            view.keepScreenOn = player.isPlaying
            keepScreenOnListener.attachedView = view
        },
        onRelease = { view ->
            view.player = null
            view.keepScreenOn = false
            if (keepScreenOnListener.attachedView === view) {
                // Cleared only if the listener still points at this view, so a newer view that is
                // already attached is not detached.
                keepScreenOnListener.attachedView = null
            }
        },
    )
}

@Composable
private fun TextureVideoSurface(
    player: ExoPlayer,
    modifier: Modifier,
) {
    val displayMode by rememberVideoPresentationMode()
    // Keeps the attached view's screen on while the player is playing.
    val keepScreenOnListener = remember(player) { TextureVideoSurfaceKeepScreenOnListener() }
    DisposableEffect(player, keepScreenOnListener) {
        player.addListener(keepScreenOnListener)
        onDispose {
            keepScreenOnListener.attachedView?.keepScreenOn = false
            keepScreenOnListener.attachedView = null
            player.removeListener(keepScreenOnListener)
        }
    }
    // Inflates the TextureView-based PlayerView from a layout resource instead of constructing
    // one, then follows the same attach, update and release steps as PlayerViewSurface.
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            (
                LayoutInflater.from(ctx).inflate(
                    com.ralrelor.tv.R.layout.player_texture_surface,
                    null,
                ) as PlayerView
                ).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                this.player = player
                resizeMode = displayMode.media3ResizeMode()
                keepScreenOn = player.isPlaying
                keepScreenOnListener.attachedView = this
            }
        },
        update = { view ->
            view.player = player
            view.resizeMode = displayMode.media3ResizeMode()
            view.keepScreenOn = player.isPlaying
            keepScreenOnListener.attachedView = view
        },
        onRelease = { view ->
            view.player = null
            view.keepScreenOn = false
            if (keepScreenOnListener.attachedView === view) {
                keepScreenOnListener.attachedView = null
            }
        },
    )
}

/**
 * Remembers a Live TV [ExoPlayer] built from the current decoder and user agent settings.
 */
@Composable
fun rememberAppExoPlayer(): ExoPlayer {
    // Uses the same builder as VideoPlayer, but with the live buffer and no extra headers. A
    // change to the decoder or user agent setting yields a new player and disposes the
    // DisposableEffect keyed on the old one.
    val context = LocalContext.current
    val preferSoftwareDecoder by rememberPreferSoftwareDecoder()
    val xtreamUserAgent by rememberXtreamUserAgent()
    val exoPlayer = remember(preferSoftwareDecoder, xtreamUserAgent) {
        buildLiveTvExoPlayer(
            context = context,
            preferSoftwareDecoder = preferSoftwareDecoder,
            xtreamUserAgent = xtreamUserAgent,
        )
    }
    DisposableEffect(exoPlayer) {
        AppExoPlayerReleaseDisposable(exoPlayer)
    }
    return exoPlayer
}

/**
 * The initial value comes from the cached settings, or false when none are cached, and holds until
 * settingsFlow emits through the collector.
 */
@Composable
fun rememberPreferSoftwareDecoder(): State<Boolean> {
    val context = LocalContext.current
    // Throws ClassCastException if the application is not RalreLorApplication.
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val initial = remember(settingsRepository) {
        settingsRepository.cachedOrNull()?.preferSoftwareDecoder ?: false
    }
    // Remembered per repository, so recomposition does not build a new flow and restart
    // collection.
    val flow = remember(settingsRepository) {
        flow { settingsRepository.settingsFlow.collect(PreferSoftwareDecoderCollector(this)) }
    }
    return flow.collectAsState(initial = initial)
}

/**
 * An empty initial value, like a blank setting, makes buildLiveTvExoPlayer use the fallback agent.
 */
@Composable
fun rememberXtreamUserAgent(): State<String> {
    val context = LocalContext.current
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val initial = remember(settingsRepository) {
        settingsRepository.cachedOrNull()?.xtreamUserAgent.orEmpty()
    }
    val flow = remember(settingsRepository) {
        flow { settingsRepository.settingsFlow.collect(XtreamUserAgentCollector(this)) }
    }
    return flow.collectAsState(initial = initial)
}

@Composable
fun rememberLiveDiskBufferMb(): State<Int> {
    val context = LocalContext.current
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val initial = remember(settingsRepository) {
        // Called without ?. because the extension itself handles a null receiver.
        settingsRepository.cachedOrNull().liveDiskBufferMbEffective()
    }
    val flow = remember(settingsRepository) {
        flow { settingsRepository.settingsFlow.collect(LiveDiskBufferMbCollector(this)) }
    }
    return flow.collectAsState(initial = initial)
}

/**
 * Null settings give 100; otherwise the configured size is used only when timeshift is on and the
 * size is positive. For example, enabled with 200 gives 200, enabled with 0 gives 0, and disabled
 * with 200 gives 0.
 */
internal fun AppSettings?.liveDiskBufferMbEffective(): Int {
    val setting = this ?: return 100
    return if (setting.liveTimeshiftEnabled && setting.liveDiskBufferMb > 0) {
        setting.liveDiskBufferMb
    } else {
        0
    }
}

/** Requested engine from settings (LibVLC default). */
@Composable
fun rememberLiveTvEngine(): State<LiveTvEngine> {
    val context = LocalContext.current
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val initial = remember(settingsRepository) {
        // With no cached settings, the engine starts as LIBVLC.
        settingsRepository.cachedOrNull()?.let { LiveTvEngine.fromStorageId(it.liveTvEngine) }
            ?: LiveTvEngine.LIBVLC
    }
    val flow = remember(settingsRepository) {
        flow { settingsRepository.settingsFlow.collect(LiveTvEngineCollector(this)) }
    }
    return flow.collectAsState(initial = initial)
}

@Composable
fun rememberVideoPresentationMode(): State<VideoPresentationMode> {
    val context = LocalContext.current
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val initial = remember(settingsRepository) {
        // The nullable stored id goes to fromStorageId as it is, including when no settings are
        // cached.
        VideoPresentationMode.fromStorageId(settingsRepository.cachedOrNull()?.videoPresentationMode)
    }
    val flow = remember(settingsRepository) {
        flow { settingsRepository.settingsFlow.collect(VideoPresentationModeCollector(this)) }
    }
    return flow.collectAsState(initial = initial)
}

/**
 * Remembered per mode, so each mode change yields a new control whose cycle captures that mode.
 * cycle writes mode.next(), and the new state comes back through settingsFlow.
 */
@Composable
fun rememberVideoPresentationModeControl(): VideoPresentationModeControl {
    val context = LocalContext.current
    val application = remember(context) { context.applicationContext as RalreLorApplication }
    val settingsRepository = remember(application) { application.core.settingsRepository }
    val scope = rememberCoroutineScope()
    val mode by rememberVideoPresentationMode()
    return remember(mode, settingsRepository, scope) {
        VideoPresentationModeControl(
            mode,
            {
                val next = mode.next()
                scope.launch {
                    // runCatching drops any failure of the write, leaving the mode unchanged.
                    runCatching { setVideoPresentationMode(settingsRepository, next) }
                }
            },
        )
    }
}

/**
 * ORIGINAL uses the same fit mode as FIT; FILL zooms, filling the view and cropping whatever
 * overflows.
 */
private fun VideoPresentationMode.media3ResizeMode(): Int =
    when (this) {
        VideoPresentationMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        VideoPresentationMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        VideoPresentationMode.ORIGINAL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

/**
 * Exceptions from patch propagate to the caller.
 */
suspend fun setVideoPresentationMode(
    repo: SettingsRepository,
    next: VideoPresentationMode
) {
    repo.patch(VideoPresentationModeUpdate(next))
}
