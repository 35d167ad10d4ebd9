/*
 * Loads EPG channel picker entries from the repository and hands them to onReady.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.epg.EpgChannelPickerEntry
import com.ralrelor.tv.core.epg.EpgRepository

internal suspend fun LoadEpgChannelPickerEntries(
    repo: EpgRepository,
    onReady: (List<EpgChannelPickerEntry>) -> Unit
) {
    // A failed load still calls onReady, with an empty list.
    onReady(runCatching { repo.listChannelPickerEntries() }.getOrElse { emptyList() })
}
