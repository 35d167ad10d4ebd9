/*
 * Settings update function that sets cloudSaveEnabled to the given flag, keeping every other
 * field.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class UpdateCloudSaveEnabledTransform(
    private val value: Boolean,
) : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) =
        it.copy(cloudSaveEnabled = value)
}
