package com.ralrelor.tv.ui.live

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
  private val settingsRepository: SettingsRepository,
  private val epgRepository: EpgRepository?,
  private val downloads: DownloadRepository? = null,
) : ViewModel() {

  companion object

  private val _state = MutableStateFlow(LiveUiState())

  private val _epgSourceSuggestion = MutableStateFlow<EpgSourceSuggestion?>(null)

  /** Accept the suggestion: persist the source (de-duped), then refresh. */
  fun addSuggestedEpgSource(suggestion: EpgSourceSuggestion, onResult: (String) -> Unit) {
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
      // Set only inside the patch lambda when a new source is appended; false means the settings
      // were returned unchanged.
      var added = false
      settingsRepository.patch { s ->
        // Skip if this exact URL is already configured (re-prompt guard).
        if (s.epgSources.any { it.url.equals(suggestion.sourceUrl, ignoreCase = true) }) return@patch s
        added = true
        val owner = com.ralrelor.tv.core.model.IptvPlaylist(
          id = s.lastPlaylistId,
          name = "Current IPTV",
          epgUrl = suggestion.sourceUrl,
        )
        val labels = mutableMapOf<String, String>().apply {
          putAll(s.epgIdLabels)
          // The channel name is preferred over the stream name. If both are blank, no label is
          // added and any existing label for that tvgId stays.
          if (suggestion.channelName.isNotBlank()) put(suggestion.tvgId, suggestion.channelName)
          else if (suggestion.stream.name.isNotBlank()) put(suggestion.tvgId, suggestion.stream.name)
        }
        s.copy(
          epgSources = s.epgSources + com.ralrelor.tv.core.model.SavedEpgSource(id, "Auto EPG", suggestion.sourceUrl, autoRefresh = true, ownerPlaylistIds = listOf(owner.id)),
          epgIdLabels = labels,
        )
      }
      if (!added) {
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
          startUtcSec = startUtc,
          endUtcSec = endUtc,
        )
      }.onSuccess {
        onResult(Result.success("Catch-up download started"))
      }.onFailure { t ->
        onResult(Result.failure(t))
      }
    }
  }
}
