package com.ralrelor.tv.ui.search

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity

/**
 * Query, the sections to search and the capped results of the last search.
 */
data class SearchUiState(
    val query: String = "",
    val searchChannels: Boolean = true,
    val searchEpg: Boolean = true,
    val searchVod: Boolean = true,
    val searching: Boolean = false,
    val channels: List<LiveStreamEntity> = emptyList(),
    val epg: List<EpgSearchHit> = emptyList(),
    val movies: List<VodStreamEntity> = emptyList(),
    val series: List<SeriesItemEntity> = emptyList(),
)
