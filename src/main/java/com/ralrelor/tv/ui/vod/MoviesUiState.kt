/*
 * Holds the movies screen state as one immutable value: the current view and its parent list, sync
 * and load flags with an optional error, category and integration catalog data, per-playlist
 * category, icon and count maps, the loaded movie page with search and sort, subtitle state and
 * saved movie progress. Every field has a default, so MoviesUiState() is a valid empty starting
 * state, and changes are made through copy.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.mediaserver.MediaBrowseProvider
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.settings.VodMovieProgressSnapshot
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.ui.live.PlaylistOption

/**
 * Data-class equality compares every field, including the lists and maps. totalMovies is stored
 * apart from movies, so it can differ from the size of the loaded page.
 */
data class MoviesUiState(
    val view: MoviesView = MoviesView.Categories,
    val listParent: MoviesView = MoviesView.Categories,
    val syncing: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val categories: List<VodCategoryEntity> = emptyList(),
    val integrationGroups: List<MediaBrowseProvider> = emptyList(),
    val integrationItems: List<MediaCatalogItem> = emptyList(),
    val integrationProgress: Map<String, MediaItemProgress> = emptyMap(),
    val playlists: List<PlaylistOption> = emptyList(),
    val categoriesByPlaylist: Map<String, List<VodCategoryEntity>> = emptyMap(),
    val groupIconsByPlaylist: Map<String, Map<Long, String?>> = emptyMap(),
    val activeGroupIcons: Map<Long, String?> = emptyMap(),
    val categoryCountsByPlaylist: Map<String, Map<Long, Int>> = emptyMap(),
    val movies: List<VodStreamEntity> = emptyList(),
    val totalMovies: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 60,
    val search: String = "",
    val sort: VodSort = VodSort.PROVIDER,
    val subtitles: MovieSubtitleUiState = MovieSubtitleUiState(),
    val movieProgress: Map<Long, VodMovieProgressSnapshot> = emptyMap()
)
