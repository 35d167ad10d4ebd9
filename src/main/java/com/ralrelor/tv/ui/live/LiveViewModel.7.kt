package com.ralrelor.tv.ui.live

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.epg.RalreLorEpgFallback
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.ChannelSymbolHide
import com.ralrelor.tv.core.settings.HiddenChannelEntry
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveViewModel(
    internal val liveRepository: LiveRepository,
    internal val settingsRepository: SettingsRepository,
    private val omniEpgFallback: RalreLorEpgFallback?,
) : ViewModel() {

    internal val _state = MutableStateFlow(LiveUiState())

    companion object

    fun selectCategory(categoryId: Long?) {
        val perf = PerfLog.start("LiveViewModel.selectCategory cat=$categoryId")
        // The list is cleared and marked loading before the coroutine starts, so the previous
        // category's channels never show under the new selection. A null id leaves the list empty.
        _state.update {
            it.copy(
                selectedCategoryId = categoryId,
                isLoadingStreams = true,
                streams = emptyList(),
            )
        }
        viewModelScope.launch {
            // The playlist id is read when the coroutine runs, not when selectCategory is called.
            val playlistId = _state.value.selectedPlaylistId
            val loadLabel = "LiveViewModel.selectCategory load pid=$playlistId cat=$categoryId"
            // The start time is taken only when PerfLog is enabled. The 0L placeholder is never
            // logged because the log below has the same check.
            val loadStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            val streams = if (categoryId == null) {
                emptyList()
            } else {
                val settings = settingsRepository.load()
                // -1000001 is the id of the recently played category.
                if (categoryId == -1000001L) {
                    resolveRecentlyPlayedLiveStreams(settings)
                } else {
                    buildCategoryStreams(settings, playlistId, categoryId)
                }
            }
            if (PerfLog.enabled) {
                Log.d("OMPerf", "$loadLabel took ${SystemClock.uptimeMillis() - loadStart}ms")
            }
            _state.update {
                it.copy(isLoadingStreams = false, streams = streams)
            }
            perf.stop("loaded=${streams.size}")
            // Guide filling runs only after the streams are published to state. A null category
            // skips it.
            if (categoryId != null) {
                requestOmniGuideFill(categoryId, streams)
            }
        }
    }

    /** Asks the RalreLor EPG fallback to fill guide rows for [streams] (async, non-blocking). */
    private fun requestOmniGuideFill(
        categoryId: Long,
        streams: List<LiveStreamEntity>,
        playlistId: String? = _state.value.selectedPlaylistId,
        groupKey: String? = null,
    ) {
        // Without an EPG fallback this is a no-op.
        val fallback = omniEpgFallback ?: return
        // The recently played category (-1000001) is skipped.
        if (streams.isEmpty() || categoryId == -1000001L) return
        viewModelScope.launch {
            val updates = fallback.fillMissingGroup(playlistId, categoryId, streams, groupKey)
            if (updates.isNotEmpty()) {
                // Guide updates are merged into state on the main dispatcher.
                withContext(Dispatchers.Main) { mergeOmniGuideUpdates(updates) }
            }
        }
    }

    fun hideCategory(category: LiveCategoryEntity) {

        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return


        mutateLayout { layout -> layout.withHiddenCategory(category) }
    }

    /**
     * Unlike hiding, unhiding has no license check.
     */
    fun unhideCategory(categoryId: Long) {

        mutateLayout { layout -> layout.withoutHiddenCategory(categoryId) }
    }

    fun hideChannel(stream: LiveStreamEntity, categoryName: String) {

        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return


        mutateLayout { layout -> layout.withHiddenChannel(stream, categoryName) }
    }

    fun hideChannelsWithSymbols(
        stream: LiveStreamEntity,
        onApplied: (Int) -> Unit = {},
    ) {
        // Every early exit reports 0, so the caller gets a callback on these paths.
        if (!LicensePermissions.requireOrEmit("AUTO_HIDE_SYMBOL_CHANNELS")) {
            onApplied(0)
            return
        }
        val symbols = ChannelSymbolHide.qualifyingSymbols(stream.name)
        if (symbols.isEmpty()) {
            onApplied(0)
            return
        }

        viewModelScope.launch {
            // With no playlist selected, the last playlist saved in settings is used.
            val playlistId = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
            // A failed stream or category load counts as empty, so it ends with onApplied(0)
            // rather than an exception.
            val streams = runCatching {
                liveRepository.listStreams(playlistId, null)
            }.getOrDefault(emptyList())
            val categories = runCatching { liveRepository.listCategories(playlistId) }.getOrDefault(emptyList())
            val catNames = categories.associate { it.category_id to it.category_name }
            val toHide = streams.filter { ChannelSymbolHide.matches(it.name, symbols) }
            if (toHide.isEmpty()) {
                onApplied(0)
                return@launch
            }
            val entries = toHide.map { s ->
                val categoryId = s.category_id ?: -1L
                HiddenChannelEntry(
                    categoryId = categoryId,
                    categoryName = catNames[categoryId] ?: "",
                    streamId = s.stream_id,
                    streamName = s.name,
                )
            }
            mutateLayout { layout -> layout.withHiddenChannels(entries) }
            // The count is the number of matching streams across the whole playlist, not just the
            // current category.
            onApplied(toHide.size)
        }
    }

    fun unhideChannel(categoryId: Long, streamId: Long) =
        mutateLayout { layout -> layout.withoutHiddenChannel(categoryId, streamId) }

    /** Sets the category order by [LiveCategoryEntity.category_id]. */
    fun setCategoryOrder(orderedIds: List<Long>) {

        if (!LicensePermissions.requireOrEmit("GROUP_SORTING")) return


        mutateLayout { layout -> layout.withCategoryOrder(orderedIds) }
    }

    /** Sets the channel order for a category by [LiveStreamEntity.stream_id]. */
    fun setChannelOrder(categoryId: Long, orderedStreamIds: List<Long>) {

        if (!LicensePermissions.requireOrEmit("GROUP_SORTING")) return


        mutateLayout { layout -> layout.withChannelOrder(orderedStreamIds, categoryId) }
    }

    fun copyChannelToGroup(stream: LiveStreamEntity, target: LiveCategoryEntity) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutateLayout { layout -> layout.withCopiedChannel(stream, target) }
    }

    fun removeCopiedChannel(categoryId: Long, streamId: Long) {
        mutateLayout { layout -> layout.withoutCopiedChannel(categoryId, streamId) }
    }

}
