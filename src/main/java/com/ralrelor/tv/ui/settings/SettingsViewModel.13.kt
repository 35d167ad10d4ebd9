package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.PlaylistSyncOutcome
import com.ralrelor.tv.core.SyncLiveAndEpgResult
import com.ralrelor.tv.core.epg.EpgRefreshResult
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    private val core = RalreLorCore.getInstance()

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    suspend fun loadFromStore() {
        // This snapshot is taken before the reset below, so the manualAccountId fallback sees the
        // value from before the reload.
        val previous = _state.value
        var loadedEndpoints: List<XtreamEndpointEntry> = emptyList()
        var loadedTmdb: String? = null
        _state.update {
            it.copy(
                savePlaylistsMessage = null,
                xtreamCheckMessage = null,
                addServerMessage = null,
                loadMessage = null,
                errorMessages = emptyList(),
                isBootstrapComplete = false,
            )
        }
        var lastPlaylistId: String? = null
        var manualAccountId: String? = null
        val errors = mutableListOf<String>()
        try {
            val result = core.loadSettings()
            loadedEndpoints = result.endpoints
            lastPlaylistId = result.lastPlaylistId
            // A blank TMDB key is stored as null, and tmdbConfirmedValid is true only when a key
            // is present.
            loadedTmdb = result.tmdbApiKey?.ifBlank { null }
            manualAccountId = result.lastXtreamAccountId ?: previous.manualAccountId
            if (loadedEndpoints.isEmpty()) {
                errors += "Save an Xtream server or M3U URL below to sync channels and the guide."
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a load error.
            throw e
        } catch (e: Exception) {
            errors += e.message ?: "Could not load playlist fields."
        }

        _state.update {
            it.copy(
                endpoints = loadedEndpoints,
                lastPlaylistId = lastPlaylistId ?: it.lastPlaylistId,
                manualAccountId = manualAccountId,
                tmdbApiKey = loadedTmdb,
                tmdbConfirmedValid = !loadedTmdb.isNullOrBlank(),
                tmdbCheckMessage = null,
                isBootstrapComplete = true,
                errorMessages = errors,
            )
        }
    }

    // Converts M3U endpoints that carry Xtream credentials into Xtream entries; returns how many were converted.
    private suspend fun autoUpgradeM3uEndpoints(): Int = run {
        var replaced = 0
        var updated = _state.value.endpoints
        var lastInvalidKey = ""

        updated = updated.map { endpoint ->
            if (!endpoint.url.isM3uEndpoint()) return@map endpoint

            // The first enabled playlist is preferred, then the first of any kind; this is null
            // when the endpoint has none.
            val playlist = endpoint.playlists.firstOrNull { it.enabled } ?: endpoint.playlists.firstOrNull()
            val username = playlist?.username.orEmpty()
            val password = playlist?.password?.ifBlank { null }

            // Stored credentials are used only when both username and password are non-blank;
            // otherwise the URL itself is probed.
            val upgraded: XtreamPlaylistEntry = if (username.isNotBlank() && password != null) {
                XtreamPlaylistEntry(
                    id = playlist?.id ?: SettingsNormalizer.uniqueId("xtream"),
                    label = playlist?.label ?: username,
                    username = username,
                    password = password,
                    enabled = playlist?.enabled ?: true,
                )
            } else {
                val detected = core.detectXtreamCredentialsFromM3u(endpoint.url)
                if (detected == null) {
                    lastInvalidKey = endpoint.key
                    return@map endpoint
                }
                XtreamPlaylistEntry(
                    id = playlist?.id ?: SettingsNormalizer.uniqueId("xtream"),
                    label = playlist?.label ?: detected.username,
                    username = detected.username,
                    password = detected.password,
                    enabled = playlist?.enabled ?: true,
                )
            }

            replaced += 1
            lastInvalidKey = endpoint.key
            // The new endpoint keeps only the one upgraded playlist; any other playlists on the
            // M3U endpoint are not carried over.
            XtreamEndpointEntry.from(
                serverUrl = endpoint.url,
                playlists = listOf(upgraded),
            )
        }

        // State is written only if something was converted; otherwise the mapped list is dropped.
        if (replaced > 0) {
            _state.update {
                it.copy(
                    endpoints = updated,
                    lastPlaylistId = lastInvalidKey.ifBlank { null } ?: it.lastPlaylistId,
                )
            }
        }
        replaced
    }

    fun savePlaylistsAndSync(onDone: (String) -> Unit) {
        viewModelScope.launch {
            savePlaylistsAndSyncInternal(onDone)
        }
    }

    private suspend fun savePlaylistsAndSyncInternal(onDone: (String) -> Unit) {
        val state = _state.value
        val finish = runPlaylistSaveAndSync(
            endpointId = null,
            onlyPlaylistId = state.lastPlaylistId,
        )
        _state.update {
            it.copy(
                savePlaylistsMessage = finish.message,
                isSavingPlaylists = false,
                epg = it.epg.copy(message = finish.epg),
            )
        }
        // Reloading resets savePlaylistsMessage to null, so onDone is handed finish.message
        // directly rather than having it read from state.
        loadFromStore()
        onDone(finish.message)
    }

    private suspend fun runPlaylistSaveAndSync(
        endpointId: String?,
        onlyPlaylistId: String?,
    ): SaveSyncFinish {
        // The upgrade runs first so the state read next, and the endpoints saved, already include
        // converted entries.
        val m3uUpgrades = autoUpgradeM3uEndpoints()
        val state = _state.value
        // Single-server mode needs an endpoint id and no specific playlist.
        val savingSingleServer = !endpointId.isNullOrBlank() && onlyPlaylistId == null
        val playlistIds = if (onlyPlaylistId != null) {
            listOf(onlyPlaylistId)
        } else {
            SettingsNormalizer.playlistIdsForSync(
                endpoints = state.endpoints,
                endpointId = endpointId,
                lastPlaylistId = state.lastPlaylistId,
            )
        }
        // The active id falls back from lastPlaylistId to the first synced id, then to the first
        // playlist of any endpoint.
        val activePlaylistId = state.lastPlaylistId
            ?: playlistIds.firstOrNull()
            ?: state.endpoints.firstAccountId()

        try {
            core.saveEndpoints(state.endpoints, activePlaylistId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed save aborts before any sync, with no EPG results.
            return SaveSyncFinish.Partial(e.formatSyncError(), emptyList())
        }

        val outcomes = try {
            core.syncPlaylists(playlistIds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SaveSyncFinish.Partial(e.formatSyncError(), emptyList())
        }
        val epg = outcomes.flatMap { it.result?.epg.orEmpty() }
        val message = outcomes.buildMultiSyncSummary(m3uUpgrades)
        // Only a missing result or a live error counts as failure; movie and series errors still
        // allow Ok.
        val hasSyncError = outcomes.any { it.result == null || it.result.liveError != null }
        if (savingSingleServer && !hasSyncError) {
            // The playlist is selected only in single-server mode and only when every outcome
            // succeeded.
            playlistIds.firstOrNull()?.let { core.selectPlaylist(it) }
        }
        return if (hasSyncError) {
            SaveSyncFinish.Partial(message, epg)
        } else {
            SaveSyncFinish.Ok(message, epg)
        }
    }

    private fun List<PlaylistSyncOutcome>.buildMultiSyncSummary(m3uUpgrades: Int): String {
        if (isEmpty()) {
            return buildString {
                if (m3uUpgrades > 0) {
                    append("Converted ")
                    append(m3uUpgrades)
                    append(" server(s) to Xtream Codes. ")
                }
                append("Saved.")
            }
        }

        var totalLive = 0
        val liveErrors = mutableListOf<String>()
        val movieCounts = mutableListOf<Int>()
        val seriesCounts = mutableListOf<Int>()
        var moviesApplicable = false
        var seriesApplicable = false
        forEach { outcome ->
            val label = playlistLabel(outcome.playlistId)
            val result = outcome.result
            if (result == null) {
                liveErrors += "$label: ${outcome.error ?: "sync failed"}"
                return@forEach
            }
            if (result.liveError != null) {
                liveErrors += "$label: ${result.liveError}"
            } else {
                // Channels from a playlist with a live error are left out of the total.
                totalLive += result.liveChannelsSynced ?: 0
            }
            // Movies are listed once any playlist reports a count or an error, so a reported zero
            // still shows as "0 movies".
            if (result.moviesSynced != null || result.moviesError != null) {
                moviesApplicable = true
            }
            result.moviesSynced?.let { movieCounts += it }
            result.moviesError?.let { liveErrors += "$label movies: $it" }
            if (result.seriesSynced != null || result.seriesError != null) {
                seriesApplicable = true
            }
            result.seriesSynced?.let { seriesCounts += it }
            result.seriesError?.let { liveErrors += "$label series: $it" }
        }

        // Per-playlist errors are kept in liveErrors, and this result carries no EPG, so the
        // summary always includes " Guide not updated yet." For example, 100 and 50 channels plus
        // 10 movies gives "Synced 150 channels, 10 movies. Guide not updated yet."
        val combined = SyncLiveAndEpgResult(
            liveChannelsSynced = totalLive,
            liveError = null,
            epg = emptyList(),
            moviesSynced = if (moviesApplicable) movieCounts.sum() else null,
            moviesError = null,
            seriesSynced = if (seriesApplicable) seriesCounts.sum() else null,
            seriesError = null,
        )
        val base = buildSyncSummary(combined)
        return buildString {
            append(base)
            if (liveErrors.isNotEmpty()) {
                append(" ")
                append(liveErrors.joinToString("; "))
                append(".")
            }
            if (m3uUpgrades > 0) {
                // The conversion note is prepended after the rest is built so it leads the
                // message.
                insert(0, "Converted $m3uUpgrades server(s) to Xtream Codes. ")
            }
        }
    }

    private fun playlistLabel(playlistId: String): String {
        _state.value.endpoints.forEach { endpoint ->
            val playlist = endpoint.playlists.firstOrNull { it.id == playlistId } ?: return@forEach
            val accountName = playlist.label.ifBlank { playlist.username.ifBlank { endpoint.label.ifBlank { "Playlist" } } }
            // With several accounts the label is "Server · account"; with one, the endpoint label
            // is used, falling back to the account name.
            return if (endpoint.playlists.size > 1) {
                "${endpoint.label.ifBlank { "Server" }} · $accountName"
            } else {
                endpoint.label.ifBlank { accountName }
            }
        }
        return "Playlist"
    }

    private fun List<XtreamEndpointEntry>.firstAccountId(): String? =
        firstNotNullOfOrNull { endpoint -> endpoint.playlists.firstOrNull()?.id }

    private fun Throwable.formatSyncError(): String {
        val msg = message?.trim()
        // A non-blank message wins; otherwise the text depends on the exception type, and the
        // class name is used as the last resort.
        if (!msg.isNullOrEmpty()) return msg
        return when (this) {
            is java.net.UnknownHostException -> "Could not resolve server host. Check the URL or your network."
            is java.net.SocketTimeoutException,
            is java.net.ConnectException,
            -> "Could not reach the server. Check the URL or network."
            else -> javaClass.simpleName.ifBlank { "Sync failed." }
        }
    }

    private fun buildSyncSummary(sync: SyncLiveAndEpgResult): String =
        buildString {
            append("Synced ")
            append(sync.liveChannelsSynced)
            append(" channels")
            when {
                sync.moviesError != null -> append(". (${sync.moviesError})")
                sync.moviesSynced != null -> {
                    append(", ")
                    append(sync.moviesSynced)
                    append(" movies")
                }
            }
            when {
                sync.seriesError != null -> append(". (${sync.seriesError})")
                sync.seriesSynced != null -> {
                    append(", ")
                    append(sync.seriesSynced)
                    append(" TV shows")
                }
            }
            append(".")
            val epg = sync.epg.firstOrNull()
            when {
                epg == null -> append(" Guide not updated yet.")
                epg.notConfigured -> append(" Guide not loaded.")
                epg.error != null -> append(" ${epg.error}.")
                // Zero or null programme counts add nothing.
                epg.programmesLoaded != null && epg.programmesLoaded > 0 -> {
                    append(" ")
                    append(epg.programmesLoaded)
                    append(" guide programmes.")
                }
            }
        }

    private sealed class SaveSyncFinish {
        abstract val message: String
        abstract val epg: List<EpgRefreshResult>

        data class Ok(
            override val message: String,
            override val epg: List<EpgRefreshResult>,
        ) : SaveSyncFinish()

        data class Partial(
            override val message: String,
            override val epg: List<EpgRefreshResult> = emptyList(),
        ) : SaveSyncFinish()
    }
}
