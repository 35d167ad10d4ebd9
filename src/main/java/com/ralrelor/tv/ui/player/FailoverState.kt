package com.ralrelor.tv.ui.player

import kotlin.collections.ArrayDeque

/**
 * Per-session tracking of stream attempts and playback trouble.
 * Reset via [resetForTune].
 */
internal class FailoverState {
    @Volatile var currentIndex: Int = 0
    @Volatile var awaitingFirstPlay: Boolean = false
    @Volatile var loadStartedAtMs: Long = 0L
    @Volatile var exhausted: Boolean = false
    @Volatile var switching: Boolean = false
    @Volatile var lastSwitchAtMs: Long = 0L
    @Volatile var lastBufferingPct: Float = 100f
    @Volatile var firstPlayAtMs: Long = 0L
    @Volatile var bufferingStartedAtMs: Long = 0L
    /** Timestamps of trouble events. Stale entries are pruned lazily in
     *  [troubleCountWithin]. */
    private val trouble = ArrayDeque<Long>()
    /** Last observed byte count of the current source. */
    @Volatile var lastHeadBytes: Long = 0L
    /** Timestamp (ms) of the last observed byte progress of the current source. */
    @Volatile var lastHeadAtMs: Long = 0L

    fun resetForTune() {
        synchronized(trouble) { trouble.clear() }
        currentIndex = 0
        awaitingFirstPlay = true
        loadStartedAtMs = System.currentTimeMillis()
        exhausted = false
        switching = false
        lastSwitchAtMs = 0L
        lastBufferingPct = 100f
        firstPlayAtMs = 0L
        bufferingStartedAtMs = 0L
        resetHeadProgress(System.currentTimeMillis())
    }

    fun resetHeadProgress(now: Long) {
        lastHeadBytes = 0L
        lastHeadAtMs = now
    }

    fun markPlaying(now: Long = System.currentTimeMillis()): Long? {
        // Only the first play after a tune sets firstPlayAtMs; later resumes keep the original
        // value.
        if (awaitingFirstPlay) firstPlayAtMs = now
        awaitingFirstPlay = false
        lastBufferingPct = 100f
        return onBufferingEnd(now)
    }

    fun onBufferingStart(now: Long) {
        // Keeps the earliest start, so repeated BUFFERING callbacks do not shorten the measured
        // window.
        if (bufferingStartedAtMs == 0L) bufferingStartedAtMs = now
    }

    /** Close the in-flight BUFFERING window. Returns the healed duration when a
     *  real mid-play rebuffer was observed (one that a fallback switch should
     *  attribute to the current source), or null otherwise. */
    fun onBufferingEnd(now: Long): Long? {
        val started = bufferingStartedAtMs
        // Cleared before the checks, so every call closes the window even when it returns null.
        bufferingStartedAtMs = 0L
        // A missing start, or no first play yet, means the initial load, which is never counted as
        // trouble.
        if (started <= 0L || firstPlayAtMs <= 0L) return null
        val durationMs = now - started
        if (durationMs < 1_000L) return null
        val afterPlayStartMs = started - firstPlayAtMs
        // Example: a stall starting 1500 ms after first play and ending 2000 ms later counts as
        // trouble and returns 2000.
        if (afterPlayStartMs < 1_000L) return null
        addTrouble(now)
        return durationMs
    }

    fun addTrouble(now: Long) = synchronized(trouble) { trouble.addLast(now) }
    fun clearTrouble() = synchronized(trouble) { trouble.clear() }

    /** Drops trouble entries which aged out of the [windowMs] window, returns
     *  the survivor count. Non-destructive for events still inside the window. */
    fun troubleCountWithin(windowMs: Long, now: Long): Int = synchronized(trouble) {
        // Pruning stops at the first fresh entry, which is correct only while entries are appended
        // in time order.
        while (trouble.isNotEmpty() && now - trouble.first() > windowMs) trouble.removeFirst()
        trouble.size
    }
}
