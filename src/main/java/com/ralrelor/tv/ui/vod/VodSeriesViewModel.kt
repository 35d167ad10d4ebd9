package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The subtitles, downloads and preloader dependencies default to null, so callers may leave them
 * out. mediaServers has no default and must always be given.
 */
class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    /** Optional subtitles lookup. */
    private val opensubtitlesApi: OpenSubtitlesApi? = null,
    /** Optional downloads repository. */
    private val downloads: DownloadRepository? = null,
    /** Optional category preloader. */
    private val categoryPreloader: VodCategoryPreloader? = null,
    private val mediaServers: com.ralrelor.tv.core.mediaserver.MediaServerRepository,
) : ViewModel() {

    /**
     * Only this class can write the state; observers get a read-only view through state.
     */
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    /**
     * Last-loaded playlist id for which the category list
     * was already populated.
     */
    private var categoriesLoadedForPlaylistId: String? = null

    private var loadJob: Job? = null

    /** Monotonic request sequence. */
    private var requestSeq: Int = 0

    private var searchDebounceJob: Job? = null

    /** Per-account auto-sync state. */
    private data class AutoSyncRecord(val lastAttemptMs: Long, val attemptCount: Int)
    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    init {
        PerfLog.event("VodSeriesViewModel.init")
    }

    private companion object {
        /**
         * A 250 ms debounce for search input.
         */
        private const val SEARCH_DEBOUNCE_MS = 250L
        /**
         * 60_000 ms is one minute, the throttle window for auto-sync attempts tracked in
         * autoSyncByAccount.
         */
        private const val AUTO_SYNC_THROTTLE_MS = 60_000L
    }

}
