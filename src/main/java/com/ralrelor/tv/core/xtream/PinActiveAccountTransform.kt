package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ServerInfo

/**
 * Reset the stored server info of [playlistId] to an empty [ServerInfo].
 */
internal class PinActiveAccountTransform(private val playlistId: String) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        val acct = s.playlistServerInfo.toMutableMap()
        // toMutableMap copies the map, so the input settings stay unchanged and other playlists
        // keep their entries.
        acct[playlistId] = ServerInfo()
        return s.copy(playlistServerInfo = acct)
    }
}
