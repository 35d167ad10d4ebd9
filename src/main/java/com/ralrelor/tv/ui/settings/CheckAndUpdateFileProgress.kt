/*
 * Turns a download's byte counts into a fraction from 0 to 1 and stores it as the update progress
 * in the view model's state.
 */
package com.ralrelor.tv.ui.settings

import kotlinx.coroutines.flow.update

internal class CheckAndUpdateFileProgress(private val model: SettingsViewModel) {
    suspend fun invoke(
        downloaded: Long,
        total: Long?,
    ) {
        // A null or zero total yields 0. For example, 50 of 200 bytes gives 0.25, and a count
        // above the total is clamped to 1.
        val progress = if (total != null && total > 0L) {
            (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
        model._state.update { s ->
            s.copy(
                update = s.update.copy(
                    progress = progress,
                ),
            )
        }
    }
}
