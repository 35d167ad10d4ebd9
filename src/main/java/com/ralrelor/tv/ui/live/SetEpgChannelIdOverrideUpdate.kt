/*
 * Settings transform that records an EPG channel id override for one stream through
 * EpgChannelOverrides, passing a null id on to withOverride as given.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgChannelOverrides

internal class SetEpgChannelIdOverrideUpdate(
    private val stream: LiveStreamEntity,
    private val epgChannelId: String?,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings) = current.copy(
        epgChannelIdOverrides = EpgChannelOverrides.withOverride(
            current.epgChannelIdOverrides,
            stream,
            epgChannelId,
        ),
    )
}
