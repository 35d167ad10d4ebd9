package com.ralrelor.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ralrelor.tv.core.player.LiveTimeshiftBuffer

/**
 * Holder for the active timeshift buffer + helper computing how far the
 * playback position is behind the live edge.
 */
internal class TimeshiftHolder {
    /** Active timeshift buffer — `null` ha nincs épp aktív. */
    var buffer: LiveTimeshiftBuffer? = null
    /** True ha a timeshift aktív. */
    val active: MutableState<Boolean> = mutableStateOf(false)
    /** Segéd a `liveBehindMs` számításához: a becsült élő-pont és a hozzá
     *  tartozó wall-clock idő. */
    private var edgeMs: Long = 0L
    private var edgeWallMs: Long = 0L
    private var behindAnchored = false
    /** URL amin épp a buffer fut. */
    var effectiveUrl: String? = null
    /** True → a session forrása nem támogatott a timeshifthez. */
    @Volatile var unsupportedSource: Boolean = false

    /** Friss élőponthoz horgonyozza a BEHIND számítást. */
    fun resetBehind(nowMs: Long = System.currentTimeMillis()) {
        // The edge is cleared, so the next sample anchors the edge at its own position.
        edgeMs = 0L
        edgeWallMs = nowMs
        behindAnchored = false
    }

    /** A live-edge-hez viszonyított behind értéke a `currentPosition` egyedi
     *  pillanatképéből számolva. Az `edgeMs` becsült élő pont: előrehozza az
     *  eltelt wall-clock időt. */
    fun liveBehindMs(positionMs: Long): Long {
        if (!active.value) return 0L
        val pos = positionMs.coerceAtLeast(0L)
        val nowWall = System.currentTimeMillis()
        // The first sample after a stop anchors the edge at the current position and reports no
        // lag.
        if (!behindAnchored) {
            edgeMs = pos
            edgeWallMs = nowWall
            behindAnchored = true
            return 0L
        }
        // The edge advances with wall-clock time. Example: edge 10000, 2000 ms elapsed and
        // position 11000 gives edge 12000 and returns 1000.
        val projected = edgeMs + (nowWall - edgeWallMs)
        edgeMs = if (pos > projected) pos else projected
        edgeWallMs = nowWall
        return (edgeMs - pos).coerceAtLeast(0L)
    }

    fun stopBuffer() {
        // Errors from stop are swallowed, so the state below is always reset.
        buffer?.let { runCatching { it.stop() } }
        buffer = null
        active.value = false
        behindAnchored = false
        unsupportedSource = false
    }
}
