/*
 * Reloads the live-TV lists (playlists, their categories and the current streams) and publishes
 * them into the view model's state flow. It first marks the state as loading. Inside runCatching
 * it builds options for the enabled playlists, resolves the selected playlist, lays out categories
 * and picks the streams to show. Results and errors are applied only while seq still equals
 * refreshSeq, so an older refresh that finishes after a newer one is discarded. The stopwatch is
 * stopped on every completion path.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.RecentlyPlayed
import kotlinx.coroutines.flow.update

internal suspend fun LiveViewModel.refreshListsBody(
    adoptPersistedPlaylist: Boolean,
    replaceStreams: Boolean,
    seq: Int,
    sw: PerfLog.Stopwatch,
) {
    // When adopting, the previous selection is treated as null, so resolution below falls through
    // to lastPlaylistId or the first playlist.
    val playlistIdBeforeLoad = if (adoptPersistedPlaylist) null else _state.value.selectedPlaylistId
    // Show loading; when adopting the persisted playlist, drop the current selection and streams first.
    if (adoptPersistedPlaylist) {
        _state.update {
            it.copy(
                loading = true,
                error = null,
                streams = emptyList(),
                selectedCategoryId = null,
                selectedPlaylistId = null,
            )
        }
    } else {
        _state.update {
            it.copy(
                loading = true,
                error = null,
            )
        }
    }
    runCatching {
        var settings = settingsRepository.load()
        val playlists = settings.endpoints
            .flatMap { endpoint ->
                endpoint.playlists
                    .filter { it.enabled } // only enabled playlists
                    .map { PlaylistOption.from(endpoint, it) }
            }
        // Every playlist gets its group icons ensured; settings are reloaded if any were backfilled.
        var playlistIconsBackfilled = false
        for (p in playlists) {
            if (liveRepository.ensureGroupIcons(p.playlistId)) {
                playlistIconsBackfilled = true
            }
        }
        if (playlistIconsBackfilled) {
            settings = settingsRepository.load()
        }

        // Fallback order: the previous id if it is still among the enabled playlists, else the
        // persisted lastPlaylistId if enabled, else the first playlist, else null. Example:
        // previous "b" is now disabled and last is "c" → "c".
        val selectedId = playlistIdBeforeLoad
            ?.takeIf { id -> playlists.any { it.playlistId == id } }
            ?: settings.lastPlaylistId
                ?.takeIf { id -> playlists.any { it.playlistId == id } }
            ?: playlists.firstOrNull()?.playlistId

        val rawCategories = liveRepository.listCategories(selectedId)
        // Maps every enabled playlist id to its laid-out categories, independent of which playlist
        // is selected.
        val categoriesByPlaylist = playlists.associate { p ->
            p.playlistId to applyLayout(
                settings = settings,
                playlistId = p.playlistId,
                cats = liveRepository.listCategories(p.playlistId),
            )
        }
        val categories = applyLayout(
            settings = settings,
            playlistId = selectedId,
            cats = rawCategories,
        )
        // A category selected in a different playlist does not apply to the resolved one.
        val currentCategoryId =
            if (selectedId != playlistIdBeforeLoad) null else _state.value.selectedCategoryId
        val categoriesWithRP = withRecentlyPlayedFirst(settings, categories)
        // With replaceStreams false the streams already in state are kept; otherwise the stream
        // list follows currentCategoryId.
        val streams: List<LiveStreamEntity> = when {
            !replaceStreams -> _state.value.streams
            currentCategoryId == null -> emptyList()
            currentCategoryId == RecentlyPlayed.LIVE_CATEGORY_ID -> resolveRecentlyPlayedLiveStreams(settings)
            // A user playlist's streams are kept as shown
            currentCategoryId == LiveViewModel.USER_PLAYLIST_CATEGORY_ID -> _state.value.streams
            else -> {
                val raw = liveRepository.listStreams(
                    playlistId = selectedId,
                    categoryId = currentCategoryId,
                )
                applyChannelFilter(
                    settings = settings,
                    playlistId = selectedId,
                    streams = raw,
                )
            }
        }
        LiveViewModel.Quint(playlists, selectedId, categoriesWithRP, streams, categoriesByPlaylist)
    }.onSuccess { data ->
        val (playlists, selectedId, categories, streams, categoriesByPlaylist) = data
        // A newer refresh has started since this one, so its result must not overwrite that
        // refresh's state.
        if (seq != refreshSeq) {
            sw.stop("stale seq=$seq current=$refreshSeq")
            return
        }
        // Settings are read again here so the group-icon index reflects the settings as they stand
        // when the result is applied.
        val s = settingsRepository.load()
        _state.update { cur ->
            val ordered = playlists.map { it.playlistId }
            cur.copy(
                loading = false,
                playlists = playlists,
                selectedPlaylistId = selectedId,
                selectedCategoryId = if (selectedId != cur.selectedPlaylistId) null else cur.selectedCategoryId,
                categories = categories,
                streams = streams,
                groupIconsByPlaylist = GroupIcons.indexFor(s, ordered, "live"),
                categoriesByPlaylist = categoriesByPlaylist,
            )
        }
        sw.stop("playlists=${playlists.size} cats=${categories.size} streams=${streams.size}")
    }.onFailure { e ->
        if (seq != refreshSeq) {
            sw.stop("stale-error seq=$seq")
            return
        }
        // The message may be null; the lists already in state are left unchanged.
        _state.update { it.copy(error = e.message, loading = false) }
        sw.stop("error=${e.message}")
    }
}
