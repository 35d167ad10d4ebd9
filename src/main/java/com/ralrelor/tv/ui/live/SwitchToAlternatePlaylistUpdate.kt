/*
 * Settings transform that points lastPlaylistId at the failover source's playlist, leaving every
 * other field as it was.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.player.FailoverSource
import com.ralrelor.tv.core.settings.AppSettings

/** Makes [alt] the active playlist. */
internal class SwitchToAlternatePlaylistUpdate(private val alt: FailoverSource) : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) = it.copy(lastPlaylistId = alt.playlistId)
}
