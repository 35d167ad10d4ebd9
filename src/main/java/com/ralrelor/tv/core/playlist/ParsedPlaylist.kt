package com.ralrelor.tv.core.playlist

import com.ralrelor.tv.core.xtream.LiveCategoryDto
import com.ralrelor.tv.core.xtream.LiveStreamDto

/**
 * A parsed playlist as Xtream-shaped category + stream DTOs. All streams are
 * LIVE streams.
 */
data class ParsedPlaylist(
    val categories: List<LiveCategoryDto>,
    val streams: List<LiveStreamDto>,
)
