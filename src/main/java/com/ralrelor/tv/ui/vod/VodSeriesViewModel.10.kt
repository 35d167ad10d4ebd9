package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy

class VodSeriesViewModel(
    private val mediaServers: MediaServerRepository,
    private val downloads: DownloadRepository?,
) : ViewModel() {
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state

    private companion object

    fun playIntegrationEpisodeWithSubtitles(item: MediaCatalogItem) {
        // This only acts from the episodes view. Any other view makes it a no-op.
        val view = state.value.view as? SeriesView.IntegrationEpisodes ?: return
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    open = true,
                    query = integrationSubtitleQuery(view.title, item),
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        // The subtitle query is already set before playback and the search start.
        playIntegrationEpisode(item)
        searchSubtitles()
    }

    fun playIntegrationShow(item: MediaCatalogItem, withSubtitles: Boolean) {
        val view = state.value.view as? SeriesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            runCatching {
                mediaServers.episodes(view.connectionId, item.remoteId)
            }.onSuccess { episodes ->
                val flat = episodes.sortedWith(
                    compareBy({ it.seasonNumber }, { it.episodeNumber }, { it.name }),
                )
                // Prefer the first episode of season 1; episodes without a season count as season 1.
                val first = flat.firstOrNull { (it.seasonNumber ?: 1) == 1 } ?: flat.firstOrNull()
                // An empty episode list leaves the current view in place and only sets the error.
                if (first == null) {
                    _state.update {
                        it.copy(error = "No episodes on this show.")
                    }
                    return@launch
                }
                val episodesView = SeriesView.IntegrationEpisodes(
                    library = view,
                    itemId = item.remoteId,
                    title = item.name,
                    overview = item.overview,
                    posterUrl = item.posterUrl,
                )
                _state.update {
                    val subtitleState = if (withSubtitles) {
                        it.subtitles.copy(
                            open = true,
                            query = integrationSubtitleQuery(item.name, first),
                            results = emptyList(),
                            error = null,
                        )
                    } else {
                        it.subtitles
                    }
                    it.copy(
                        view = episodesView,
                        category = episodesView,
                        refreshing = false,
                        integrationItems = flat,
                        subtitles = subtitleState,
                    )
                }
                // This runs after the state update, so the episodes view and sorted list are
                // already in state when playback starts.
                playIntegrationEpisode(first)
                if (withSubtitles) {
                    searchSubtitles()
                }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun downloadIntegrationEpisode(
        item: MediaCatalogItem,
        onResult: (Result<String>) -> Unit,
    ) {
        // When this check fails, onResult is never called.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        // A local copy lets the null check smart-cast the property.
        val downloads = downloads
        if (downloads == null) {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        // The view is read once here, and the coroutine keeps using it even if the state changes
        // meanwhile.
        val view = state.value.view as? SeriesView.IntegrationEpisodes
        if (view == null) {
            onResult(Result.failure(IllegalStateException("Open the show before downloading an episode.")))
            return
        }
        viewModelScope.launch {
            runCatching {
                // A failed lookup is reported through onResult, and getOrNull then yields null, so
                // the download step is skipped.
                mediaServers.playback(view.library.connectionId, item.remoteId)
            }.onFailure { e ->
                onResult(Result.failure(e))
            }.getOrNull()?.let { playback ->
                val directUrl = playback.directUrl
                // Only a direct file URL can be enqueued, so a transcode-only episode fails
                // instead.
                if (directUrl.isNullOrBlank()) {
                    onResult(
                        Result.failure(
                            IllegalStateException(
                                "This episode is only available as a transcoded stream, so it can't be saved as a file.",
                            ),
                        ),
                    )
                    return@let
                }
                // Season 2, episode 5 of "Show" named "Pilot" gives "Show — S2E5 · Pilot". Missing
                // numbers print as 0, unpadded.
                val title = "${view.title} — S${item.seasonNumber ?: 0}E${item.episodeNumber ?: 0} · ${item.name}"
                runCatching {
                    downloads.enqueueDirect(
                        title = title,
                        stableUrl = directUrl,
                        posterUrl = item.posterUrl ?: view.posterUrl,
                        container = item.container,
                        kind = "episode",
                        category = "series",
                    )
                }.onSuccess {
                    onResult(Result.success("Download started: $title"))
                }.onFailure { e ->
                    onResult(Result.failure(e))
                }
            }
        }
    }

    fun openSubtitleSearch() {
        val player = state.value.view as? SeriesView.Player ?: return
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    open = true,
                    query = subtitleQueryFor(player.series, player.episode),
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        searchSubtitles()
    }

    private fun integrationSubtitleQuery(seriesTitle: String, item: MediaCatalogItem): String {
        // Season 2, episode 5 gives "Show S02E05". Missing numbers become 00.
        return "$seriesTitle ${"S%02dE%02d".format(item.seasonNumber ?: 0, item.episodeNumber ?: 0)}"
    }

    fun useIntegrationFallback(): Boolean {
        val player = state.value.view as? SeriesView.Player ?: return false
        val fallback = player.fallbackUrl ?: return false
        // If playback is already on the fallback, return false rather than switch again. True
        // means the URL changed.
        if (player.playUrl == fallback) return false
        // The fallback starts at 0 rather than at the previous resume position.
        _state.update {
            it.copy(
                view = player.copy(
                    playUrl = fallback,
                    resumeFromMs = 0L,
                ),
            )
        }
        return true
    }
}
