/*
 * Publishes a read-only StateFlow that open resets to a loading state for the given movie before
 * filling it from a coroutine tied to the ViewModel; close restores the empty default.
 */
package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.letterboxd.LetterboxdLookup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the currently-open movie + its Letterboxd metadata. On open, it asynchronously looks up
 * the movie title; a miss or a failed lookup sets an error message.
 */
class MovieDetailViewModel(
  private val letterboxdLookup: LetterboxdLookup,
) : ViewModel() {
  private val _state = MutableStateFlow(MovieDetailState())
  val state: StateFlow<MovieDetailState> = _state.asStateFlow()

  fun open(movie: VodStreamEntity) {
    // Replaces the state rather than copying it, so metadata or errors from a previous movie never
    // linger.
    _state.update { MovieDetailState(movie = movie, loading = true) }
    viewModelScope.launch {
      // runCatching sends any thrown exception to the failure branch, while a null result counts
      // as success and becomes the not-found message.
      runCatching { letterboxdLookup.lookup(movie.name) }
        .onSuccess { info ->
          _state.update {
            it.copy(
              loading = false,
              letterboxd = info,
              error = if (info == null) "Couldn't find a Letterboxd page for this title." else null,
            )
          }
        }
        .onFailure { err ->
          _state.update { it.copy(loading = false, error = err.message ?: "Letterboxd lookup failed.") }
        }
    }
  }

  fun close() {
    _state.update { MovieDetailState() }
  }
}
