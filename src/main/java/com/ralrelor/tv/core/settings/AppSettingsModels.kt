/*
 * Builds a key by joining library and playlist ids, e.g. "lib1:p9".
 */
package com.ralrelor.tv.core.settings

internal fun liveGroupLayoutKey(
    playlistId: String,
    libraryId: String
): String = "$libraryId:$playlistId"
