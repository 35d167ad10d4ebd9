/*
 * Keeps a UI state of user-built playlists in step with the stored app settings and writes every
 * edit back through the settings repository. The init collector rebuilds the whole state from each
 * settings emission: deduplicated, sorted playlists, per-kind item counts and an active account
 * id. Edit methods only transform settings inside settingsRepository.patch, so the UI sees their
 * effect only after the repository emits the new settings. Adding items is gated by a license
 * check and skips items whose kind, library, account playlist and item id already appear in the
 * target playlist.
 */
package com.ralrelor.tv.ui.playlists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.settings.UserPlaylists
import com.ralrelor.tv.core.xtream.LiveRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UserPlaylistsViewModel(
    private val settingsRepository: SettingsRepository,
    private val liveRepository: LiveRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(UserPlaylistsUiState())
    val state: StateFlow<UserPlaylistsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // The collector runs for the life of viewModelScope, and each emission fully replaces
            // playlists, summaries and the active account, so loading turns false after the first
            // emission.
            settingsRepository.settingsFlow.collect { s ->
                val playlists = s.userPlaylists
                    .distinctBy { it.id }
                    .sortedWith(compareBy({ it.sortOrder }, { it.createdAtUtc }, { it.name }))
                // Only items of kind "live", "movie" and "series" are counted, so items of any
                // other kind show in no count.
                val summaries = playlists.map { p ->
                    UserPlaylistSummary(
                        id = p.id,
                        name = p.name,
                        scope = p.scope,
                        sortOrder = p.sortOrder,
                        enabled = p.enabled,
                        ownerAccountId = p.ownerAccountId,
                        liveCount = p.items.count { it.kind == "live" },
                        movieCount = p.items.count { it.kind == "movie" },
                        seriesCount = p.items.count { it.kind == "series" },
                    )
                }
                val accountIds = s.endpoints.flatMap { it.playlists }.map { it.id }.toSet()
                // A resolved account id is kept only if some endpoint still lists it. For example,
                // a stale id that no endpoint lists falls through to the first account of the
                // first non-empty endpoint, or to null when there is none.
                val resolvedAccount = SettingsNormalizer.effectiveAccountId(s, s.lastPlaylistId)
                // Fall back to the first account of the first endpoint that has any.
                val active = resolvedAccount?.takeIf { it in accountIds }
                    ?: s.endpoints.firstOrNull { it.playlists.isNotEmpty() }?.playlists?.firstOrNull()?.id
                _state.update {
                    it.copy(
                        loading = false,
                        playlists = playlists,
                        summaries = summaries,
                        effectiveActiveAccountId = active,
                    )
                }
            }
        }
    }

    /**
     * Reads the latest collected snapshot, so it returns null before the first emission as well as
     * for an unknown id.
     */
    fun playlist(id: String): UserPlaylist? = _state.value.playlists.firstOrNull { it.id == id }

    fun createPlaylist(name: String, scope: String = "live", onCreated: (String) -> Unit = {}) {
        // When the check returns false, nothing is launched, nothing is saved and onCreated is not
        // called.
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        viewModelScope.launch {
            val cleanName = name.trim().ifBlank { "Untitled" }
            // Any scope other than "movie" or "series" is stored as "live".
            val cleanScope = when (scope) {
                "movie" -> "movie"
                "series" -> "series"
                else -> "live"
            }
            // The id is made before patch so that the stored playlist and the id passed to
            // onCreated are the same.
            val id = UUID.randomUUID().toString()
            settingsRepository.patch { s ->
                val account = SettingsNormalizer.effectiveAccountId(s, s.lastPlaylistId)
                    ?: s.lastPlaylistId ?: s.endpoints.firstOrNull()?.playlists?.firstOrNull()?.id ?: ""
                // The new playlist goes one past the highest order among playlists with the same
                // scope and owner. With existing orders 0 and 2 it gets 3, and with none it gets
                // 0.
                val nextOrder = (s.userPlaylists
                    .filter { it.scope == cleanScope && it.ownerAccountId == account }
                    .maxOfOrNull { it.sortOrder } ?: -1) + 1
                s.copy(
                    userPlaylists = s.userPlaylists + UserPlaylist(
                        id = id,
                        name = cleanName,
                        scope = cleanScope,
                        sortOrder = nextOrder,
                        createdAtUtc = System.currentTimeMillis(),
                        enabled = true,
                        ownerAccountId = account,
                        items = emptyList(),
                    ),
                )
            }
            // Runs on the coroutine after patch returns, so the new playlist has been handed to
            // the repository by then.
            onCreated(id)
        }
    }

    /**
     * A blank or whitespace-only name leaves the old name unchanged.
     */
    fun renamePlaylist(id: String, name: String) {
        mutate { s ->
            val clean = name.trim()
            s.copy(
                userPlaylists = s.userPlaylists.map { p ->
                    if (p.id == id) p.copy(name = clean.ifBlank { p.name }) else p
                },
            )
        }
    }

    fun deletePlaylist(id: String) {
        mutate { s -> s.copy(userPlaylists = s.userPlaylists.filterNot { it.id == id }) }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        mutate { s ->
            s.copy(
                userPlaylists = s.userPlaylists.map { p ->
                    if (p.id == id) p.copy(enabled = enabled) else p
                },
            )
        }
    }

    /**
     * A listed id takes its position in the list, and for a repeated id the last position wins. An
     * unlisted playlist is shifted by the list size, so with non-negative orders it sorts after
     * every listed one. For example, with ids [b, a], playlist c at order 1 becomes 3.
     */
    fun reorder(orderedIds: List<String>) {
        mutate { s ->
            val byId = orderedIds.withIndex().associate { it.value to it.index }
            s.copy(
                userPlaylists = s.userPlaylists.map { p ->
                    val idx = byId[p.id]
                    if (idx == null) p.copy(sortOrder = p.sortOrder + orderedIds.size)
                    else p.copy(sortOrder = idx)
                },
            )
        }
    }

    fun reorderInScope(scope: String, orderedIds: List<String>) {
        mutate { s -> s.copy(userPlaylists = UserPlaylists.reorderInScope(s, s.lastPlaylistId, scope, orderedIds)) }
    }

    /** Adds a live channel, tagged with the library that owns [xtreamPlaylistId]. */
    fun addLiveChannel(playlistId: String, stream: LiveStreamEntity, xtreamPlaylistId: String) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        // The library is looked up inside the transform, so it reflects the settings being patched
        // rather than the UI snapshot.
        mutate { s ->
            val libraryId = libraryFor(s, xtreamPlaylistId)
            val item = UserPlaylistItem(
                "live",
                xtreamPlaylistId,
                libraryId,
                stream.stream_id,
                stream.name,
                stream.stream_icon,
                stream.category_id,
                System.currentTimeMillis(),
            )
            appendItem(s, playlistId, item)
        }
    }

    fun addLiveChannels(playlistId: String, streams: List<LiveStreamEntity>, xtreamPlaylistId: String) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutate { s ->
            val libraryId = libraryFor(s, xtreamPlaylistId)
            // Each item reads the clock separately, so timestamps within one batch can differ.
            val added = streams.map { stream ->
                UserPlaylistItem(
                    "live",
                    xtreamPlaylistId,
                    libraryId,
                    stream.stream_id,
                    stream.name,
                    stream.stream_icon,
                    stream.category_id,
                    System.currentTimeMillis(),
                )
            }
            appendItems(s, playlistId, added)
        }
    }

    fun addItem(playlistId: String, item: UserPlaylistItem) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutate { s -> appendItem(s, playlistId, item) }
    }

    fun removeItem(
        playlistId: String,
        kind: String,
        libraryId: String,
        accountPlaylistId: String,
        itemId: Long,
    ) {
        // Only items that match all four keys are removed, and playlists other than playlistId are
        // returned as they are.
        mutate { s ->
            s.copy(
                userPlaylists = s.userPlaylists.map { p ->
                    if (p.id != playlistId) return@map p
                    p.copy(
                        items = p.items.filterNot {
                            it.kind == kind &&
                                it.libraryId == libraryId &&
                                it.playlistId == accountPlaylistId &&
                                it.itemId == itemId
                        },
                    )
                },
            )
        }
    }

    private fun appendItem(s: AppSettings, playlistId: String, item: UserPlaylistItem): AppSettings =
        appendItems(s, playlistId, listOf(item))

    private fun appendItems(s: AppSettings, playlistId: String, items: List<UserPlaylistItem>): AppSettings {
        // An empty batch returns the settings object itself without copying.
        if (items.isEmpty()) return s
        return s.copy(
            userPlaylists = s.userPlaylists.map { p ->
                if (p.id != playlistId) return@map p
                // Skip items already present (same kind, library, account playlist and item id).
                val seen = p.items.map { Quadruple(it.kind, it.libraryId, it.playlistId, it.itemId) }.toMutableSet()
                val added = items.filter { seen.add(Quadruple(it.kind, it.libraryId, it.playlistId, it.itemId)) }
                // The playlist object is left as it is when every item was a duplicate.
                if (added.isEmpty()) p else p.copy(items = p.items + added)
            },
        )
    }

    private fun libraryFor(s: AppSettings, accountPlaylistId: String): String {
        // The first endpoint that lists the account playlist wins. Otherwise the first endpoint's
        // id is used, or "legacy" when there are no endpoints.
        for (endpoint in s.endpoints) {
            if (endpoint.playlists.any { it.id == accountPlaylistId }) return endpoint.id
        }
        return s.endpoints.firstOrNull()?.id ?: "legacy"
    }

    private fun mutate(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch {
            // Each call launches its own coroutine, and the transform receives the settings that
            // patch supplies rather than the UI snapshot.
            settingsRepository.patch(transform)
        }
    }

    /**
     * Being a data class gives value equality and hashing, which the set in appendItems needs in
     * order to detect repeated keys.
     */
    private data class Quadruple<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
