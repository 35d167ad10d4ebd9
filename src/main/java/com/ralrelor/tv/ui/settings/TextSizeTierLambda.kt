/*
 * Returns a copy of the current settings that stores the chosen tier's storageId in
 * tvTextSizeTier.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.TvTextSizeTier

internal class TextSizeTierLambda(
    private val tier: TvTextSizeTier,
) : Function1<AppSettings, AppSettings> {
    override fun invoke(current: AppSettings): AppSettings = current.copy(tvTextSizeTier = tier.storageId)
}
