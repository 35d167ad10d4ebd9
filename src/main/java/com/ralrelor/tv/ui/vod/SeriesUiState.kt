/*
 * Gathers the series browsing screen's display state into one immutable value with a default for
 * every field, so a fresh instance means the categories view, idle, with no error and nothing
 * loaded. It holds flags, lists, paging and search inputs, episode data and subtitle state
 * together, so a change is made by copying the whole value.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.mediaserver.MediaBrowseProvider
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.settings.VodEpisodeProgressSnapshot
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.ui.live.PlaylistOption

/**
 * The per-playlist maps are keyed by a String, and their inner maps by a Long, separately from
 * activeGroupIcons. The page, pageSize (60 by default) and totalItems fields are kept side by side
 * in the same value.
 */
data class SeriesUiState(
    val view: SeriesView = SeriesView.Categories,
    val listParent: SeriesView = SeriesView.Categories,
    val syncing: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val categories: List<SeriesCategoryEntity> = emptyList(),
    val integrationGroups: List<MediaBrowseProvider> = emptyList(),
    val integrationItems: List<MediaCatalogItem> = emptyList(),
    val playlists: List<PlaylistOption> = emptyList(),
    val categoriesByPlaylist: Map<String, List<SeriesCategoryEntity>> = emptyMap(),
    val groupIconsByPlaylist: Map<String, Map<Long, String>> = emptyMap(),
    val activeGroupIcons: Map<Long, String> = emptyMap(),
    val categoryCountsByPlaylist: Map<String, Map<Long, Int>> = emptyMap(),
    val items: List<SeriesItemEntity> = emptyList(),
    val totalItems: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 60,
    val search: String = "",
    val sort: VodSort = VodSort.PROVIDER,
    val episodes: List<SeriesEpisodeEntity> = emptyList(),
    val loadingEpisodes: Boolean = false,
    val episodeProgress: Map<Long, VodEpisodeProgressSnapshot> = emptyMap(),
    val subtitles: MovieSubtitleUiState = MovieSubtitleUiState(),
)
