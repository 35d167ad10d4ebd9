package com.ralrelor.tv.ui.player

import java.time.LocalTime

/**
 * Rolling in-memory log of events with a wall-clock time prefix.
 */
class VlcConnectionLog {

    private val events = ArrayList<String>()

    /** Appends an event, timestamped with the current local time (seconds precision). */
    fun add(message: String) {
        // The time is read outside the lock, so concurrent adds can store entries slightly out of
        // time order.
        val timestamp = LocalTime.now().withNano(0).toString()
        synchronized(events) {
            events += "$timestamp  $message"
            // Drops the oldest entries first, so at most MAX_ENTRIES (60) lines are kept.
            while (events.size > MAX_ENTRIES) events.removeAt(0)
        }
    }

    /** Oldest-first snapshot of the current log entries. */
    fun snapshot(): List<String> = synchronized(events) { events.toList() }

    private companion object {
        const val MAX_ENTRIES = 60
    }
}
