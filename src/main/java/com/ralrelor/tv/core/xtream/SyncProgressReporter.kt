/*
 * Publishes the current sync progress as a StateFlow and counts overlapping sync sessions, so
 * progress is cleared only after every session has ended.
 */
package com.ralrelor.tv.core.xtream

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncProgressReporter {
    private val _progress = MutableStateFlow<SyncProgress?>(null)
    val progress: StateFlow<SyncProgress?> = _progress.asStateFlow()

    private val activeSessions = AtomicInteger(0)

    /**
     * Any caller may overwrite the value, and passing null clears it.
     */
    fun update(progress: SyncProgress?) {
        _progress.value = progress
    }

    /**
     * The counter rises before the block runs and falls in finally, so a failing block still
     * decrements; with two overlapping sessions, progress stays visible until the second one ends.
     */
    suspend fun <T> withSession(block: suspend () -> T): T {
        activeSessions.incrementAndGet()
        return try {
            block()
        } finally {
            // The last session to finish clears the published progress.
            if (activeSessions.decrementAndGet() == 0) {
                _progress.value = null
            }
        }
    }
}
