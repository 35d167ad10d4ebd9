/*
 * Shared preview keys and limits for the live screen.
 */
package com.ralrelor.tv.ui.live

internal const val LIVE_GROUP_PREVIEW_LIMIT = 12

/**
 * The group and user prefixes keep the two kinds of key from colliding, as in group:p1:5 and
 * user:p1.
 */
internal fun liveGroupPreviewKey(playlistId: String, categoryId: Long): String =
    "group:$playlistId:$categoryId"

internal fun liveUserPlaylistPreviewKey(playlistId: String): String = "user:$playlistId"

private const val MAX_CONN_BANNER_MS = 60_000L

private const val MAX_CONN_COOLDOWN_MS = 10 * 60_000L
