/*
 * Shared preview keys and limits for the live screen, and the Live TV view model.
 */
package com.ralrelor.tv.ui.live

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.epg.ChannelMapRepository
import com.ralrelor.tv.core.epg.EpgChannelPickerEntry
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.epg.EpgSourceDescriptor
import com.ralrelor.tv.core.epg.RalreLorEpgFallback
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.player.FailoverSource
import com.ralrelor.tv.core.playlist.M3uApi
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ChannelSymbolHide
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.RecentlyPlayed
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.HiddenChannelEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.settings.liveGroupLayoutKey
import com.ralrelor.tv.core.xtream.LiveRepository
import com.ralrelor.tv.core.xtream.XtreamException
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref


internal const val LIVE_GROUP_PREVIEW_LIMIT = 12

/**
 * The group and user prefixes keep the two kinds of key from colliding, as in group:p1:5 and
 * user:p1.
 */
internal fun liveGroupPreviewKey(playlistId: String, categoryId: Long): String =
    "group:$playlistId:$categoryId"

internal fun liveUserPlaylistPreviewKey(playlistId: String): String = "user:$playlistId"

internal const val MAX_CONN_BANNER_MS = 60_000L

private const val MAX_CONN_COOLDOWN_MS = 10 * 60_000L

@HiltViewModel
class LiveViewModel @Inject constructor(
    internal val liveRepository: LiveRepository,
    internal val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository? = null,
    private val epgRepository: EpgRepository? = null,
    private val channelMap: ChannelMapRepository? = null,
    private val omniEpgFallback: RalreLorEpgFallback? = null,
) : ViewModel() {

    companion object {
        const val ALL_CATEGORY_ID = -1_000_000L
        private const val EPG_SUGGEST_TAG = "EpgSuggest"
        const val USER_PLAYLIST_CATEGORY_ID = -1_000_002L
    }

    @Volatile
    private var autoplayAttempted = false
    // Group preview job and a sequence counter; clearing bumps the counter so any
    // in-flight preview is invalidated.
    private var groupPreviewJob: Job? = null
    private var groupPreviewSeq = 0
    private var maxConnBannerJob: Job? = null
    private var maxConnCheckInFlight = false
    private var maxConnCooldownUntilMs = 0L
    private var nowNextRefreshJob: Job? = null
    /** True once the user has explicitly chosen a playlist. */
    internal var playlistChosenByUser = false
    internal var refreshSeq = 0

    internal val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    private val _epgSourceSuggestion = MutableStateFlow<EpgSourceSuggestion?>(null)
    val epgSourceSuggestion: StateFlow<EpgSourceSuggestion?> = _epgSourceSuggestion.asStateFlow()

    /** Tvg ids rejected during this session; kept in memory only. */
    private val sessionRejectedTvgIds = HashSet<String>()

    init {
        PerfLog.event("LiveViewModel.init")
        refreshLists()
        // After that, a change of the saved last playlist made elsewhere refreshes the lists
        // (PlaylistIdCollector decides).
        viewModelScope.launch {
            LastPlaylistIdFlow(settingsRepository.settingsFlow)
                .distinctUntilChanged()
                .collect(PlaylistIdCollector(this@LiveViewModel))
        }
    }

    fun refreshLists(adoptPersistedPlaylist: Boolean = false, replaceStreams: Boolean = true) {
        val sw = PerfLog.start("LiveViewModel.refreshLists")
        // Each call takes a new sequence number, so only the most recent call's coroutine reaches
        // publishGroupIcons.
        val seq = ++refreshSeq
        viewModelScope.launch {
            // A newer refreshLists call supersedes this one.
            if (seq != refreshSeq) {
                sw.stop("superseded")
                return@launch
            }
            refreshListsBody(adoptPersistedPlaylist, replaceStreams, seq, sw)
            publishGroupIcons()
        }
    }

    fun setGroupIcon(categoryId: Long, icon: String) {
        viewModelScope.launch {
            // Resolve the playlist from the persisted lastPlaylistId first, then from the current
            // selection. If neither exists, the icon change is dropped.
            val playlistId = settingsRepository.load().lastPlaylistId
                ?: _state.value.selectedPlaylistId
                ?: return@launch
            setGroupIcon(playlistId, categoryId, icon)
        }
    }

    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val playlistId = settingsRepository.load().lastPlaylistId
                ?: _state.value.selectedPlaylistId
                ?: return@launch
            resetGroupIcon(playlistId, categoryId)
        }
    }

    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            // Patch settings before publishing, so the published icons include this change.
            settingsRepository.patch { settings ->
                SetGroupIconUpdate(playlistId, categoryId, icon)(settings)
            }
            publishGroupIcons()
        }
    }

    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            // The category's EPG channel ids and name are handed to the reset so settings can work
            // out what the icon reverts to.
            val epgChannelIds = liveRepository.listStreams(playlistId, categoryId).map { it.epg_channel_id }
            // Look the name up in the playlist's own categories first, then in the current ones.
            val categoryName = _state.value.categoriesByPlaylist[playlistId].orEmpty()
                .firstOrNull { it.category_id == categoryId }?.category_name
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }
                    .let { fallback -> if (fallback != null) fallback.category_name else "" }
            // Patch settings before publishing, so the published icons reflect the reset.
            settingsRepository.patch { settings ->
                LiveViewModelResetGroupIconUpdate(playlistId, categoryId, epgChannelIds.filterNotNull(), categoryName)(settings)
            }
            publishGroupIcons()
        }
    }

    private suspend fun publishGroupIcons() {
        val settings = settingsRepository.load()
        val providerIds = _state.value.categoriesByPlaylist.keys
            .ifEmpty { listOfNotNull(_state.value.selectedPlaylistId) }
        _state.update { it.copy(groupIconsByPlaylist = GroupIcons.indexFor(settings, providerIds, "live")) }
    }

    /** Inserts a synthetic "Recently Played" group at the top when there's history. */
    internal fun withRecentlyPlayedFirst(
        settings: AppSettings,
        cats: List<LiveCategoryEntity>,
    ): List<LiveCategoryEntity> {
        if (settings.recentChannels.isEmpty()) return cats
        val synthetic = LiveCategoryEntity(
            library_id = "",
            category_id = RecentlyPlayed.LIVE_CATEGORY_ID,
            category_name = "Recently Played",
            sort_order = Int.MIN_VALUE,
        )
        return listOf(synthetic) + cats
    }

    /**
     * Loads the streams the recently-played group represents, looked up by
     * `(libraryId, streamId)`.
     */
    internal suspend fun resolveRecentlyPlayedLiveStreams(settings: AppSettings): List<LiveStreamEntity> {
        if (settings.recentChannels.isEmpty()) return emptyList()
        return liveRepository.getStreamsByLibrary(settings.recentChannels.map { it.libraryId to it.streamId })
    }

    internal fun applyLayout(
        settings: AppSettings,
        playlistId: String?,
        cats: List<LiveCategoryEntity>,
    ): List<LiveCategoryEntity> {
        val layout = findLayout(settings, playlistId) ?: return cats
        val hidden = layout.hiddenCategories.mapTo(HashSet()) { it.categoryId }
        val filtered = cats.filter { it.category_id !in hidden }
        if (layout.categoryOrder.isEmpty()) return filtered
        val orderIndex = layout.categoryOrder.withIndex().associate { (i, id) -> id to i }
        // Categories missing from the saved order go last, then sort by sort_order and finally by
        // name.
        return filtered.sortedWith(
            compareBy(
                CategoryOrderSelector(orderIndex),
                CategorySortOrderSelector,
                CategoryNameSelector,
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

    internal fun applyChannelFilter(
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
        return streams.sortedWith(ChannelOrderComparator(orderIndex))
    }

    suspend fun channelsForCategory(categoryId: Long): List<LiveStreamEntity> {
        val settings = settingsRepository.load()
        // With no playlist selected, the last playlist saved in settings is used.
        val selected = _state.value.selectedPlaylistId ?: settings.lastPlaylistId
        return buildCategoryStreams(settings, selected, categoryId)
    }

    fun selectPlaylist(playlistId: String) {
        playlistChosenByUser = true
        _state.update {
            it.copy(
                selectedPlaylistId = playlistId,
                selectedCategoryId = null,
            )
        }
        viewModelScope.launch {
            settingsRepository.patch(SelectPlaylistUpdate(playlistId))
            refreshLists()
        }
    }

    fun selectPlaylistCategory(playlistId: String, categoryId: Long) {
        playlistChosenByUser = true
        _state.update {
            // Clearing streams and raising loadingStreams keeps the previous category's channels
            // off screen while this one loads.
            it.copy(
                selectedPlaylistId = playlistId,
                selectedCategoryId = categoryId,
                streams = emptyList(),
                loadingStreams = true,
            )
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Compared against the persisted playlist before loading, so the save and list refresh
            // below run only when this pick switches playlist.
            val playlistChanged = settings.lastPlaylistId != playlistId
            runCatching { buildCategoryStreams(settings, playlistId, categoryId) }
                .onSuccess { sorted ->
                    // Only apply the result if the user has not moved to another playlist or category meanwhile
                    _state.update { state ->
                        if (state.selectedPlaylistId == playlistId && state.selectedCategoryId == categoryId) {
                            state.copy(streams = sorted, loadingStreams = false)
                        } else {
                            state
                        }
                    }
                    // The selection is rechecked after the load because the user may have picked
                    // another playlist meanwhile, and an outdated pick must not overwrite
                    // lastPlaylistId.
                    if (playlistChanged && _state.value.selectedPlaylistId == playlistId) {
                        settingsRepository.patch(SelectPlaylistCategoryUpdate(this@LiveViewModel))
                        // patch suspends, so the selection is checked again before refreshing
                        // lists.
                        if (_state.value.selectedPlaylistId == playlistId) {
                            refreshLists(replaceStreams = false)
                        }
                    }
                    // The guide fill runs only for a non-empty result that still matches the
                    // current playlist and category.
                    if (sorted.isNotEmpty()) {
                        if (_state.value.selectedPlaylistId == playlistId &&
                            _state.value.selectedCategoryId == categoryId
                        ) {
                            requestOmniGuideFill(categoryId, sorted, playlistId)
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loadingStreams = false, error = e.message) }
                }
        }
    }

    fun snapshotStreamsForCategory(categoryId: Long, onReady: (List<LiveStreamEntity>) -> Unit) {
        viewModelScope.launch {
            val playlistId = _state.value.selectedPlaylistId
            val streams = liveRepository.listStreams(playlistId, categoryId)
            val settings = settingsRepository.load()
            onReady(applyChannelFilter(settings, playlistId, streams))
        }
    }

    fun searchStreams(query: String, onReady: (List<LiveStreamEntity>) -> Unit) {
        val trimmed = query.trim()
        // A blank or whitespace-only query answers at once with an empty list and never reaches
        // the repository.
        if (trimmed.isEmpty()) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            val playlistId = _state.value.selectedPlaylistId
            val settings = settingsRepository.load()
            val streams = liveRepository.listStreams(playlistId, null)
            val filtered = applyChannelFilter(settings, playlistId, streams)
            // Matching is a case-insensitive substring test, so "news" matches "World News HD".
            val matches = filtered.filter { stream ->
                stream.name.contains(trimmed, ignoreCase = true)
            }.sortedWith(SearchStreamsNameComparator<LiveStreamEntity>())
            onReady(matches)
        }
    }

    fun streamById(streamId: Long, onReady: (LiveStreamEntity?) -> Unit) {
        viewModelScope.launch {
            val stream = liveRepository.getStream(_state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId.orEmpty(), streamId)
            onReady(stream)
        }
    }

    fun streamByLibrary(
        libraryId: String,
        streamId: Long,
        onReady: (LiveStreamEntity?) -> Unit,
    ) {
        // Runs on viewModelScope, so onReady is never called once the view model is cleared before
        // the lookup finishes.
        viewModelScope.launch {
            val stream = liveRepository.getStreamByLibrary(libraryId, streamId)
            onReady(stream)
        }
    }

    /**
     * An empty key list is still passed to the repository.
     */
    fun streamsByLibrary(keys: List<Pair<String, Long>>, onReady: (List<LiveStreamEntity>) -> Unit) {
        viewModelScope.launch {
            loadStreamsByLibrary(this@LiveViewModel, onReady, keys)
        }
    }

    /**
     * Select a user playlist as the list source.
     * Playlist items are kept in the settings (library id + stream id), so load streams by key.
     */
    fun selectUserPlaylist(playlistId: String) {
        // The list is emptied and flagged loading before the coroutine starts, so the previous
        // category's streams are never shown under the playlist; the same category id is passed to
        // the OmniGuide fill.
        _state.update {
            it.copy(
                selectedCategoryId = USER_PLAYLIST_CATEGORY_ID,
                loadingStreams = true,
                streams = emptyList(),
            )
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val playlist = settings.userPlaylists.firstOrNull { it.id == playlistId }
            // An unknown playlist id or one with no live items gives no pairs; the next line then
            // skips the repository call and still clears both loading flags.
            val pairs = playlist?.items.orEmpty()
                .filter { it.kind == "live" }
                .map { it.libraryId to it.itemId }
            val streams = if (pairs.isEmpty()) emptyList() else liveRepository.getStreamsByLibrary(pairs)
            // Merges into the current state, so fields changed while the load ran are kept.
            _state.update { current ->
                current.copy(loading = false, loadingStreams = false, streams = streams)
            }

            // Fill OmniGuide for the playlist's streams under a per-playlist cache key.
            requestOmniGuideFill(USER_PLAYLIST_CATEGORY_ID, streams, groupKey = "u:$playlistId")
        }
    }

    // ---- Group preview resolvers ------------------------------------------------------
    // Each loads a group's streams and keeps only the first 12 for the preview.

    /** Resolve the first few streams of a category for its preview. */
    fun previewGroup(playlistId: String, categoryId: Long, title: String) {
        startGroupPreview(liveGroupPreviewKey(playlistId, categoryId), title) {
            val settings = settingsRepository.load()
            buildCategoryStreams(settings, playlistId, categoryId).take(LIVE_GROUP_PREVIEW_LIMIT)
        }
    }

    /** Resolve the first few streams of a user-playlist preview row. */
    fun previewUserPlaylist(playlistId: String, title: String) {
        startGroupPreview(liveUserPlaylistPreviewKey(playlistId), title) {
            val settings = settingsRepository.load()
            val playlist = settings.userPlaylists.firstOrNull { it.id == playlistId }
            val pairs = playlist?.items.orEmpty()
                .filter { it.kind == "live" }
                .map { it.libraryId to it.itemId }
            // As above, an unknown playlist or one without live items yields an empty preview with
            // no repository call.
            if (pairs.isEmpty()) emptyList() else liveRepository.getStreamsByLibrary(pairs).take(LIVE_GROUP_PREVIEW_LIMIT)
        }
    }

    /** Clear any shown group preview list. */
    fun clearGroupPreview() {
        groupPreviewSeq++                 // invalidate any in-flight preview
        groupPreviewJob?.cancel()
        groupPreviewJob = null
        _state.update { it.copy(groupPreview = null) }
    }

    private fun startGroupPreview(
        key: String,
        title: String,
        loadStreams: suspend () -> List<LiveStreamEntity>
    ) {
        // The counter is bumped before cancelling because cancel is cooperative. A job that is
        // already finishing is then rejected by the sequence checks below.
        val seq = ++groupPreviewSeq
        groupPreviewJob?.cancel()
        _state.update {
            it.copy(groupPreview = LiveGroupPreview(key = key, title = title, loading = true, channels = emptyList()))
        }
        groupPreviewJob = viewModelScope.launch {
            val channels = try {
                previewChannels(loadStreams())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            // A newer preview has replaced this one; drop the result.
            if (seq != groupPreviewSeq) return@launch
            _state.update { current ->
                if (seq != groupPreviewSeq) return@update current
                val preview = current.groupPreview ?: return@update current
                if (preview.key != key) return@update current
                current.copy(
                    groupPreview = preview.copy(loading = false, channels = channels)
                )
            }
        }
    }

    private suspend fun previewChannels(streams: List<LiveStreamEntity>): List<LiveGroupPreviewChannel> {
        if (streams.isEmpty()) return emptyList()
        val currentEpg = currentProgrammesForPreview(streams)
        return streams.map { stream ->
            val p = currentEpg[stream.stream_id]
            LiveGroupPreviewChannel(
                streamId = stream.stream_id,
                name = stream.name,
                programmeTitle = p?.title?.takeIf { it.isNotBlank() },
                startUtc = p?.start_utc,
                endUtc = p?.end_utc
            )
        }
    }

    private suspend fun currentProgrammesForPreview(
        streams: List<LiveStreamEntity>
    ): Map<Long, EpgProgramEntity> {
        // Without a repository, channels still show, just without programmes.
        val epg = epgRepository ?: return emptyMap()
        val settings = settingsRepository.load()
        // Stream ids grouped by timezone offset, then by EPG channel key.
        val grouped = HashMap<Long, HashMap<String, ArrayList<Long>>>()
        for (stream in streams) {
            val epgKey = EpgChannelOverrides
                .resolveChannelEpgKey(stream, settings.epgChannelIdOverrides)
            // Streams without a key get no programme.
            if (epgKey.isBlank()) continue
            val offset = EpgTimezoneOffsets.resolveOffsetMs(
                stream,
                settings.epgChannelTimezoneOffsets,
                settings.epgCategoryTimezoneOffsets
            )
            // Streams are grouped so each offset needs one query, and streams sharing a key share
            // one programme.
            grouped.getOrPut(offset) { HashMap() }
                .getOrPut(epgKey) { ArrayList() }
                .add(stream.stream_id)
        }
        if (grouped.isEmpty()) return emptyMap()
        val nowUtc = System.currentTimeMillis()
        val byStream = HashMap<Long, EpgProgramEntity>()
        for ((offset, channels) in grouped) {
            val keys = channels.keys.toList()
            val byKey = try {
                // The lookup time is moved back by the offset, and each result goes through shift
                // with that same offset. For example, an offset of 3_600_000 at 10:00 UTC looks up
                // 09:00.
                epg.currentForChannels(keys, nowUtc - offset)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyMap()
            }
            for ((epgKey, raw) in byKey) {
                val shifted = EpgTimezoneOffsets.shift(raw, offset)
                for (streamId in channels[epgKey] ?: continue) {
                    byStream[streamId] = shifted
                }
            }
        }
        return byStream
    }

    fun selectCategory(categoryId: Long?) {
        val perf = PerfLog.start("LiveViewModel.selectCategory cat=$categoryId")
        // The list is cleared and marked loading before the coroutine starts, so the previous
        // category's channels never show under the new selection. A null id leaves the list empty.
        _state.update {
            it.copy(
                selectedCategoryId = categoryId,
                loadingStreams = true,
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
                if (categoryId == RecentlyPlayed.LIVE_CATEGORY_ID) {
                    resolveRecentlyPlayedLiveStreams(settings)
                } else {
                    buildCategoryStreams(settings, playlistId, categoryId)
                }
            }
            if (PerfLog.enabled) {
                Log.d("OMPerf", "$loadLabel took ${SystemClock.uptimeMillis() - loadStart}ms")
            }
            _state.update {
                it.copy(loadingStreams = false, streams = streams)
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
        // The recently played category is skipped.
        if (streams.isEmpty() || categoryId == RecentlyPlayed.LIVE_CATEGORY_ID) return
        viewModelScope.launch {
            requestOmniGuideFill(fallback, playlistId, categoryId, streams, groupKey, this@LiveViewModel)
        }
    }

    fun hideCategory(category: LiveCategoryEntity) {

        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return


        mutateLayout(CategoryHideUpdate(category))
    }

    /**
     * Unlike hiding, unhiding has no license check.
     */
    fun unhideCategory(categoryId: Long) {

        mutateLayout(UnhideCategoryTransform(categoryId))
    }

    fun hideChannel(stream: LiveStreamEntity, categoryName: String) {

        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return


        mutateLayout(ChannelHideUpdate(stream, categoryName))
    }

    fun hideChannelsWithSymbols(
        stream: LiveStreamEntity,
        onApplied: (Int) -> Unit = IgnoredIntCallback,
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
                    channelName = s.name,
                )
            }
            mutateLayout(SymbolChannelsHideUpdate(entries))
            // The count is the number of matching streams across the whole playlist, not just the
            // current category.
            onApplied(toHide.size)
        }
    }

    fun unhideChannel(categoryId: Long, streamId: Long) =
        mutateLayout(UnhideChannelTransform(categoryId, streamId))

    /** Sets the category order by [LiveCategoryEntity.category_id]. */
    fun setCategoryOrder(orderedIds: List<Long>) {

        if (!LicensePermissions.requireOrEmit("GROUP_SORTING")) return


        mutateLayout(SetCategoryOrderUpdate(orderedIds))
    }

    /** Sets the channel order for a category by [LiveStreamEntity.stream_id]. */
    fun setChannelOrder(categoryId: Long, orderedStreamIds: List<Long>) {

        if (!LicensePermissions.requireOrEmit("GROUP_SORTING")) return


        mutateLayout(SetChannelOrderUpdate(orderedStreamIds, categoryId))
    }

    fun copyChannelToGroup(stream: LiveStreamEntity, target: LiveCategoryEntity) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutateLayout(ChannelCopyUpdate(stream, target))
    }

    fun removeCopiedChannel(categoryId: Long, streamId: Long) {
        mutateLayout(RemoveCopiedChannelTransform(categoryId, streamId))
    }

    /**
     * Apply [transform] to the [LiveGroupLayoutSnapshot] of the selected
     * playlist (falling back to the last used one) and re-run [refreshLists]
     * so the UI reflects the new ordering / visibility / pinning immediately.
     */
    private fun mutateLayout(transform: (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot) {
        viewModelScope.launch {
            // With no selected or last-used playlist, the layout change is dropped without saving
            // anything.
            val id = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
                ?: return@launch
            settingsRepository.patch { settings ->
                MutateLayoutTransform(id, transform)(settings)
            }
            // This runs only after the patch has finished, so the refreshed lists read the new
            // layout.
            refreshLists()
        }
    }

    /**
     * Syncs the live catalog of the currently-selected playlist (or the last
     * used one). Surfaces a syncing flag, then either "Synced N channel(s)."
     * or an error string prefixed with "Sync failed — " so the user can tell
     * it apart from playback errors.
     */
    fun sync() {
        viewModelScope.launch {
            // A previous message is cleared up front. The success text reuses error as
            // well.
            _state.update { it.copy(syncing = true, error = null) }
            val playlistId = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
            liveRepository.syncLive(playlistId.orEmpty())
                .onSuccess { count ->
                    refreshLists()
                    _state.update { it.copy(syncing = false, error = "Synced $count channel(s).") }
                }
                .onFailure { e ->
                    _state.update { it.copy(syncing = false, error = formatSyncError(e)) }
                }
        }
    }

    /** Prefix sync errors so the user can tell them apart from playback errors. */
    private fun formatSyncError(e: Throwable): String = when (e) {
        is XtreamException -> "Sync failed — ${e.message}"
        else -> "Sync failed — ${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Auto-plays the last watched live channel, IF nothing else is currently
     * playing. Reads the top entry of the recent channels in the settings and
     * resolves it against the [LiveStreamEntity] cache via
     * [LiveRepository.getStreamByLibrary]. If the lookup hits, hands off to
     * the standard [play] flow.
     *
     * Runs at most once per ViewModel, guarded by `autoplayAttempted`.
     */
    fun playLastWatchedLiveIfNeeded() {
        // The flag is set before any check or lookup, so a call that skips because something is
        // already playing, or finds nothing, still uses up the one autoplay attempt.
        if (autoplayAttempted) return
        autoplayAttempted = true
        // This is only a quick pre-check on the caller's thread. The authoritative re-check
        // happens after the suspending lookup below.
        if (_state.value.playUrl != null) return
        val totalSpan = PerfLog.start("LiveViewModel.playLastWatchedLiveIfNeeded")
        viewModelScope.launch {
            val recents = settingsRepository.load().recentChannels
            val top = recents.firstOrNull()
            if (top == null) {
                totalSpan.stop(extra = "skipped reason=no-recent")
                return@launch
            }
            // Any exception from the lookup is treated like a cache miss, so autoplay is skipped
            // silently instead of showing an error.
            val stream = runCatching { liveRepository.getStreamByLibrary(top.libraryId, top.streamId) }.getOrNull()
            if (stream == null) {
                totalSpan.stop(extra = "skipped reason=cache-miss")
                return@launch
            }
            // Re-check after the lookup — the user may have tapped a
            // channel while it ran, in which case we should
            // leave their selection alone.
            if (_state.value.playUrl != null) {
                totalSpan.stop(extra = "skipped reason=already-playing")
                return@launch
            }
            // The span is stopped before calling play(), so it measures only the recent-channel
            // lookup and not play()'s own span.
            totalSpan.stop(extra = "resolved=${stream.name}")
            play(stream)
        }
    }

    private fun headersFor(stream: LiveStreamEntity): Map<String, String> =
        M3uApi.streamHeadersFromRaw(stream.raw_json)

    /**
     * Resolves the play URL of [stream] for the selected playlist (or the
     * last used one) and puts it into the state together with the
     * now-playing details; on failure shows the error message.
     */
    fun play(stream: LiveStreamEntity) {
        val totalSpan = PerfLog.start("LiveViewModel.play stream=${stream.name}")
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // This can be null when no playlist was ever selected or used. It is then passed on to
            // resolvePlayUrl unchanged.
            val playlistId = _state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId
            runCatching {
                liveRepository.resolvePlayUrl(playlistId.orEmpty(), stream.stream_id)
            }.onSuccess { url ->
                _state.update {
                    it.copy(
                        loading = false,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        catchupTitle = null,
                        catchupDescription = null,
                        catchupStartUtc = null,
                        catchupEndUtc = null,
                        nowPlayingNowTitle = null,
                        nowPlayingNowDescription = null,
                        nowPlayingNowStartUtc = null,
                        nowPlayingNowEndUtc = null,
                        nowPlayingNextTitle = null,
                        nowPlayingNextStartUtc = null,
                        nowPlayingNextEndUtc = null,
                        nowPlayingName = stream.name,
                        nowPlayingIconUrl = stream.stream_icon,
                        nowPlayingStreamId = stream.stream_id,
                        nowPlayingCategoryId = it.selectedCategoryId ?: stream.category_id,
                        playEpoch = it.playEpoch + 1,
                        tunedPlaylistId = playlistId,
                        // Clear the previous channel's failover pool.
                        failoverSources = emptyList(),
                    )
                }
                resolveNowNextFor(stream)
                maybeAutoSuggestEpgSource(stream)
                resolveFailoverSourcesFor(stream)
                totalSpan.stop(extra = "resolved")
                // MRU bookkeeping runs after the state is rendered.
                recordRecentlyPlayed(stream)
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = e.message) }
                // The span is stopped on failure too, so every started span is ended.
                totalSpan.stop(extra = "failed=${e.message}")
            }
        }
    }

    /** Jump straight to a "recently watched" stream, landing on the matching playlist. */
    fun playRecent(stream: LiveStreamEntity, playlistId: String?) {
        // This is set right away, before the coroutine starts, so it already holds while settings
        // are loading.
        playlistChosenByUser = true
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Prefer the given playlist id; fall back to the playlist whose library matches the stream.
            val targetPlaylist: XtreamPlaylistEntry? = playlistId?.let { id ->
                settings.endpoints.asSequence().flatMap(PlayRecentPlaylists).firstOrNull { it.id == id }
            } ?: settings.endpoints.asSequence().flatMap(PlayRecentOwners)
                .firstOrNull { (_, playlist) ->
                    SettingsNormalizer.resolveLibraryId(settings, playlist.id) == stream.library_id
                }?.second
            // The settings patch is skipped when no playlist matches or the match is already
            // selected. The stream still plays under the current selection.
            if (targetPlaylist != null && targetPlaylist.id != _state.value.selectedPlaylistId) {
                // The selection is saved to settings before the UI state changes to match it.
                settingsRepository.patch(PlayRecentCopy(targetPlaylist))
                _state.update {
                    it.copy(selectedPlaylistId = targetPlaylist.id)
                }
            }
            play(stream)
        }
    }

    /** Resolves failover sources for the stream currently being played. */
    private fun resolveFailoverSourcesFor(stream: LiveStreamEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Any failure in finding sources ends up as an empty list, so the stream plays with no
            // failover sources instead of failing.
            val sources = runCatching {
                liveRepository.findFailoverSources(stream, settings)
            }.getOrDefault(emptyList())
            // Only apply if still relevant to the same channel the user is watching.
            if (_state.value.nowPlayingStreamId == stream.stream_id) {
                _state.update {
                    it.copy(
                        failoverSources = sources,
                        failoverEnabled = settings.streamFailoverEnabled,
                        failoverBufferThreshold = settings.streamFailoverBufferThreshold,
                        failoverBufferWindowSeconds = settings.streamFailoverBufferWindowSeconds,
                        failoverLoadTimeoutSeconds = settings.streamFailoverLoadTimeoutSeconds,
                    )
                }
            }
        }
    }

    /** Resolves a failover source's stream URL; null if resolving fails. */
    suspend fun resolveFailoverUrl(source: FailoverSource): String? = runCatching {
        // Any error while resolving gives null rather than being thrown to the caller.
        liveRepository.resolvePlayUrl(source.playlistId, source.streamId)
    }.getOrNull()

    fun onFailoverSwitched(source: FailoverSource) {
        _state.update { it.copy(nowPlayingSourceLabel = source.label) }
    }

    fun onFailoverReturnedToOrigin() {
        // A null label means playback is back on the original source.
        _state.update { it.copy(nowPlayingSourceLabel = null) }
    }

    /** Called on live playback trouble. Checks how many connections are in use
     * against the account's cap and, if the cap is reached, shows the warning banner.
     * Throttled by a cooldown and an in-flight flag; skipped during timeshift. */
    fun onLivePlaybackTrouble() {
        val now = System.currentTimeMillis()
        // In-flight and cooldown are checked before timeshift, so a skipped timeshift call leaves
        // both untouched.
        if (maxConnCheckInFlight || now < maxConnCooldownUntilMs) return
        if (_state.value.timeshift) return
        // Set before launching so calls arriving before the coroutine runs are dropped; the
        // finally block clears it on every exit, including the early return and cancellation.
        maxConnCheckInFlight = true
        viewModelScope.launch {
            try {
                val settings = settingsRepository.load()
                if (!settings.maxConnectionsWarningEnabled) {
                    // Warning is switched off — skip the check but still apply the cooldown.
                    maxConnCooldownUntilMs = System.currentTimeMillis() + MAX_CONN_COOLDOWN_MS
                    return@launch
                }
                val activeId = _state.value.selectedPlaylistId ?: settings.lastPlaylistId
                // A failed check counts as no over-limit report and gets the normal cooldown.
                val status = runCatching { liveRepository.checkAccountConnections(activeId.orEmpty()) }.getOrNull()
                // Taken after the network call, so the cooldown counts from when the check
                // finished.
                val checkedAt = System.currentTimeMillis()
                if (status != null && status.exceeded) {
                    val who = status.accountLabel
                    val active = status.activeConnections
                    val max = status.maxConnections
                    val text = "\u201c$who\u201d has reached its maximum number of active connections " +
                        "($active/$max). Live streams may keep dropping until a connection is freed."
                    _state.update { it.copy(maxConnectionsWarning = text) }
                    // Longer cooldown after a warning so the check doesn't loop.
                    maxConnCooldownUntilMs = checkedAt + MAX_CONN_COOLDOWN_MS + MAX_CONN_BANNER_MS
                    // Cancel the previous timer so an older one can't clear this new banner early.
                    maxConnBannerJob?.cancel()
                    maxConnBannerJob = viewModelScope.launch {
                        resetAfterLivePlaybackTrouble(this@LiveViewModel)
                    }
                } else {
                    // No over-limit report — still apply the cooldown.
                    maxConnCooldownUntilMs = checkedAt + MAX_CONN_COOLDOWN_MS
                }
            } finally {
                maxConnCheckInFlight = false
            }
        }
    }

    /**
     * Record [stream] as recently played in settings, then refresh the lists.
     */
    private fun recordRecentlyPlayed(stream: LiveStreamEntity) {
        viewModelScope.launch {
            settingsRepository.patch { settings ->
                RecordRecentlyPlayedTransform(this@LiveViewModel, stream)(settings)
            }
            // Runs only after the settings patch has completed.
            refreshLists()
        }
    }

    /** Resolve the catch-up URL for [stream] between [startUtc] and [endUtc] (seconds) and set it on
     *  [LiveUiState.playUrl] so the player can open it. */
    fun playCatchup(
        stream: LiveStreamEntity,
        startUtc: Long,
        endUtc: Long,
        programmeTitle: String? = null,
        programmeDescription: String? = null,
    ) {
        // Catch-up needs the CATCHUP license permission.
        if (!com.ralrelor.tv.core.license.LicensePermissions.requireOrEmit("CATCHUP")) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            val result = runCatching {
                // The selected playlist wins over the last saved one.
                val activeId = _state.value.selectedPlaylistId
                    ?: settingsRepository.load().lastPlaylistId
                liveRepository.resolveCatchupUrl(activeId.orEmpty(), stream.stream_id, startUtc, endUtc)
            }
            result.onSuccess { url ->
                _state.update { curr ->
                    curr.copy(
                        loading = false,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        catchupTitle = programmeTitle,
                        catchupDescription = programmeDescription,
                        catchupStartUtc = startUtc * 1000L,
                        catchupEndUtc = endUtc * 1000L,
                        nowPlayingName = "${stream.name} (catch-up)",
                        nowPlayingIconUrl = stream.stream_icon,
                        nowPlayingStreamId = stream.stream_id,
                        nowPlayingCategoryId = curr.selectedCategoryId ?: stream.category_id,
                        playEpoch = curr.playEpoch + 1,
                        nowPlayingNowTitle = null,
                        nowPlayingNowStartUtc = null,
                        nowPlayingNowEndUtc = null,
                        nowPlayingNextTitle = null,
                        nowPlayingNextStartUtc = null,
                        nowPlayingNextEndUtc = null,
                    )
                }
            }
            // Always clears loading; falls back to a fixed message when the exception has none.
            result.onFailure { e ->
                _state.update { curr -> curr.copy(loading = false, error = e.message ?: "Catch-up failed") }
            }
        }
    }

    /** Stops the now/next refresh and clears the current playback state. */
    fun clearPlayUrl() {
        nowNextRefreshJob?.cancel()
        nowNextRefreshJob = null
        _state.update {
            it.copy(
                playUrl = null,
                catchupTitle = null,
                catchupDescription = null,
                catchupStartUtc = null,
                catchupEndUtc = null,
                nowPlayingName = null,
                nowPlayingIconUrl = null,
                nowPlayingStreamId = null,
                nowPlayingCategoryId = null,
                nowPlayingNowTitle = null,
                nowPlayingNowStartUtc = null,
                nowPlayingNowEndUtc = null,
                nowPlayingNextTitle = null,
                nowPlayingNextStartUtc = null,
                nowPlayingNextEndUtc = null,
                playHeaders = emptyMap(),
            )
        }
    }

    /**
     * Cycle to the adjacent channel in the current stream list, wrapping
     * at the ends. A negative [direction] moves back, a positive one forward.
     * Starts the chosen channel through [play].
     */
    fun zap(direction: Int) {
        val s = _state.value
        val list = s.streams
        if (list.isEmpty()) return
        // Gives -1 when nowPlayingStreamId is null or not in the current list.
        val idx = list.indexOfFirst { it.stream_id == s.nowPlayingStreamId }
        val n = list.size
        // When nothing in the list is playing, backward starts at the last channel and forward (or
        // zero) at the first.
        val target = if (idx < 0) (if (direction < 0) n - 1 else 0)
        else ((idx + direction) % n + n) % n
        play(list[target])
    }

    // Loads recently played live channels and attaches their current and upcoming EPG programmes.
    fun loadRecentStreamInfos(
        limit: Int = 10,
        onReady: (List<RecentStreamInfo>) -> Unit,
        excludeCurrent: Boolean = true
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val nowPlaying = _state.value.nowPlayingStreamId
            val streams = resolveRecentlyPlayedLiveStreams(settings)
                .filter { !excludeCurrent || nowPlaying == null || it.stream_id != nowPlaying }
                .take(limit)
            val sourceByChannel = settings.recentChannels
                .associate { (it.libraryId to it.streamId) to it.playlistId }
            val epg = epgRepository
            // With nothing to show or no EPG source, channels are still returned with their source
            // playlist only.
            if (streams.isEmpty() || epg == null) {
                onReady(streams.map { s ->
                    val sid = s.stream_id
                    RecentStreamInfo(
                        stream = s,
                        playlistId = sourceByChannel[s.library_id to sid]
                    )
                })
                return@launch
            }
            val overrides = settings.epgChannelIdOverrides
            val mapped = streams.associate { s ->
                val sid = s.stream_id
                sid to EpgChannelOverrides.resolveChannelEpgKey(
                    stream = s,
                    overrides = overrides
                )
            }
            val offsets = streams.associate { s ->
                val sid = s.stream_id
                val offsetMs = EpgTimezoneOffsets.resolveOffsetMs(
                    stream = s,
                    channelOffsets = settings.epgChannelTimezoneOffsets,
                    categoryOffsets = settings.epgCategoryTimezoneOffsets
                )
                (sid) to offsetMs
            }
            // One instant is used for every channel so they all line up.
            val now = System.currentTimeMillis()
            val results = ArrayList<RecentStreamInfo>(streams.size)
            for (s in streams) {
                val sid = s.stream_id
                // A missing or blank key skips the EPG lookup, so the programme fields stay null.
                val epgKey = mapped[sid].orEmpty()
                val offsetMs = offsets[sid] ?: 0L
                var current: EpgProgramEntity? = null
                var upcoming: EpgProgramEntity? = null
                if (epgKey.isNotBlank()) {
                    // A failed lookup leaves this channel without a programme instead of failing
                    // the whole list.
                    val currentMap = runCatching {
                        // EPG times are kept in the source's clock, so the local instant is moved
                        // back by the offset before the lookup and the result is moved forward
                        // after it. For example, an offset of 3_600_000 turns a local 12:00 into
                        // an 11:00 query.
                        epg.currentForChannels(listOf(epgKey), now - offsetMs)
                    }.getOrDefault(emptyMap())
                    current = currentMap[epgKey]?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                    val upcomingRaw = runCatching {
                        // current was already shifted forward, so its end is moved back into the
                        // source clock. With no current programme, the search starts from the
                        // shifted now.
                        val from = current?.let { it.end_utc - offsetMs } ?: (now - offsetMs)
                        epg.upcomingFor(epgKey, sinceUtc = from, limit = 1)
                    }.getOrDefault(emptyList())
                    upcoming = upcomingRaw.firstOrNull()?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                }
                results += RecentStreamInfo(
                    stream = s,
                    playlistId = sourceByChannel[s.library_id to s.stream_id],
                    nowTitle = current?.title,
                    nowStartUtc = current?.start_utc,
                    nowEndUtc = current?.end_utc,
                    nextTitle = upcoming?.title,
                    nextStartUtc = upcoming?.start_utc,
                    nextEndUtc = upcoming?.end_utc
                )
            }
            onReady(results)
        }
    }

    fun playByStreamId(streamId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Uses the currently selected playlist, else the last one saved.
            val preferred = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
            runCatching {
                val stream = liveRepository.getStream(preferred.orEmpty(), streamId)
                    ?: throw IllegalStateException("Channel not in cache — sync channels first")
                val url = liveRepository.resolvePlayUrl(preferred.orEmpty(), stream.stream_id)
                stream to url
            }.onSuccess { (stream, url) ->
                _state.update {
                    it.copy(
                        loading = false,
                        nowPlayingName = stream.name,
                        nowPlayingCategoryId = stream.category_id,
                        nowPlayingIconUrl = stream.stream_icon,
                        nowPlayingStreamId = stream.stream_id,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        tunedPlaylistId = preferred,
                        playEpoch = it.playEpoch + 1,
                        catchupTitle = null,
                        catchupStartUtc = null,
                        catchupEndUtc = null,
                        // Stale now/next info is cleared until resolveNowNextFor fills it in.
                        nowPlayingNowTitle = null,
                        nowPlayingNowDescription = null,
                        nowPlayingNowStartUtc = null,
                        nowPlayingNowEndUtc = null,
                        nowPlayingNextTitle = null,
                        nowPlayingNextStartUtc = null,
                        nowPlayingNextEndUtc = null,
                    )
                }
                // This runs after the state holds this stream's id, so the loop's tuned-elsewhere
                // check passes.
                resolveNowNextFor(stream)
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = e.message ?: "Could not switch source") }
            }
        }
    }

    private fun resolveNowNextFor(stream: LiveStreamEntity) {
        val repo = epgRepository ?: return
        // Only one refresh loop may run. The loop never exits on its own, so the previous
        // channel's loop is cancelled here.
        nowNextRefreshJob?.cancel()
        nowNextRefreshJob = viewModelScope.launch {
            val settings = settingsRepository.load()
            val epgKey = EpgChannelOverrides.resolveChannelEpgKey(stream, settings.epgChannelIdOverrides)
            // With no guide key there is nothing to look up, and now/next stays cleared.
            if (epgKey.isBlank()) return@launch
            val offsetMs = EpgTimezoneOffsets.resolveOffsetMs(
                stream,
                settings.epgChannelTimezoneOffsets,
                settings.epgCategoryTimezoneOffsets,
            )
            while (true) {
                val now = System.currentTimeMillis()
                // A failed lookup counts as no programme, so the loop keeps running.
                val current: EpgProgramEntity? = runCatching {
                    // Stored guide times are looked up on a clock moved back by offsetMs, and
                    // results go through shift with the same offset before display. With a
                    // one-hour offset (3600000), a lookup at 12:00 queries 11:00.
                    repo.currentForChannels(listOf(epgKey), now - offsetMs)
                }.getOrDefault(emptyMap())[epgKey]
                    ?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                val next: EpgProgramEntity? = runCatching {
                    // Searches for the next programme from the current one's end, or from now when
                    // nothing is airing, moved by the same offset.
                    repo.upcomingFor(epgKey, (current?.end_utc ?: now) - offsetMs, 1)
                }.getOrDefault(emptyList()).firstOrNull()
                    ?.let { EpgTimezoneOffsets.shift(it, offsetMs) }

                // The user may have tuned elsewhere meanwhile.
                if (_state.value.nowPlayingStreamId != stream.stream_id) return@launch

                _state.update {
                    it.copy(
                        nowPlayingNowTitle = current?.title,
                        nowPlayingNowDescription = current?.description,
                        nowPlayingNowStartUtc = current?.start_utc,
                        nowPlayingNowEndUtc = current?.end_utc,
                        nowPlayingNextTitle = next?.title,
                        nowPlayingNextStartUtc = next?.start_utc,
                        nowPlayingNextEndUtc = next?.end_utc,
                    )
                }

                // Refresh just after the current programme ends (at most 6 h away), else every 5 min.
                val endUtc = current?.end_utc
                // The extra second lands the refresh after the programme has ended. Ending in 10
                // min gives 601000 ms; ending 8 h away is capped at 21600000 (6 h).
                val waitMs = if (endUtc != null && endUtc > now) {
                    (endUtc - now + 1000L).coerceAtMost(21600000L)
                } else {
                    300000L
                }
                delay(waitMs)
            }
        }
    }

    /**
     * Resolves whether [stream] should be offered an EPG-source suggestion:
     * its tvg-id must map to a source in the channel map, that source must not
     * already be an enabled custom source, and the EPG must have neither a
     * current nor an upcoming programme for the channel. Returns null when
     * there is nothing to suggest.
     */
    private suspend fun resolveEpgSuggestion(
        stream: LiveStreamEntity,
    ): EpgSourceSuggestion? {
        val map = channelMap ?: run {
            Log.d("EpgSuggest", "resolve: no channelMap repo for '${stream.name}'")
            return null
        }
        val repo = epgRepository ?: run {
            Log.d("EpgSuggest", "resolve: no epgRepository for '${stream.name}'")
            return null
        }
        val settings = settingsRepository.load()
        // An override from settings may replace the stream's own EPG key.
        val tvgId = EpgChannelOverrides.resolveChannelEpgKey(
            stream,
            settings.epgChannelIdOverrides,
        )
        if (tvgId.isBlank()) {
            Log.d("EpgSuggest", "resolve: blank tvg-id for '${stream.name}'")
            return null
        }
        val sourceUrl = map.sourceFor(tvgId)
        Log.d(
            "EpgSuggest",
            "resolve: '${stream.name}' tvgId='$tvgId' mapped=${sourceUrl ?: "<none>"} (mapSize=${map.size})",
        )
        if (sourceUrl == null) return null
        // Skip sources the user already has enabled.
        val alreadyConfigured = settings.epgCustomSources.any {
            // Disabled sources don't count, so a source that is present but switched off is still
            // suggested; URLs match case-insensitively.
            it.enabled && it.url.equals(sourceUrl, ignoreCase = true)
        }
        if (alreadyConfigured) {
            Log.d("EpgSuggest", "resolve: source already configured for '${stream.name}' -> $sourceUrl")
            return null
        }
        val epgOffsetMs = EpgTimezoneOffsets.resolveOffsetMs(
            stream,
            settings.epgChannelTimezoneOffsets,
            settings.epgCategoryTimezoneOffsets,
        )
        val nowMs = System.currentTimeMillis()
        // A failing lookup is treated as "no current programme", so an EPG error leads toward a
        // suggestion rather than suppressing it.
        val hasCurrent = runCatching {
            // The offset is subtracted from the wall clock so the lookup runs in the EPG's own
            // time frame; with an offset of 3,600,000 ms the guide is queried as of one hour
            // before now.
            repo.currentForChannels(listOf(tvgId), nowMs - epgOffsetMs)
        }.getOrDefault(emptyMap()).containsKey(tvgId)
        if (hasCurrent) {
            Log.d("EpgSuggest", "resolve: '${stream.name}' has a current programme, skipping")
            return null
        }
        val upcoming = runCatching {
            // A limit of 1 is enough because only whether any upcoming programme exists matters.
            repo.upcomingFor(tvgId, nowMs - epgOffsetMs, 1)
        }.getOrDefault(emptyList())
        if (upcoming.isNotEmpty()) {
            Log.d("EpgSuggest", "resolve: '${stream.name}' has an upcoming programme, skipping")
            return null
        }
        Log.d("EpgSuggest", "resolve: SUGGEST '${stream.name}' -> $sourceUrl")
        return EpgSourceSuggestion(stream, tvgId, sourceUrl)
    }

    /**
     * Auto-prompt path: unless the user opted out of suggestions, publishes a
     * suggestion for [stream] only if its tvg-id wasn't rejected this session
     * and [stream] is still the channel on screen when the async resolution
     * completes.
     */
    private fun maybeAutoSuggestEpgSource(stream: LiveStreamEntity) {
        // Returning early skips launching a coroutine whose resolution would return null anyway.
        if (channelMap == null) return
        viewModelScope.launch {
            val settings = settingsRepository.load()
            if (settings.epgSuggestNeverAsk) {
                Log.d("EpgSuggest", "auto: suppressed (never-ask) for '${stream.name}'")
                return@launch
            }
            val suggestion = resolveEpgSuggestion(stream) ?: return@launch
            // Session rejections are checked only after resolving, because the tvg-id comes from
            // the override-aware resolution.
            if (suggestion.tvgId in sessionRejectedTvgIds) {
                Log.d("EpgSuggest", "auto: '${suggestion.tvgId}' rejected this session")
                return@launch
            }
            // Still on the same channel? (Zap-away during the async window.)
            if (_state.value.nowPlayingStreamId != stream.stream_id) {
                Log.d("EpgSuggest", "auto: channel changed before prompt for '${stream.name}'")
                return@launch
            }
            Log.d("EpgSuggest", "auto: showing prompt for '${stream.name}'")
            _epgSourceSuggestion.value = suggestion
        }
    }

    /**
     * On-demand check for the long-press menu: ignores never-ask and session
     * rejections. [onResult] gets null when there's nothing to suggest.
     */
    fun checkEpgSourceSuggestion(
        stream: LiveStreamEntity,
        onResult: (EpgSourceSuggestion?) -> Unit,
    ) {
        Log.d("EpgSuggest", "check: long-press on '${stream.name}' (channelMap=${channelMap != null})")
        // Here onResult runs synchronously; otherwise it runs later, once the coroutine completes.
        if (channelMap == null) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            val suggestion = resolveEpgSuggestion(stream)
            Log.d("EpgSuggest", "check: result for '${stream.name}' -> ${suggestion?.sourceUrl ?: "<no suggestion>"}")
            onResult(suggestion)
        }
    }

    /** Dismisses the prompt; [remember] suppresses its tvg-id for the rest of the session. */
    fun dismissEpgSourceSuggestion(remember: Boolean) {
        // The tvg-id is read before the next line clears the prompt; reversing the order would
        // leave nothing to remember.
        if (remember) _epgSourceSuggestion.value?.tvgId?.let { sessionRejectedTvgIds.add(it) }
        _epgSourceSuggestion.value = null
    }

    /** "Don't ask again": hides the current prompt and persists the opt-out. */
    fun setEpgSuggestNeverAsk() {
        // The prompt is hidden at once, without waiting for the persisted setting to be written.
        _epgSourceSuggestion.value = null
        viewModelScope.launch { settingsRepository.patch(SetEpgSuggestNeverAskUpdate) }
    }

    /** Accept the suggestion: persist the source (de-duped), then refresh. */
    fun addSuggestedEpgSource(suggestion: EpgSourceSuggestion, onResult: (String) -> Unit = SuggestedEpgSourceNoOp) {
        // License gate for automatic EPG sources.
        if (!LicensePermissions.requireOrEmit("AUTO_EPG_SOURCE")) {
            // Clear the suggestion even when the feature is not licensed.
            _epgSourceSuggestion.value = null
            return
        }
        // Persist the source, then refresh it. The trace (tag `EpgSuggest`) shows
        // which source was written and what refreshSource reported back.
        _epgSourceSuggestion.value = null
        Log.d(
            "EpgSuggest",
            "add: '${suggestion.channelName}' tvgId='${suggestion.tvgId}' url=${suggestion.sourceUrl}",
        )
        viewModelScope.launch {
            // The refresh below addresses this source as "custom:" plus this id, so both must use the
            // same value.
            val id = "auto_" + System.currentTimeMillis()
            // Set only inside the patch (AddSuggestedEpgSourceUpdate) when a new source is appended;
            // false means the settings were returned unchanged.
            val added = Ref.BooleanRef()
            settingsRepository.patch(AddSuggestedEpgSourceUpdate(added, suggestion, id))
            if (!added.element) {
                Log.d("EpgSuggest", "add: source already present -> ${suggestion.sourceUrl}")
                onResult("EPG source already added"); return@launch
            }
            Log.d("EpgSuggest", "add: refreshing custom:$id (${suggestion.sourceUrl})")
            // Refresh the newly added source right away.
            val r = runCatching { epgRepository?.refreshSource("custom:$id") }
            val getResult = r.getOrNull()
            val summary = if (getResult != null) "ok=${getResult.ok} programmes=${getResult.programmesInserted}" else "error=${r.exceptionOrNull()?.message}"
            Log.d("EpgSuggest", "add: refresh result for custom:$id -> $summary")
            // Re-resolve now/next for the channel that is currently playing.
            val nowPlayingStreamId = _state.value.nowPlayingStreamId
            // Re-resolve only when the suggested stream is the one now playing.
            if (nowPlayingStreamId == suggestion.stream.stream_id) {
                resolveNowNextFor(suggestion.stream)
            }
            onResult("EPG source added \u2014 updating guide\u2026")
        }
    }

    /**
      * Enqueue a catch-up download for [stream]'s [programmeTitle] programme.
      * Gated by [LicensePermissions]. Reports a confirmation message via
      * [onResult] (Result.success) or the failure exception (Result.failure).
      */
    fun downloadCatchup(
        stream: LiveStreamEntity,
        programmeTitle: String,
        startUtc: Long,
        endUtc: Long,
        onResult: (Result<String>) -> Unit,
    ) {
        // Without the licence this returns without calling onResult.
        if (!LicensePermissions.requireOrEmit("CATCHUP")) {
            return
        }
        // A missing download repository is reported at once, before any coroutine starts.
        val dl = downloads ?: run {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            runCatching {
                // With no selected playlist, the last saved playlist id is used.
                val pid = _state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId
                dl.enqueueCatchup(
                    playlistId = pid,
                    streamId = stream.stream_id,
                    channelName = stream.name,
                    programmeTitle = programmeTitle,
                    startUtc = startUtc,
                    endUtc = endUtc,
                )
            }.onSuccess {
                onResult(Result.success("Catch-up download started"))
            }.onFailure { t ->
                onResult(Result.failure(t))
            }
        }
    }

    /**
     * Schedule a recording window for the given stream + programme.
     * Resolves the playlist id from the current state or falls back to
     * the user's last-selected playlist.
     */
    fun scheduleRecording(
        stream: LiveStreamEntity,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
        recordDirectToCloud: Boolean,
        onResult: (Result<String>) -> Unit,
    ) {
        // Without the RECORDING permission this returns silently and onResult is never called, so
        // callers must not wait on it.
        if (!LicensePermissions.requireOrEmit("RECORDING")) return
        val repo = downloads
        // With no download repository, the failure is reported at once, before any coroutine
        // starts.
        if (repo == null) {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                // The playlist selected in the current state wins. The saved last playlist is used
                // only when that is null, and it may itself be null.
                val playlistId = _state.value.selectedPlaylistId
                    ?: settingsRepository.load().lastPlaylistId
                repo.enqueueRecording(
                    playlistId,
                    stream.stream_id,
                    stream.name,
                    programmeTitle,
                    epgChannelId,
                    startUtc,
                    endUtc,
                    recordDirectToCloud,
                )
            }
            // Whatever enqueueRecording returns is dropped, so success always reports the same
            // fixed message.
            result
                .onSuccess { onResult(Result.success("Recording scheduled")) }
                .onFailure { onResult(Result.failure(it)) }
        }
    }

    /**
     * Reports whether at least one failover source exists for [stream].
     * A failed lookup counts as no alternates.
     */
    fun hasAlternatePlaylist(
        stream: LiveStreamEntity,
        onReady: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Any exception from the lookup counts as no alternates, so onReady receives false.
            val alternates = runCatching {
                liveRepository.findFailoverSources(stream, settings)
            }.getOrDefault(emptyList())
            onReady(alternates.isNotEmpty())
        }
    }

    fun switchToAlternatePlaylist(
        from: LiveStreamEntity,
        play: Boolean,
        onResult: (Result<String>) -> Unit = SwitchToAlternatePlaylistResult,
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // A failed lookup counts as "no alternate playlist".
            val source = runCatching { liveRepository.findFailoverSources(from, settings) }
                .getOrDefault(emptyList())
                .firstOrNull()
            // Only the first failover source is tried; an empty list or a failed lookup both end
            // here.
            if (source == null) {
                onResult(Result.failure(IllegalStateException("No other playlist has this channel.")))
                return@launch
            }
            // A source can still be listed after its cached stream is gone.
            val entity = liveRepository.getStreamByLibrary(source.libraryId, source.streamId)
            if (entity == null) {
                onResult(Result.failure(IllegalStateException("Alternate channel is no longer cached.")))
                return@launch
            }
            // The UI state switches to the new playlist before the settings write, so a failure
            // later in the block is reported through onResult but this update stays.
            _state.update { it.copy(tunedPlaylistId = source.playlistId) }
            // Any throw from the settings write, URL resolution or list refresh becomes a failure
            // result instead of escaping the coroutine.
            runCatching {
                settingsRepository.patch(SwitchToAlternatePlaylistUpdate(source))
                if (play) {
                    val url = liveRepository.resolvePlayUrl(source.playlistId, source.streamId)
                    // Catch-up, now/next and failover fields from the previous channel are
                    // cleared. playEpoch rises by one on each switch (4 becomes 5), so two
                    // switches to the same URL still differ.
                    _state.update { current ->
                        current.copy(
                            loading = false,
                            error = null,
                            playUrl = url,
                            playHeaders = headersFor(entity),
                            catchupStartUtc = null,
                            catchupTitle = null,
                            nowPlayingName = entity.name,
                            nowPlayingIconUrl = entity.stream_icon,
                            nowPlayingStreamId = entity.stream_id,
                            nowPlayingCategoryId = entity.category_id,
                            playEpoch = current.playEpoch + 1L,
                            nowPlayingNowTitle = null,
                            nowPlayingNowStartUtc = null,
                            nowPlayingNowEndUtc = null,
                            nowPlayingNowDescription = null,
                            nowPlayingNextTitle = null,
                            nowPlayingNextStartUtc = null,
                            nowPlayingNextEndUtc = null,
                            failoverSources = emptyList(),
                            nowPlayingSourceLabel = source.label,
                            tunedPlaylistId = source.playlistId,
                        )
                    }
                    // These refill the now/next and failover fields cleared just above.
                    resolveNowNextFor(entity)
                    resolveFailoverSourcesFor(entity)
                }
                // Runs whether or not playback starts, so the lists follow the newly active
                // playlist.
                refreshLists(true)
            }.onSuccess {
                onResult(Result.success("Switched to " + source.label))
            }.onFailure { e ->
                onResult(Result.failure(e))
            }
        }
    }

    fun loadEpgChannelPickerEntries(onReady: (List<EpgChannelPickerEntry>) -> Unit) {
        val repo = epgRepository
        // Without an EPG repository the callback runs at once on the caller's thread, not in a
        // coroutine.
        if (repo == null) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            LoadEpgChannelPickerEntries(repo, onReady)
        }
    }

    fun listEpgSources(onReady: (List<EpgSourceDescriptor>) -> Unit) {
        val repo = epgRepository
        if (repo == null) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            onReady(repo.listEpgSourceDescriptors(settings))
        }
    }

    fun setEpgChannelIdOverride(
        stream: LiveStreamEntity,
        epgChannelId: String?,
        onApplied: () -> Unit = SetEpgChannelIdOverrideNoOp,
    ) {
        viewModelScope.launch {
            // Overrides are keyed by EpgChannelOverrides.overrideKey, the key every reader uses;
            // a blank id clears the override for this channel.
            settingsRepository.patch(SetEpgChannelIdOverrideUpdate(stream, epgChannelId))
            // The open group's guide is loaded again under the new id.
            _state.update { it.copy(guideRefreshEpoch = it.guideRefreshEpoch + 1) }
            // Called only after the settings write has finished.
            onApplied()
        }
    }

    fun resolveEpgChannelId(
        stream: LiveStreamEntity,
        onReady: (String, String) -> Unit,
    ) {
        viewModelScope.launch {
            val epgChannelIdOverrides = settingsRepository.load().epgChannelIdOverrides
            val resolved = EpgChannelOverrides.resolveChannelEpgKey(stream, epgChannelIdOverrides)
            val defaultKey = EpgChannelOverrides.defaultChannelEpgKey(stream)
            // The resolved key comes first and the default key second, so a caller can tell
            // whether an override is in effect.
            onReady(resolved, defaultKey)
        }
    }

    /** Channel EPG timezone override. */
    fun setChannelEpgOffset(stream: LiveStreamEntity, hours: Double, onApplied: () -> Unit = SetChannelEpgOffsetNoOp) {
        viewModelScope.launch {
            settingsRepository.patch(SetChannelEpgOffsetUpdate(stream, hours))
            // Runs only after the patch has finished, so callers can re-read the new offset in it;
            // if the patch throws, it never runs.
            onApplied()
        }
    }

    fun setCategoryEpgOffset(libraryId: String, playlistId: String, categoryId: Long, hours: Double, onApplied: () -> Unit = SetCategoryEpgOffsetNoOp) {
        viewModelScope.launch {
            settingsRepository.patch(SetCategoryEpgOffsetUpdate(libraryId, playlistId, categoryId, hours))
            onApplied()
        }
    }

    /** Resolve the EPG offset in hours for a stream from the stored channel and category offsets. */
    fun resolveChannelEpgOffset(stream: LiveStreamEntity, onReady: (Double) -> Unit) {
        viewModelScope.launch {
            val s = settingsRepository.load()
            onReady(
                EpgTimezoneOffsets.resolveOffsetHours(
                    stream,
                    s.epgChannelTimezoneOffsets,
                    s.epgCategoryTimezoneOffsets,
                ),
            )
        }
    }

    fun resolveCategoryEpgOffset(libraryId: String, playlistId: String, categoryId: Long, onReady: (Double) -> Unit) {
        viewModelScope.launch {
            val map = settingsRepository.load().epgCategoryTimezoneOffsets
            val key = EpgTimezoneOffsets.categoryKey(libraryId, playlistId, categoryId)
            // A category with no stored override resolves to 0.0 hours, meaning no shift.
            onReady(map[key] ?: 0.0)
        }
    }

    fun addReminder(
        stream: LiveStreamEntity,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
        onResult: (Result<String>) -> Unit,
    ) {
        val d = downloads
        // This failure reaches onResult synchronously, before any coroutine starts.
        if (d == null) {
            onResult(Result.failure(IllegalStateException("Reminders not available in this build.")))
            return
        }
        viewModelScope.launch {
            // Errors from the settings load or the enqueue are passed to onResult as a failure
            // instead of being thrown.
            runCatching {
                d.enqueueReminder(
                    playlistId = _state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId,
                    streamId = stream.stream_id,
                    channelName = stream.name,
                    programmeTitle = programmeTitle,
                    epgChannelId = epgChannelId,
                    startUtc = startUtc,
                    endUtc = endUtc,
                )
            }.onSuccess {
                onResult(Result.success("Reminder set"))
            }.onFailure { e ->
                onResult(Result.failure(e))
            }
        }
    }

    internal data class Quint<A, B, C, D, E>(
        val a: A, val b: B, val c: C, val d: D, val e: E
    )
}
