package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.subtitles.SubtitleSearchResult

/**
 * State for the movie subtitle search.
 */
data class MovieSubtitleUiState(
  val open: Boolean = false,
  val query: String = "",
  val searching: Boolean = false,
  val results: List<SubtitleSearchResult> = emptyList(),
  val error: String? = null,
  val activeUri: String? = null,
  val activeLabel: String? = null,
)
