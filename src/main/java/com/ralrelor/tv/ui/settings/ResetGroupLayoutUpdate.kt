/*
 * Builds a settings transform that drops every live group layout whose key, built from its
 * playlist and library ids, equals the given key.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.liveGroupLayoutKey

internal fun resetGroupLayoutUpdate(key: String): (AppSettings) -> AppSettings =
    { current ->
        val filtered = current.liveGroupLayouts.filter {
            liveGroupLayoutKey(it.playlistId, it.libraryId) != key
        }
        current.copy(liveGroupLayouts = filtered)
    }
