package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.VodRepository
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Movies screen data source.
 */
class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val opensubtitlesApi: OpenSubtitlesApi? = null,
    private val downloads: DownloadRepository? = null,
    private val categoryPreloader: VodCategoryPreloader? = null,
    private val mediaServers: MediaServerRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(MoviesUiState())
    /**
     * Read-only view of _state, so only this view model can emit new UI states.
     */
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    /**
     * Starts null, so no playlist counts as having its categories loaded when the view model is
     * created.
     */
    private var categoriesLoadedForPlaylistId: String? = null
    private var loadJob: Job? = null
    private var requestSeq: Int = 0
    private var searchDebounceJob: Job? = null

    // Auto-sync bookkeeping, keyed by account.
    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    init {
        // Logs once per instance, at construction.
        PerfLog.event("VodMoviesViewModel.init")
    }

    private companion object {
        /**
         * 60_000 ms is one minute.
         */
        const val AUTO_SYNC_THROTTLE_MS = 60_000L
        /**
         * 250 ms is a quarter of a second.
         */
        const val SEARCH_DEBOUNCE_MS = 250L
    }
}
