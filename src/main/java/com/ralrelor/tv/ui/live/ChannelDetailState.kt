/*
 * Holds one live channel's detail state: its stream, past and upcoming guide programmes, a loading
 * flag and the guide channel id, with null, empty or false defaults.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity

data class ChannelDetailState(
    val stream: LiveStreamEntity? = null,
    val past: List<EpgProgramEntity> = emptyList(),
    val upcoming: List<EpgProgramEntity> = emptyList(),
    val loading: Boolean = false,
    /** EPG channel id used for guide lookup. */
    val effectiveEpgChannelId: String? = null,
)
