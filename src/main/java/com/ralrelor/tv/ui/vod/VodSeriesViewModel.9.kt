package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodSeriesViewModel(
    private val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository?,
    private val mediaServers: MediaServerRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    private companion object

    fun downloadEpisode(series: SeriesItemEntity, episode: SeriesEpisodeEntity, onResult: (Result<String>) -> Unit) {
        // When the license check fails, this returns without calling onResult, so the caller gets
        // no result at all.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        // A null downloads repository fails at once through onResult, with no coroutine launched.
        val downloadsRepo = downloads ?: run {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            runCatching {
                val settings = settingsRepository.load()
                // The server id is read when the download is enqueued, so it follows the current
                // last-played playlist.
                val serverId = settings.lastPlaylistId
                downloadsRepo.enqueueEpisode(
                    serverId = serverId,
                    seriesName = series.name,
                    seriesId = series.series_id,
                    episodeId = episode.episode_id,
                    seasonNumber = episode.season_number,
                    episodeNumber = episode.episode_num,
                    episodeTitle = episode.title,
                    extension = episode.container_extension,
                    coverUrl = series.cover,
                )
            }.onSuccess {
                // Numbers are not zero-padded, e.g. season 1 episode 3 reads "S1E3".
                onResult(Result.success("Download started: ${series.name} S${episode.season_number}E${episode.episode_num}"))
            }.onFailure {
                onResult(Result.failure(it))
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun openIntegrationLibrary(
        connectionId: String,
        libraryId: String,
        title: String,
        provider: String,
    ) {
        val target = SeriesView.IntegrationLibrary(connectionId, libraryId, title, provider)
        // The old series list and error are cleared before loading, so another library's items
        // never show while this one loads.
        _state.update {
            it.copy(
                view = target,
                breadcrumb = target,
                isLoadingSeries = true,
                integrationSeries = emptyList(),
                error = null,
            )
        }
        reloadIntegrationSeries()
    }

    fun openIntegrationSeries(item: MediaCatalogItem) {
        // Only acts while an integration library is on screen; from any other view the call
        // returns and the state is left unchanged.
        val library = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        val target = SeriesView.IntegrationEpisodes(
            library = library,
            seriesItemId = item.remoteId,
            title = item.name,
            plot = item.overview,
            cover = item.posterUrl,
        )
        _state.update {
            it.copy(
                view = target,
                breadcrumb = target,
                isLoadingSeries = true,
                integrationSeries = emptyList(),
            )
        }
        viewModelScope.launch {
            runCatching {
                mediaServers.episodes(library.connectionId, item.remoteId)
            }.onSuccess { episodes ->
                _state.update {
                    it.copy(
                        isLoadingSeries = false,
                        integrationSeries = episodes.sortedWith(
                            compareBy({ it.seasonNumber ?: 0 }, { it.episodeNumber ?: 0 }, { it.name }),
                        ),
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isLoadingSeries = false,
                        error = error.message,
                    )
                }
            }
        }
    }

    fun playIntegrationEpisode(item: MediaCatalogItem) {
        // Playback starts only from an integration episode list; from any other view the call
        // returns without resolving anything.
        val view = _state.value.view as? SeriesView.IntegrationEpisodes ?: return
        viewModelScope.launch {
            runCatching {
                mediaServers.playback(view.library.connectionId, item.remoteId)
            }.onSuccess { resolved ->
                val contentId = MediaServerSettings.canonicalId(
                    view.library.provider,
                    view.library.connectionId,
                    view.library.libraryId,
                    item.remoteId,
                )
                // Both ids are 0; the episode is identified by contentId and the resolved URL.
                val series = SeriesItemEntity(
                    serverId = view.library.connectionId,
                    series_id = 0,
                    name = view.title,
                    cover = null,
                    plot = null,
                    rating = null,
                )
                val episodeEntity = SeriesEpisodeEntity(
                    serverId = view.library.connectionId,
                    episode_id = 0,
                    series_id = 0,
                    season_number = item.seasonNumber ?: 0,
                    episode_num = item.episodeNumber ?: 0,
                    title = item.name,
                    container_extension = item.container,
                    direct_source = resolved.initialUrl,
                )
                // The breadcrumb keeps the episode list view while the player is shown.
                _state.update {
                    it.copy(
                        view = SeriesView.Player(
                            series = series,
                            episode = episodeEntity,
                            playbackUrl = resolved.initialUrl,
                            headers = resolved.headers,
                            contentId = contentId,
                            fallbackUrl = resolved.fallbackUrl,
                        ),
                        breadcrumb = view,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.message) }
            }
        }
    }

}
