/*
 * Used as a function on AppSettings: it returns a copy with this playlist's server info recorded
 * and a valid last-selected playlist id.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ServerInfo
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class PlaylistSettingsUpdate(
    private val playlist: XtreamPlaylistEntry,
    private val serverInfo: ServerInfo?,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        val map = s.playlistServerInfo.toMutableMap()
        // A null serverInfo still writes an entry, a default ServerInfo, replacing any earlier
        // value stored for this playlist id.
        map[playlist.id] = serverInfo ?: ServerInfo()
        // Keep the last selected playlist only while it still exists and is enabled.
        val lastId = s.lastPlaylistId.takeIf { id ->
            s.endpoints.any { ep -> ep.playlists.any { pl -> pl.id == id && pl.enabled } }
        } ?: playlist.id
        return s.copy(playlistServerInfo = map, lastPlaylistId = lastId)
    }
}
