/*
 * Collects one sync run's live, movie and series counts and errors, plus the EPG refresh results.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.epg.EpgRefreshResult

data class SyncLiveAndEpgResult(
    val liveChannelsSynced: Int?,
    val liveError: String?,
    val epg: List<EpgRefreshResult>,
    val moviesSynced: Int?,
    val moviesError: String?,
    val seriesSynced: Int?,
    val seriesError: String?,
) {
    /**
     * Recomputed on each read by summing programmesInserted over all EPG results; an empty list
     * gives 0.
     */
    val epgInserted: Int get() = epg.sumOf { it.programmesInserted }
    /**
     * Keeps only the entries whose ok flag is false.
     */
    val epgErrors: List<EpgRefreshResult> get() = epg.filter { !it.ok }
}
