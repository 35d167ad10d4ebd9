/*
 * Pairs a recent live stream with its optional playlist and its now and next programme titles and
 * times, all null by default.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity

data class RecentStreamInfo(
    val stream: LiveStreamEntity,
    val playlistId: String? = null,
    val nowTitle: String? = null,
    val nowStartUtc: Long? = null,
    val nowEndUtc: Long? = null,
    val nextTitle: String? = null,
    val nextStartUtc: Long? = null,
    val nextEndUtc: Long? = null,
)
