/*
 * Holds a series' name, its optional plot and its list of episodes.
 */
package com.ralrelor.tv.core.xtream

data class SeriesInfoDto(
    val seriesName: String,
    val plot: String?,
    val episodes: List<SeriesEpisodeDto>
)
