package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** A suggested EPG source for a stream. */
data class EpgSourceSuggestion(
    val stream: LiveStreamEntity,
    val tvgId: String,
    val sourceUrl: String,
) {
    /**
     * Derived from stream on each access rather than stored separately.
     */
    val channelName: String get() = stream.name
}
