package com.ralrelor.tv.ui.live

/** One channel entry of the live group preview. */
data class LiveGroupPreviewChannel(
    val streamId: Long,
    val name: String,
    /** Current programme title, or null when unknown. */
    val programmeTitle: String?,
    val startUtc: Long?,
    val endUtc: Long?,
)
