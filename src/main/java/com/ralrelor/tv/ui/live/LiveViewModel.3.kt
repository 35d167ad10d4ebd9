package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.liveGroupLayoutKey
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LiveUiState())

    private suspend fun publishGroupIcons() {
        val settings = settingsRepository.load()
        val providerIds = _state.value.categoriesByPlaylist.keys
            .ifEmpty { listOfNotNull(_state.value.selectedPlaylistId) }
        _state.update { it.copy(groupIcons = GroupIcons.indexFor(settings, providerIds, "live")) }
    }

    /** Inserts a synthetic "Recently Played" group at the top when there's history. */
    private fun withRecentlyPlayedFirst(
        settings: AppSettings,
        cats: List<LiveCategoryEntity>,
    ): List<LiveCategoryEntity> {
        if (settings.recentChannels.isEmpty()) return cats
        val synthetic = LiveCategoryEntity(
            libraryId = "",
            category_id = -1000001L,
            category_name = "Recently Played",
            order_index = Int.MIN_VALUE,
        )
        return listOf(synthetic) + cats
    }

    /**
     * Loads the streams the recently-played group represents, looked up by
     * `(libraryId, streamId)`.
     */
    private suspend fun resolveRecentlyPlayedLiveStreams(settings: AppSettings): List<LiveStreamEntity> {
        if (settings.recentChannels.isEmpty()) return emptyList()
        return liveRepository.getStreamsByLibrary(settings.recentChannels.map { it.libraryId to it.streamId })
    }

    private fun applyLayout(
        settings: AppSettings,
        playlistId: String?,
        cats: List<LiveCategoryEntity>,
    ): List<LiveCategoryEntity> {
        val layout = findLayout(settings, playlistId) ?: return cats
        val hidden = layout.hiddenCategories.mapTo(HashSet()) { it.categoryId }
        val filtered = cats.filter { it.category_id !in hidden }
        if (layout.categoryOrder.isEmpty()) return filtered
        val orderIndex = layout.categoryOrder.withIndex().associate { (i, id) -> id to i }
        // Categories missing from the saved order go last, then sort by order_index and finally by
        // case-insensitive name.
        return filtered.sortedWith(
            compareBy(
                { orderIndex[it.category_id] ?: Int.MAX_VALUE },
                { it.order_index },
                { it.category_name.lowercase() },
            )
        )
    }

    private fun findLayout(settings: AppSettings, playlistId: String?): LiveGroupLayoutSnapshot? {
        val pid = playlistId ?: return null
        // Without effective ids there is no layout, so callers return their input unchanged.
        val (providerId, libraryId) = SettingsNormalizer.effectiveLayoutIds(settings, pid) ?: return null
        val key = liveGroupLayoutKey(providerId, libraryId)
        // Layouts are matched on the key built from the normalized ids, and the first match wins.
        return settings.liveGroupLayouts.firstOrNull {
            liveGroupLayoutKey(it.playlistId, it.libraryId) == key
        }
    }

    private fun applyChannelFilter(
        settings: AppSettings,
        playlistId: String?,
        streams: List<LiveStreamEntity>,
    ): List<LiveStreamEntity> {
        val layout = findLayout(settings, playlistId) ?: return streams
        if (layout.hiddenChannels.isEmpty()) return streams
        val hidden = layout.hiddenChannels.mapTo(HashSet()) { it.categoryId to it.streamId }
        // Streams with no category are matched as category -1L, so hidden entries keyed that way
        // catch them.
        return streams.filter { (it.category_id ?: -1L) to it.stream_id !in hidden }
    }

    private suspend fun buildCategoryStreams(
        settings: AppSettings,
        playlistId: String?,
        categoryId: Long,
    ): List<LiveStreamEntity> {
        val libraryId = SettingsNormalizer.resolveLibraryId(settings, playlistId)
        val base = liveRepository.listStreamsByLibrary(libraryId, categoryId)
        // Copied channels are merged before filtering and ordering, so they can be hidden and
        // placed like the category's own channels.
        val merged = mergeCopiedChannels(settings, playlistId, libraryId, categoryId, base)
        val filtered = applyChannelFilter(settings, playlistId, merged)
        return applyChannelOrder(settings, playlistId, categoryId, filtered)
    }

    private suspend fun mergeCopiedChannels(
        settings: AppSettings,
        playlistId: String?,
        libraryId: String,
        categoryId: Long,
        base: List<LiveStreamEntity>,
    ): List<LiveStreamEntity> {
        val layout = findLayout(settings, playlistId) ?: return base
        val copied = layout.copiedChannels.filter { it.categoryId == categoryId }
        if (copied.isEmpty()) return base
        val presentIds = base.mapTo(HashSet()) { it.stream_id }
        // Only streams missing from the base list are fetched, and each only once.
        val missingIds = copied.map { it.streamId }.filter { it !in presentIds }.distinct()
        if (missingIds.isEmpty()) return base
        val copiedStreams = liveRepository.getStreamsByLibrary(missingIds.map { libraryId to it })
        // Copied streams are appended after the base list and re-tagged with this category, so the
        // hidden-channel pairs and channel order for this category apply to them.
        return base + copiedStreams.map { it.copy(category_id = categoryId) }
    }

    private fun applyChannelOrder(
        settings: AppSettings,
        playlistId: String?,
        categoryId: Long,
        streams: List<LiveStreamEntity>,
    ): List<LiveStreamEntity> {
        val layout = findLayout(settings, playlistId) ?: return streams
        val order = layout.channelOrders.firstOrNull { it.categoryId == categoryId }?.streamOrder
        if (order.isNullOrEmpty()) return streams
        val orderIndex = order.withIndex().associate { (i, id) -> id to i }
        // sortedBy is stable: streams not in the saved order go last and keep their current
        // relative order.
        return streams.sortedBy { orderIndex[it.stream_id] ?: Int.MAX_VALUE }
    }

    suspend fun channelsForCategory(categoryId: Long): List<LiveStreamEntity> {
        val settings = settingsRepository.load()
        // With no playlist selected, the last playlist saved in settings is used.
        val selected = _state.value.selectedPlaylistId ?: settings.lastPlaylistId
        return buildCategoryStreams(settings, selected, categoryId)
    }

}
