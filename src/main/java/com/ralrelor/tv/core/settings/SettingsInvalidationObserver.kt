/*
 * Turns each Room invalidation of the settings_kv table into a Unit signal on a producer channel.
 */
package com.ralrelor.tv.core.settings

import androidx.room.InvalidationTracker

import kotlinx.coroutines.channels.ProducerScope

private class SettingsInvalidationObserver(
    private val producerScope: ProducerScope<Unit>,
) : InvalidationTracker.Observer("settings_kv") {
    override fun onInvalidated(tables: Set<String>) {
        // trySend never suspends inside the tracker callback, so a signal is dropped if the
        // channel is full or closed.
        producerScope.trySend(Unit)
    }
}
