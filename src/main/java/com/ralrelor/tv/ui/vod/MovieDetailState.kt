/*
 * Immutable movie-detail snapshot whose all-default value means nothing is open, loading or
 * failed.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.letterboxd.LetterboxdInfo

data class MovieDetailState(
  val movie: VodStreamEntity? = null,
  val loading: Boolean = false,
  val letterboxd: LetterboxdInfo? = null,
  val error: String? = null,
)
