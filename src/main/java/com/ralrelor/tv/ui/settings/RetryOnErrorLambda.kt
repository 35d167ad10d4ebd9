/*
 * Returns a copy of the given settings with only vodRetryOnError replaced by the captured value.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class RetryOnErrorLambda(
    private val value: Boolean,
) : Function1<AppSettings, AppSettings> {
    override fun invoke(settings: AppSettings): AppSettings = settings.copy(vodRetryOnError = value)
}
