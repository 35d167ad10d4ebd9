/*
 * Returns a copy of the current settings with tvShowClock set to the captured value.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class ShowClockLambda(
    private val value: Boolean,
) : Function1<AppSettings, AppSettings> {
    override fun invoke(current: AppSettings): AppSettings = current.copy(tvShowClock = value)
}
