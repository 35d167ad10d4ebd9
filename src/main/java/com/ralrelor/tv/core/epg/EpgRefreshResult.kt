/*
 * Reports one source refresh; count, error and unchanged default to zero, null, false.
 */
package com.ralrelor.tv.core.epg

data class EpgRefreshResult(
    val sourceId: String,
    val url: String,
    val ok: Boolean,
    val programmesInserted: Int = 0,
    val error: String? = null,
    val unchanged: Boolean = false,
)
