package com.ralrelor.tv.core

import com.ralrelor.tv.core.xtream.XtreamAccountInfo

/** Playlist info row. */
data class PlaylistInfoRow(
    val endpointId: String,
    val accountId: String,
    val label: String,
    val portalUrl: String,
    val username: String,
    val info: XtreamAccountInfo,
)
