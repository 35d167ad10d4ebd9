package com.ralrelor.tv.core.diag

import android.os.SystemClock
import android.util.Log

/**
 * Lightweight performance instrumentation. Emits scoped timing logs under the
 * [TAG] tag that can be filtered with `adb logcat -s OMPerf`.
 *
 * Usage:
 *   private val perf = PerfLog.start("LivePlayerScreen.CreatePlayer")
 *   ... do work ...
 *   perf.stop()                        // logs `took N ms`
 *   perf.stop("first frame")           // `took N ms first frame`
 *
 * Helpers also offer scope wrappers and event markers.
 */
object PerfLog {
    const val TAG = "OMPerf"

    /** Toggle globally; enabled by default. */
    @Volatile var enabled: Boolean = true

    class Stopwatch(private val label: String, private val startMs: Long) {
        fun stop(extra: String? = null) {
            // Enabled is checked at stop time, so a stopwatch started while disabled still logs if
            // re-enabled.
            if (!enabled) return
            val elapsed = SystemClock.uptimeMillis() - startMs
            if (extra != null) {
                Log.d(TAG, "$label took ${elapsed}ms $extra")
            } else {
                Log.d(TAG, "$label took ${elapsed}ms")
            }
        }
    }

    fun start(label: String): Stopwatch =
        Stopwatch(label, SystemClock.uptimeMillis())

    /** Time a block; returns the block's value. */
    inline fun <T> measure(label: String, block: () -> T): T {
        // The clock is read only when enabled, so a disabled measure adds just two flag checks
        // around the block.
        val sw = if (enabled) SystemClock.uptimeMillis() else 0L
        val result = block()
        if (enabled) {
            val elapsed = SystemClock.uptimeMillis() - sw
            Log.d(TAG, "$label took ${elapsed}ms")
        }
        return result
    }

    /** Single-shot timestamp log (not a stopwatch pair). */
    fun event(label: String, vararg kv: Pair<String, Any?>) {
        if (!enabled) return
        if (kv.isEmpty()) {
            Log.d(TAG, label)
            return
        }
        // Capacity guess is label length plus 16 chars per pair; a 10-char label with 2 pairs
        // reserves 42.
        val sb = StringBuilder(label.length + 16 * kv.size)
        sb.append(label)
        for ((k, v) in kv) sb.append(' ').append(k).append('=').append(v)
        Log.d(TAG, sb.toString())
    }
}
