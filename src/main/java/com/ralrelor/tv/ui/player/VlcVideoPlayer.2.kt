package com.ralrelor.tv.ui.player

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrelor.tv.core.player.LiveTimeshiftBuffer
import java.util.ArrayDeque
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Starts a [LiveTimeshiftBuffer] for [streamUrl] when timeshift is enabled
 * and returns the local URL to play, or null when the source should be
 * played directly.
 */
private fun rememberVlcControllerStartLiveTimeshiftBuffer(
    useTimeshift: State<Boolean>,
    log: VlcConnectionLog,
    context: Context,
    upstreamHeaders: State<Map<String, String>>,
    userAgent: String,
    timeshift: TimeshiftHolder,
    timeshiftMb: State<Int>,
    failoverState: FailoverState,
    disconnectEvents: ArrayDeque<Long>,
    streamUrl: String,
): String? {
    // A buffer size of zero or less disables timeshift even when the toggle is on.
    val wantsTimeshift =
        useTimeshift.value && timeshiftMb.value > 0
    return when {
        !wantsTimeshift -> null
        // Non-HTTP(S) sources play directly without a log line.
        !(streamUrl.startsWith("http://", ignoreCase = true) ||
            streamUrl.startsWith("https://", ignoreCase = true)) -> null
        // HLS sources are played directly, without the disk buffer.
        LiveTimeshiftBuffer.isHlsUrl(streamUrl) -> {
            log.add("HLS source — live disk buffer skipped (direct playback)")
            null
        }
        else -> {
            // toLong() comes before the multiply so large sizes don't overflow Int. For example,
            // 64 MB gives 67,108,864 bytes, and 2048 MB would wrap as Int.
            val buffer = LiveTimeshiftBuffer(
                cacheDir = context.cacheDir,
                windowBytes = timeshiftMb.value.toLong() * 1024L * 1024L,
                userAgent = upstreamHeaders.value["User-Agent"] ?: userAgent,
                // Forward every upstream header except User-Agent, which
                // is passed as its own field.
                upstreamHeaders = upstreamHeaders.value
                    .filterKeys { !it.equals("User-Agent", ignoreCase = true) },
            )
            // All callbacks are set before start(), so anything the buffer reports while starting
            // reaches them.
            buffer.onUnsupportedSource = { timeshift.unsupportedSource = true }
            buffer.onUpstreamTrouble =
                { failoverState.addTrouble(System.currentTimeMillis()) }
            buffer.onUpstreamDisconnect =
                { rememberVlcControllerRecordDisconnectEvent(disconnectEvents) }
            // Buffer diagnostics go to the connection log.
            buffer.onLog = { log.add(it) }
            val local = buffer.start(streamUrl)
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
                log.add("Live disk buffer ${timeshiftMb.value}MB → timeshift enabled")
                local
            }
        }
    }
}

/** Sliding window for counting upstream disconnects. */
private const val DISCONNECT_WINDOW_MS = 120_000L

private fun rememberVlcControllerRecordDisconnectEvent(deque: ArrayDeque<Long>) {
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
private fun rememberVlcControllerDisconnectEventCountWithin(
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
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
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
