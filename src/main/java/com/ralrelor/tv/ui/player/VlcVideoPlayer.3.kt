package com.ralrelor.tv.ui.player

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.ralrelor.tv.core.player.LiveTimeshiftBuffer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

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
        startPositionFraction = startPositionFraction, subtitleUri = subtitleUri,
        onProgress = onProgress, onProgressFraction = onProgressFraction,
        useTextureView = useTextureView, stopPlaybackInBackground = stopPlaybackInBackground,
        failover = failover, onRepeatedDisconnects = onRepeatedDisconnects,
        onVodLoadFailed = onVodLoadFailed, httpHeaders = httpHeaders,
    )

    // Stable ref so the controller-handoff never re-fires for a callback identity change.
    val onControllerState = rememberUpdatedState(onController)
    // Runs again only when a new controller instance is created.
    LaunchedEffect(controller) { onControllerState.value?.invoke(controller) }

    VlcSurface(controller = controller, modifier = modifier, controlsOverlay = controlsOverlay)
}

// ── Internal helpers ──────────────────────────────────────────────────────────

/**
 * Build a [Media] from a URL and start playback.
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
    player.play()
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
    val totalBytes = buf.getAdvertisedLength()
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
