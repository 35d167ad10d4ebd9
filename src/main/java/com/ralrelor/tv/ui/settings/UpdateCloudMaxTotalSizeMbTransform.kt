/*
 * Settings update function that stores the given megabyte cap in cloudMaxTotalSizeMb, with no
 * range check here.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class UpdateCloudMaxTotalSizeMbTransform(
    private val clamped: Int,
) : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) =
        it.copy(cloudMaxTotalSizeMb = clamped)
}
