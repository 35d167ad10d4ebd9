/*
 * Describes one sync progress snapshot, with optional byte and item counts that depend on the
 * phase.
 */
package com.ralrelor.tv.core.xtream

data class SyncProgress(
    val phase: SyncPhase,
    val label: String,
    val percent: Int,
    val bytesDownloaded: Long? = null,
    val bytesTotal: Long? = null,
    val itemsProcessed: Int? = null,
    val itemsTotal: Int? = null
) {
    /**
     * True when a real fraction can be shown: downloading needs a positive byte total, parsing a
     * positive item total, and saving always qualifies.
     */
    val isDeterminate: Boolean
        get() = when (phase) {
            SyncPhase.Downloading -> bytesTotal != null && bytesTotal > 0L
            SyncPhase.Parsing -> (itemsTotal ?: 0) > 0
            SyncPhase.Saving -> true
        }
}
