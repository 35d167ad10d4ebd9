package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.deeplink.SetupDeepLinkSourceMatcher
import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.core.license.LicensePermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    fun savePlayerSettings() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    player = it.player.copy(
                        saving = true,
                        message = null,
                    ),
                )
            }
            // Snapshot taken after the saving flag is set. The patch below uses this snapshot plus
            // effectiveDiskMb rather than re-reading state.
            val p = _state.value.player
            // Clamp the live disk buffer to the licensed timeshift limit.
            val cap = LicensePermissions.countedValue("MAX_TIMESHIFT_BUF_") ?: 0
            // A zero or negative request passes through unchanged and emits no denial. With a
            // missing or non-positive cap, any positive request becomes 0. Otherwise the request
            // is capped, e.g. 2048 MB against a cap of 1024 gives 1024. Both of these reductions
            // emit a denial.
            val effectiveDiskMb = when {
                p.liveDiskBufferMb <= 0 -> p.liveDiskBufferMb
                cap <= 0 ->
                    0.also { LicensePermissions.emitDenied() }
                p.liveDiskBufferMb > cap ->
                    cap.also { LicensePermissions.emitDenied() }
                else -> p.liveDiskBufferMb
            }
            // Written back only when clamped, so the screen shows the buffer size that is actually
            // stored.
            if (effectiveDiskMb != p.liveDiskBufferMb) {
                _state.update {
                    it.copy(
                        player = it.player.copy(liveDiskBufferMb = effectiveDiskMb),
                    )
                }
            }
            core.settingsRepository.patch(
                savePlayerSettingsTransform(p, effectiveDiskMb),
            )
            _state.update { it.copy(player = it.player.copy(saving = false, message = "Saved.")) }
            // Reload after the patch so state reflects what the repository now holds, not the
            // edited copy.
            loadFromStore()
        }
    }

    fun unhideGroup(playlistId: String, libraryId: String, categoryId: Long) =
        mutateLayout(playlistId, libraryId, unhideGroupTransform(categoryId))

    fun clearGroupOrder(playlistId: String, libraryId: String) =
        mutateLayout(playlistId, libraryId, clearGroupOrderTransform())

    fun resetGroupLayout(playlistId: String, libraryId: String) {
        viewModelScope.launch {
            resetGroupLayoutAction(playlistId, libraryId, this@SettingsViewModel)
        }
    }

    fun selectGroupAccount(playlistId: String) {
        viewModelScope.launch {
            val s = core.settingsRepository.load()
            _state.update { st ->
                st.copy(
                    groups = st.groups.copy(
                        selectedId = playlistId,
                        block = buildGroupBlock(s, playlistId),
                    ),
                )
            }
        }
    }

    fun unhideChannel(playlistId: String, libraryId: String, categoryId: Long, streamId: Long) =
        mutateLayout(playlistId, libraryId, unhideChannelTransform(categoryId, streamId))

    fun renameUserPlaylist(id: String, name: String) {
        viewModelScope.launch {
            renameUserPlaylistAction(name, this@SettingsViewModel, id)
        }
    }

    /**
     * Each list edit patches the store and then reloads, so the visible order and enabled flags
     * come from storage.
     */
    fun deleteUserPlaylist(id: String) {
        viewModelScope.launch {
            core.settingsRepository.patch(deleteUserPlaylistTransform(id))
            loadFromStore()
        }
    }

    fun moveUserPlaylist(id: String, delta: Int) {
        viewModelScope.launch {
            core.settingsRepository.patch(moveUserPlaylistTransform(id, delta))
            loadFromStore()
        }
    }

    fun setUserPlaylistEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            core.settingsRepository.patch(setUserPlaylistEnabledTransform(id, enabled))
            loadFromStore()
        }
    }

    private fun mutateLayout(
        playlistId: String,
        libraryId: String,
        transform: (com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot) -> com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot,
    ) {
        viewModelScope.launch {
            mutateLayoutAction(playlistId, libraryId, this@SettingsViewModel, transform)
        }
    }

    /**
     * Returns the label of an existing endpoint that matches the request, or null when none does.
     */
    fun duplicatePlaylistLabel(request: SetupPlaylistAddRequest): String? =
        SetupDeepLinkSourceMatcher.findMatchingEndpoint(
            _state.value.endpoints, request
        )?.label

    /**
     * Matching uses only the request URL against custom sources; null means no duplicate.
     */
    fun duplicateEpgLabel(request: SetupEpgAddRequest): String? =
        SetupDeepLinkSourceMatcher.findMatchingCustomEpg(
            _state.value.epg.customSources,
            request.url,
        )?.label

}
