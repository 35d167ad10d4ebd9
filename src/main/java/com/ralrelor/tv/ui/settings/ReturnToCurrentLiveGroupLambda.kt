/*
 * Returns a copy of the current settings whose tvReturnToCurrentLiveGroupAfterExtendedPlayback
 * flag takes the captured value.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class ReturnToCurrentLiveGroupLambda(
    private val value: Boolean,
) : Function1<AppSettings, AppSettings> {
    override fun invoke(current: AppSettings): AppSettings = current.copy(tvReturnToCurrentLiveGroupAfterExtendedPlayback = value)
}
