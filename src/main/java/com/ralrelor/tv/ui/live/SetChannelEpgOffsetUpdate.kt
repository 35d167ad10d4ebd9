/*
 * Settings transform storing an hour-based EPG timezone offset for one stream, handing the map
 * update to EpgTimezoneOffsets and copying all other settings.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets

internal class SetChannelEpgOffsetUpdate(
    private val stream: LiveStreamEntity,
    private val hours: Double,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings) = current.copy(
        epgChannelTimezoneOffsets = EpgTimezoneOffsets.withChannelOffset(
            current.epgChannelTimezoneOffsets,
            stream,
            hours,
        ),
    )
}
