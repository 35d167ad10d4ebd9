/*
 * Detaches an invalidation observer from the repository database's Room invalidation tracker.
 */
package com.ralrelor.tv.core.settings

import androidx.room.InvalidationTracker

private fun SettingsRepository.removeSettingsObserver(observer: InvalidationTracker.Observer) {
    database.invalidationTracker.removeObserver(observer)
}
