package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads EPG on demand:
 *
 *  - Per-channel EPG popover (`loadForChannel`)
 *  - Guide EPG hour windows and now-playing programmes (`loadForCategory`,
 *    `ensureWindowLoaded`)
 *  - Programme detail popover (`loadProgramme`)
 */
class EpgViewModel(
    private val epg: EpgRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    // --- Per-channel EPG popover ---

    private val _channelDetail = MutableStateFlow(ChannelDetailState())
    val channelDetail: StateFlow<ChannelDetailState> = _channelDetail.asStateFlow()

    // --- Programme detail popover ---

    private val _programmeDetail = MutableStateFlow(ProgrammeDetailState())
    val programmeDetail: StateFlow<ProgrammeDetailState> = _programmeDetail.asStateFlow()

    // --- Guide EPG cache ---

    private val _categoryEpg = MutableStateFlow(CategoryEpgState())
    val categoryEpg: StateFlow<CategoryEpgState> = _categoryEpg.asStateFlow()

    // Raised on every loadForCategory, so results from an earlier category are not applied.
    private var categoryGeneration = 0L

    fun loadForChannel(stream: LiveStreamEntity) {
        _channelDetail.update {
            // Clears the previous channel's lists and id so they are not shown while this one
            // loads.
            it.copy(stream = stream, past = emptyList(), upcoming = emptyList(), loading = true, effectiveEpgChannelId = null)
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // A blank or whitespace-only override is ignored, so the stream's own epg_channel_id
            // is used instead.
            val override = settings.epgChannelIdOverrides[EpgChannelOverrides.overrideKey(stream)]?.trim()?.takeIf { it.isNotEmpty() }
            val epgKey = override
                ?: stream.epg_channel_id?.takeIf { it.isNotBlank() }
            // With no key there is nothing to query, and the popover ends with empty lists.
            if (epgKey == null) {
                _channelDetail.update { if (it.stream != stream) it else it.copy(loading = false, effectiveEpgChannelId = null) }
                return@launch
            }
            val offset = EpgTimezoneOffsets.resolveOffsetMs(
                stream,
                settings.epgChannelTimezoneOffsets,
                settings.epgCategoryTimezoneOffsets,
            )
            // Shift to the user's chosen timezone before exposing to
            // UI. Sort order is preserved by a uniform offset shift.
            val now = System.currentTimeMillis()
            // The same convert-then-shift applies here: the repository compares against now -
            // offset, and shiftAll puts the returned times back on the user's clock.
            val past = epg.pastFor(epgKey, now - offset, limit = 2)
                .reversed()
                .let { EpgTimezoneOffsets.shiftAll(it, offset) }
            val upcoming = epg.upcomingFor(epgKey, now - offset, limit = 12)
                .let { EpgTimezoneOffsets.shiftAll(it, offset) }
            _channelDetail.update {
                if (it.stream != stream) return@update it
                it.copy(
                    stream = stream,
                    past = past,
                    upcoming = upcoming,
                    loading = false,
                    effectiveEpgChannelId = epgKey,
                )
            }
        }
    }

    /**
     * Load the first hour window of guide EPG for [streams], anchored at
     * the current time, together with each stream's now-playing programme.
     *
     * Streams are grouped by their resolved timezone offset;
     * [EpgRepository.nextHourFor] and [EpgRepository.currentForChannels]
     * run once per offset bucket and each result is shifted by its
     * bucket's offset.
     */
    fun loadForCategory(streams: List<LiveStreamEntity>) {
        // Captured once and stored in state, so later windows from ensureWindowLoaded stay aligned
        // to this same instant.
        val anchorUtc = System.currentTimeMillis()
        val gen = ++categoryGeneration
        // Replaces the whole state, dropping windows and now-playing data from any earlier
        // category.
        _categoryEpg.update {
            CategoryEpgState(
                loading = true,
                anchorUtc = anchorUtc,
            )
        }
        viewModelScope.launch {
            // Group streams by resolved offset so each query uses its
            // own wall-clock window, then shift each result by its
            // bucket's offset.
            val buckets = bucketByOffset(streams)
            if (buckets.isEmpty()) {
                // Nothing could be looked up, so loading ends with no windows and no now-playing
                // entries.
                _categoryEpg.update { if (gen != categoryGeneration) it else CategoryEpgState(loading = false, anchorUtc = anchorUtc) }
                return@launch
            }

            val firstWindow = fetchWindow(buckets, anchorUtc = anchorUtc, windowIndex = 0)
            // Now-playing programme per stream, queried once per offset bucket.
            val epgKeyToStream = HashMap<Long, EpgProgramEntity>()
            for ((offset, bucket) in buckets) {
                // The query uses the upstream clock (anchorUtc minus the bucket offset) and
                // results are shifted back. With an offset of 3 600 000 and an anchor of 12:00,
                // programmes airing at 11:00 upstream come back labelled 12:00.
                val nowProgrammes = epg.currentForChannels(bucket.keys.toList(), anchorUtc - offset)
                for ((key, prog) in nowProgrammes) {
                    val shifted = EpgTimezoneOffsets.shift(prog, offset)
                    // Streams sharing an EPG key all receive the same shifted programme, keyed by
                    // stream_id.
                    for (s in bucket[key].orEmpty()) epgKeyToStream[s.stream_id] = shifted
                }
            }
            _categoryEpg.update {
                if (gen != categoryGeneration) return@update it
                CategoryEpgState(
                    loading = false,
                    hourWindows = mapOf(0 to firstWindow),
                    anchorUtc = anchorUtc,
                    loadedWindowCount = 1,
                    currentByStreamId = epgKeyToStream,
                )
            }
        }
    }

    /**
     * Progressively extend [windowIndex] window when the user scrolls
     * near the loaded edge.
     */
    fun ensureWindowLoaded(streams: List<LiveStreamEntity>, windowIndex: Int) {
        if (windowIndex < 0) return
        val current = _categoryEpg.value
        // An anchor of 0 means loadForCategory has not run, so there is no instant to measure
        // windows from.
        if (current.anchorUtc == 0L) return
        if (!current.hourWindows.containsKey(windowIndex)) {
            val gen = categoryGeneration
            viewModelScope.launch {
                val buckets = bucketByOffset(streams)
                if (buckets.isEmpty()) return@launch

                val map = fetchWindow(buckets, anchorUtc = current.anchorUtc, windowIndex = windowIndex)
                _categoryEpg.update {
                    if (gen != categoryGeneration) return@update it
                    it.copy(
                        hourWindows = it.hourWindows + (windowIndex to map),
                        loadedWindowCount = (windowIndex + 1).coerceAtLeast(it.loadedWindowCount),
                    )
                }
            }
            return
        }
        // The window is already cached, so only the visible count may need raising and no fetch is
        // made.
        if (windowIndex >= current.loadedWindowCount) {
            _categoryEpg.update {
                it.copy(loadedWindowCount = (windowIndex + 1).coerceAtLeast(it.loadedWindowCount))
            }
        }
    }

    /**
     * Group [streams] by their resolved per-channel timezone offset.
     * Skips channels that have no usable EPG id (`blank` or the
     * `stream_id.toString()` fallback) — they can't be looked up.
     *
     * The returned map is `offsetMs → epgKey → List<stream>`, which
     * [fetchWindow] iterates to call [EpgRepository.nextHourFor] once
     * per timezone bucket.
     */
    private suspend fun bucketByOffset(
        streams: List<LiveStreamEntity>,
    ): Map<Long, Map<String, MutableList<LiveStreamEntity>>> {
        if (streams.isEmpty()) return emptyMap()
        // Load the override + offset maps once per call.
        val settings = settingsRepository.load()
        return bucketByOffsetWith(
            streams = streams,
            overrides = settings.epgChannelIdOverrides,
            channelOffsets = settings.epgChannelTimezoneOffsets,
            categoryOffsets = settings.epgCategoryTimezoneOffsets,
        )
    }

    /**
     * Same grouping logic but with the settings maps passed in by the
     * caller. Used by [bucketByOffset] and [fetchEpgFor].
     */
    private fun bucketByOffsetWith(
        streams: List<LiveStreamEntity>,
        overrides: Map<String, String>,
        channelOffsets: Map<String, Double>,
        categoryOffsets: Map<String, Double>,
    ): Map<Long, Map<String, MutableList<LiveStreamEntity>>> {
        if (streams.isEmpty()) return emptyMap()
        val groups = HashMap<Long, HashMap<String, MutableList<LiveStreamEntity>>>()
        for (s in streams) {
            val epgKey = com.ralrelor.tv.core.settings.EpgChannelOverrides.resolveChannelEpgKey(s, overrides)
            // Channels with no real EPG id resolve to blank or to the stream_id fallback. Neither
            // can match upstream data, so they are left out of every bucket.
            if (epgKey.isNullOrBlank() || epgKey == s.stream_id.toString()) continue
            val offset = EpgTimezoneOffsets.resolveOffsetMs(s, channelOffsets, categoryOffsets)
            groups.getOrPut(offset) { HashMap() }
                .getOrPut(epgKey) { mutableListOf() }
                .add(s)
        }
        return groups
    }

    /**
     * Run [EpgRepository.nextHourFor] per timezone bucket, shift each
     * bucket's results by its bucket's offset, then merge into a
     * streamId → programmes map.
     */
    private suspend fun fetchWindow(
        buckets: Map<Long, Map<String, List<LiveStreamEntity>>>,
        anchorUtc: Long,
        windowIndex: Int,
    ): Map<Long, List<EpgProgramEntity>> {
        val windowStart = anchorUtc + windowIndex * HOUR_MS
        val map = HashMap<Long, List<EpgProgramEntity>>()
        for ((offset, bucket) in buckets) {
            val epgKeys = bucket.keys.toList()
            // Each bucket asks for its own upstream window. With windowIndex 2 and an offset of -1
            // 800 000, the query starts 7 200 000 + 1 800 000 ms after the anchor.
            val perKey = epg.nextHourFor(
                channelIds = epgKeys,
                fromUtc = windowStart - offset,
                windowMs = HOUR_MS,
            )
            for ((epgKey, progs) in perKey) {
                // Keys the repository returns that are not in this bucket are ignored.
                val streamsForKey = bucket[epgKey] ?: continue
                val shifted = EpgTimezoneOffsets.shiftAll(progs, offset)
                for (s in streamsForKey) map[s.stream_id] = shifted
            }
        }
        return map
    }

    fun loadProgramme(id: Long, channelName: String?, stream: LiveStreamEntity? = null) {
        // The previous programme is dropped so it does not show while the lookup runs.
        _programmeDetail.update { it.copy(loading = true, programme = null, channelName = channelName, stream = stream) }
        viewModelScope.launch {
            // Look up by id and, if the source stream is known, shift to
            // the same per-channel timezone the guide renders with —
            // otherwise the detail popover shows raw upstream times that
            // don't match the grid.
            var p = epg.byId(id)
            // An unknown id leaves p null. Without a stream the programme keeps its upstream
            // times.
            if (p != null && stream != null) {
                val settings = settingsRepository.load()
                val offset = EpgTimezoneOffsets.resolveOffsetMs(
                    stream,
                    settings.epgChannelTimezoneOffsets,
                    settings.epgCategoryTimezoneOffsets,
                )
                p = EpgTimezoneOffsets.shift(p, offset)
            }
            _programmeDetail.update {
                ProgrammeDetailState(loading = false, programme = p, channelName = channelName, stream = stream)
            }
        }
    }

    fun clearProgramme() {
        _programmeDetail.value = ProgrammeDetailState()
    }

    /**
     * Pull EPG for [streams] in [fromUtc, toUtc) and return a
     * streamId → programmes map, each list sorted by start time and
     * shifted by the stream's timezone offset.
     *
     * Returns an empty map for an empty [streams] or a non-positive
     * window. [EpgRepository.nextHourFor] runs once per distinct
     * timezone offset in [streams].
     *
     * When any of [overrides], [channelOffsets], [categoryOffsets] is
     * null, the settings are loaded to fill in the missing ones.
     */
    suspend fun fetchEpgFor(
        streams: List<LiveStreamEntity>,
        fromUtc: Long,
        toUtc: Long,
        overrides: Map<String, String>? = null,
        channelOffsets: Map<String, Double>? = null,
        categoryOffsets: Map<String, Double>? = null,
    ): Map<Long, List<EpgProgramEntity>> {
        // An empty or inverted window returns before any settings load or stopwatch start.
        if (streams.isEmpty() || toUtc <= fromUtc) return emptyMap()
        // One stopwatch across the whole fetch.
        val sw = PerfLog.start("EpgViewModel.fetchEpgFor streams=${streams.size} windowMs=${toUtc - fromUtc}")
        return withContext(Dispatchers.IO) {
            // Only load the settings if the caller didn't pass every
            // input we need.
            val s: AppSettings? = if (overrides == null || channelOffsets == null || categoryOffsets == null)
                settingsRepository.load()
            else null
            // s is non-null whenever any of the three inputs is null, so each !! is reached only
            // after load() has run.
            val ov  = overrides        ?: s!!.epgChannelIdOverrides
            val chO = channelOffsets   ?: s!!.epgChannelTimezoneOffsets
            val catO = categoryOffsets  ?: s!!.epgCategoryTimezoneOffsets
            val buckets = bucketByOffsetWith(streams, ov, chO, catO)
            if (buckets.isEmpty()) {
                sw.stop("groupedChannels=0 → empty")
                return@withContext emptyMap()
            }
            // Sized for the worst case of one entry per input stream.
            val map = HashMap<Long, List<EpgProgramEntity>>(streams.size)
            val windowMs = toUtc - fromUtc
            var totalProgrammes = 0
            var totalStreams = 0
            for ((offset, bucket) in buckets) {
                // bucket.size counts distinct EPG keys, not streams, so several streams sharing a
                // key add one here.
                totalStreams += bucket.size
                val keys = bucket.keys.toList()
                // Each key's programmes are sorted by start_utc before shifting.
                val perKey = epg.nextHourFor(keys, fromUtc - offset, windowMs)
                for ((key, progs) in perKey) {
                    val streamsForKey = bucket[key] ?: continue
                    // Lists of zero or one entry are already ordered, so the sort is skipped.
                    val sorted = if (progs.size > 1) progs.sortedBy { it.start_utc } else progs
                    val shifted = EpgTimezoneOffsets.shiftAll(sorted, offset)
                    // Counted once per stream, because every stream on a shared key gets the same
                    // shifted list.
                    totalProgrammes += shifted.size * streamsForKey.size
                    for (st in streamsForKey) map[st.stream_id] = shifted
                }
            }
            sw.stop("groupedChannels=$totalStreams resolvedStreams=${map.size} programmes=$totalProgrammes")
            map
        }
    }

    private companion object {
        /** Width of a single guide hour window in ms — 3 600 000. */
        const val HOUR_MS: Long = 60L * 60L * 1000L
    }
}
