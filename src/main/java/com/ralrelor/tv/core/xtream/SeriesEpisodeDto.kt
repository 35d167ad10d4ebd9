/*
 * Holds one episode's id, season and episode numbers, title and source fields.
 */
package com.ralrelor.tv.core.xtream

data class SeriesEpisodeDto(
    val episodeId: Long,
    val seasonNumber: Int,
    val episodeNum: Int,
    val title: String,
    val containerExtension: String?,
    val directSource: String?,
)
