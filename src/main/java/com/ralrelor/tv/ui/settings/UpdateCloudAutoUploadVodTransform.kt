/*
 * Settings update function that sets cloudAutoUploadVod to the given flag, keeping every other
 * field.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class UpdateCloudAutoUploadVodTransform(
    private val value: Boolean,
) : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) =
        it.copy(cloudAutoUploadVod = value)
}
