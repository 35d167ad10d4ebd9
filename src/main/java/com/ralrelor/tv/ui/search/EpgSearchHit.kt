package com.ralrelor.tv.ui.search

import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity

/**
 * A matching programme with the stream of this playlist that carries its channel.
 */
data class EpgSearchHit(
    val programme: EpgProgramEntity,
    val stream: LiveStreamEntity,
)
