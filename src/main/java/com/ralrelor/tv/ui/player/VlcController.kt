package com.ralrelor.tv.ui.player

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrelor.tv.core.settings.VideoPresentationMode
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Handle exposed to the player composable for transport control, track selection
 * and the video surface lifecycle of a LibVLC [MediaPlayer].
 */
class VlcController internal constructor(
    internal val mediaPlayer: MediaPlayer?,
    val connectionLog: VlcConnectionLog = VlcConnectionLog(),
    private val useTextureView: Boolean = true,
    /** When true, playback is suspended and the surface detached while the app is backgrounded. */
    private val stopPlaybackInBackground: Boolean = false,
) {
    private var attachedLayout: VLCVideoLayout? = null
    /**
     * Kept after detach so a foreground return can re-attach the last surface.
     */
    private var lastAttachedLayout: VLCVideoLayout? = null
    private var detachedForBackground: Boolean = false
    private var stoppedForBackground: Boolean = false
    private var appliedPresentationMode: VideoPresentationMode? = null
    private var presentationMode: VideoPresentationMode = VideoPresentationMode.FIT
    private var hasAttachedOnce: Boolean = false

    /**
     * Set before an intentional close (e.g. PiP close) so that going to the background
     * stops playback and coming back to the foreground does not resume it.
     */
    @Volatile
    var suppressForegroundResume: Boolean = false

    internal var suspendPlaybackForBackground: (() -> Unit)? = null
    internal var resumePlaybackInForeground: (() -> Unit)? = null
    internal var reopenOnSurfaceMove: (() -> Unit)? = null
    /** Callback that closes the PiP window. */
    internal var onPipClose: (() -> Unit)? = null
    internal var liveBehindProvider: (() -> Long)? = null
    /** Manual switch to the backup source. */
    internal var manualFailover: (() -> Unit)? = null
    internal var failoverStepState: MutableIntState? = null

    /** Live: true while a channel stream plays from the timeshift buffer. */
    var liveTimeshiftActive by mutableStateOf(false)
        internal set

    /**
     * Live timeshift provider: seeks by the given seconds within the timeshift buffer.
     * When set, [liveSeekBySeconds] uses it instead of a plain transport seek.
     */
    internal var liveSeekProvider: ((Long) -> Unit)? = null

    /**
     * Seeks by [deltaSeconds] through the live timeshift provider, or relative to the
     * current transport position (never before 0) when no provider is set.
     */
    fun liveSeekBySeconds(deltaSeconds: Long) {
        // This return leaves liveSeekBySeconds, so the transport seek below runs only without a
        // provider.
        liveSeekProvider?.also { seek ->
            seek(deltaSeconds)
            return
        }
        // Seeks are relative to the current position and clamped at 0. For example, at 5000 ms a
        // delta of -10 s gives 0, not -5000.
        transport.seekTo((transport.getPositionMs() + deltaSeconds * 1000L).coerceAtLeast(0L))
    }

    /** How far playback is behind the live edge, in ms; 0 without a provider. */
    fun liveBehindMs(): Long = liveBehindProvider?.invoke() ?: 0L

    /** Manually switch to the backup source. */
    fun switchToBackupSource() {
        manualFailover?.invoke()
    }

    /** Current failover step; 0 when no state is provided. */
    val failoverStep: Int get() = failoverStepState?.intValue ?: 0

    fun audioTracks(): List<VlcSelectableTrack> = selectableTracks("getAudioTracks", "getAudioTrack")

    fun subtitleTracks(): List<VlcSelectableTrack> = selectableTracks("getSpuTracks", "getSpuTrack")

    /**
     * Reads tracks reflectively so both array- and list-returning LibVLC APIs work;
     * each track's id and name come from a getter or, failing that, a field.
     */
    private fun selectableTracks(listMethod: String, currentMethod: String): List<VlcSelectableTrack> {
        val player = mediaPlayer ?: return emptyList()
        return runCatching {
            // Falls back to -1 when the getter is missing or does not return a number, so only a
            // track whose id is -1 would be flagged as current.
            val current = (player.javaClass.getMethod(currentMethod).invoke(player) as? Number)?.toInt() ?: -1
            val raw = player.javaClass.getMethod(listMethod).invoke(player)
            val items: List<Any?> = when (raw) {
                is Array<*> -> raw.asList()
                is Iterable<*> -> raw.toList()
                else -> emptyList()
            }
            items.mapNotNull { item ->
                if (item == null) return@mapNotNull null
                val cls = item.javaClass
                // Tracks without a readable numeric id, from either a getter or a field, are
                // dropped.
                val id = runCatching { (cls.getMethod("getId").invoke(item) as Number).toInt() }
                    .recoverCatching { (cls.getField("id").get(item) as Number).toInt() }
                    .getOrNull() ?: return@mapNotNull null
                val name = runCatching { cls.getMethod("getName").invoke(item)?.toString() }
                    .recoverCatching { cls.getField("name").get(item)?.toString() }
                    .getOrNull() ?: ""
                // Blank names get a 1-based label. For example, id 0 becomes "Track 1", and
                // negative ids also become "Track 1".
                val label = name.ifBlank { "Track " + (id.coerceAtLeast(0) + 1) }
                VlcSelectableTrack(id, label, id == current)
            }
        }.getOrDefault(emptyList())
    }

    fun selectAudioTrack(id: Int): Boolean {
        val player = mediaPlayer ?: return false
        return runCatching {
            // The primitive int type is required for getMethod to match the setter's signature.
            // The result is true when the call did not throw, not proof that the track changed.
            val method = player.javaClass.getMethod("setAudioTrack", Int::class.javaPrimitiveType)
            method.invoke(player, id)
            true
        }.getOrDefault(false)
    }

    fun selectSubtitleTrack(id: Int): Boolean {
        val player = mediaPlayer ?: return false
        return runCatching {
            val method = player.javaClass.getMethod("setSpuTrack", Int::class.javaPrimitiveType)
            method.invoke(player, id)
            true
        }.getOrDefault(false)
    }

    /** Applies scale mode to the attached video surface (best-effort). */
    fun setVideoPresentationMode(mode: VideoPresentationMode) {
        presentationMode = mode
        // The mode is stored before the check, so a later attach applies it even when it cannot be
        // applied now.
        if (appliedPresentationMode == mode) return
        applyVideoPresentation()
    }

    /** Re-applies [presentationMode] if it is not applied yet. */
    internal fun refreshVideoPresentation() {
        if (appliedPresentationMode != presentationMode) {
            applyVideoPresentation()
        }
    }

    private fun applyVideoPresentation() {
        val player = mediaPlayer ?: return
        // Leaving appliedPresentationMode untouched here lets refreshVideoPresentation or the next
        // attach apply the mode later.
        if (player.isReleased || attachedLayout == null) return
        val scale = when (presentationMode) {
            VideoPresentationMode.FIT -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            VideoPresentationMode.FILL -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            VideoPresentationMode.ORIGINAL -> MediaPlayer.ScaleType.SURFACE_ORIGINAL
        }
        runCatching { player.videoScale = scale }
        appliedPresentationMode = presentationMode
    }

    /** Live playback diagnostics for the performance/status overlay. */
    fun playbackStats(): VlcPlaybackStats {
        // A missing or released player yields the unavailable placeholder without touching the
        // player.
        val player = mediaPlayer?.takeIf { !it.isReleased }
            ?: return unavailablePlaybackStats()
        val track = runCatching { player.currentVideoTrack }.getOrNull()
        val media = runCatching { player.media }.getOrNull()
        // The media reference obtained from the player is always released afterwards.
        val mediaStats = media?.let { m ->
            try {
                if (!mediaStatsReadable(m)) return@let null
                val stats = runCatching { m.stats }.getOrNull()
                var audio: IMedia.AudioTrack? = null
                val trackCount = runCatching { m.trackCount }.getOrDefault(0)
                for (i in 0 until trackCount) {
                    // Tracks that fail to load are skipped. The loop stops at the first audio
                    // track, so later audio tracks are ignored.
                    val t = runCatching { m.getTrack(i) }.getOrNull() ?: continue
                    if (t.type == IMedia.Track.Type.Audio) {
                        audio = t as? IMedia.AudioTrack
                        break
                    }
                }
                Pair(stats, audio)
            } finally {
                // Runs on every path, including the early return when stats are not readable, so
                // the media reference taken from the player is always released.
                runCatching { m.release() }
            }
        }
        val stats = mediaStats?.first
        val audio = mediaStats?.second
        val fps = track?.let {
            // A zero denominator gives no fps rather than a division by zero. For example,
            // 30000/1001 ≈ 29.97.
            if (it.frameRateDen > 0) it.frameRateNum.toDouble() / it.frameRateDen else null
        }
        return VlcPlaybackStats(
            state = playerStateName(runCatching { player.playerState }.getOrNull()),
            width = track?.width ?: 0,
            height = track?.height ?: 0,
            videoCodec = track?.codec?.takeIf { it.isNotBlank() },
            videoBitrateKbps = (track?.bitrate ?: 0) / 1000,
            fps = fps,
            audioCodec = audio?.codec?.takeIf { it.isNotBlank() },
            audioChannels = audio?.channels ?: 0,
            audioRateHz = audio?.rate ?: 0,
            inputBitrateKbps = ((stats?.inputBitrate ?: 0f) * 8000f).toInt().coerceAtLeast(0),
            demuxBitrateKbps = ((stats?.demuxBitrate ?: 0f) * 8000f).toInt().coerceAtLeast(0),
            decodedFrames = stats?.decodedVideo ?: 0,
            lostFrames = stats?.lostPictures ?: 0,
            positionMs = runCatching { player.time }.getOrDefault(0L).coerceAtLeast(0L),
            durationMs = runCatching { player.length }.getOrDefault(0L).coerceAtLeast(0L),
        )
    }

    /** Transport controls; every call is guarded and falls back to a safe default on failure. */
    val transport: MediaTransport = object : MediaTransport {
        override fun isPlaying(): Boolean =
            runCatching { mediaPlayer?.isPlaying ?: false }.getOrDefault(false)

        /** Player position in ms. */
        override fun getPositionMs(): Long =
            runCatching { mediaPlayer?.time ?: 0L }.getOrDefault(0L).coerceAtLeast(0L)

        /** Total duration in ms. */
        override fun getDurationMs(): Long =
            runCatching { mediaPlayer?.length ?: 0L }.getOrDefault(0L).coerceAtLeast(0L)

        /** Position as a fraction of total duration. */
        override fun getPositionFraction(): Float =
            runCatching { mediaPlayer?.position ?: 0f }.getOrDefault(0f).coerceIn(0f, 1f)

        override fun play() { runCatching { mediaPlayer?.play() } }
        override fun pause() { runCatching { mediaPlayer?.pause() } }

        /** Seek to [ms] (absolute position). */
        override fun seekTo(ms: Long) {
            val player = mediaPlayer ?: return
            runCatching { player.time = ms.coerceAtLeast(0L) }
        }

        /** Seek proportionally: [fraction] is 0..1. */
        override fun seekToFraction(fraction: Float) {
            val player = mediaPlayer ?: return
            // Never seeks to the exact end. For example, 1.0 becomes 0.999 and -0.2 becomes 0.
            runCatching { player.position = fraction.coerceIn(0f, 0.999f) }
        }
    }

    /** Binds the video surface; reopens the media when it moved from a previous surface. */
    internal fun attach(layout: VLCVideoLayout) {
        val player = mediaPlayer ?: return
        // Compared by identity: re-attaching the same layout is a no-op and neither detaches nor
        // reopens.
        if (attachedLayout === layout) return
        val wasAttachedBefore = hasAttachedOnce
        if (attachedLayout != null) {
            runCatching { player.detachViews() }
        }
        runCatching { player.attachViews(layout, null, false, useTextureView) }
        attachedLayout = layout
        lastAttachedLayout = layout
        hasAttachedOnce = true
        // Clearing this makes applyVideoPresentation push the scale to the new surface even when
        // the mode has not changed; otherwise setVideoPresentationMode's early return would skip
        // it.
        appliedPresentationMode = null
        applyVideoPresentation()
        // The flag is read before hasAttachedOnce is set, so the first attach never reopens the
        // media. Every later attach does, including the one reattachForeground makes.
        if (wasAttachedBefore) rebindVideoOutputAfterSurfaceMove()
    }

    internal fun detachIf(layout: VLCVideoLayout) {
        val player = mediaPlayer ?: return
        if (attachedLayout !== layout) return
        runCatching { player.detachViews() }
        attachedLayout = null
        appliedPresentationMode = null
    }

    /** Detaches the video output while the app is in the background. */
    internal fun detachForBackground() {
        val player = mediaPlayer ?: return
        if (attachedLayout == null) return
        runCatching { player.detachViews() }
        attachedLayout = null
        appliedPresentationMode = null
        detachedForBackground = true
    }

    /** Re-attach previously used surface when app returns to foreground. */
    internal fun reattachForeground() {
        if (!detachedForBackground) return
        // The flag is cleared before the early returns, so one background detach allows at most
        // one reattach.
        detachedForBackground = false
        if (attachedLayout != null) return
        val layout = lastAttachedLayout ?: return
        attach(layout)
    }

    /**
     * PiP close — sets [suppressForegroundResume] before invoking [onPipClose] so the
     * following lifecycle callbacks stop playback instead of resuming it.
     */
    fun stopForPipClose() {
        suppressForegroundResume = true
        onPipClose?.invoke()
    }

    /**
     * Background handler: stops playback when resume is suppressed, otherwise either
     * detaches the output only or suspends playback, depending on [stopPlaybackInBackground].
     */
    internal fun onAppBackgrounded() {
        // An intentional close stops playback outright and clears detachedForBackground, so the
        // next foreground neither reattaches nor resumes. The flag itself is not reset here.
        if (suppressForegroundResume) {
            val player = mediaPlayer ?: return
            runCatching { player.stop() }
            if (attachedLayout != null) {
                runCatching { player.detachViews() }
                attachedLayout = null
                appliedPresentationMode = null
            }
            detachedForBackground = false
            return
        }

        // In this default mode playback keeps running and only the surface is detached. On return,
        // attach() reopens the media because a surface was attached before.
        if (!stopPlaybackInBackground) {
            detachForBackground()
            return
        }

        // Repeated background events suspend only once until the next foreground.
        if (stoppedForBackground) return
        stoppedForBackground = true
        suspendPlaybackForBackground?.invoke()
        val player = mediaPlayer ?: return
        if (attachedLayout != null) {
            runCatching { player.detachViews() }
            attachedLayout = null
            appliedPresentationMode = null
        }
    }

    /** Foreground handler; re-attaches the output and resumes suspended playback. */
    internal fun onAppForegrounded() {
        // With resume suppressed, both background flags are cleared without reattaching or
        // resuming.
        if (suppressForegroundResume) {
            detachedForBackground = false
            stoppedForBackground = false
            return
        }

        if (!stopPlaybackInBackground) {
            reattachForeground()
            return
        }

        if (!stoppedForBackground) return
        stoppedForBackground = false
        val player = mediaPlayer ?: return
        val layout = lastAttachedLayout
        // This attaches directly rather than through attach(), so no reopen via
        // rebindVideoOutputAfterSurfaceMove is scheduled; playback resumes only through
        // resumePlaybackInForeground.
        if (layout != null && attachedLayout == null) {
            runCatching { player.attachViews(layout, null, false, useTextureView) }
            attachedLayout = layout
            appliedPresentationMode = null
            applyVideoPresentation()
        }
        // The resume callback is posted to the main looper after SURFACE_REBIND_DELAY_MS instead
        // of running immediately, so it runs on a later main-thread turn than the attachViews call
        // above.
        resumePlaybackInForeground?.let { cb ->
            Handler(Looper.getMainLooper()).postDelayed({ cb() }, SURFACE_REBIND_DELAY_MS)
        }
    }

    /** Reopens the media shortly after the video surface moved to a new layout. */
    internal fun rebindVideoOutputAfterSurfaceMove() {
        val callback = reopenOnSurfaceMove ?: return
        Handler(Looper.getMainLooper()).postDelayed(
            { callback() },
            SURFACE_REBIND_DELAY_MS,
        )
    }

    private companion object {
        /**
         * Shared by the post-move reopen and the foreground resume.
         */
        const val SURFACE_REBIND_DELAY_MS = 120L
    }

}
