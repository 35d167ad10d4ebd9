/*
 * A settings transform that replaces the endpoint list and the last playlist id. copy carries
 * every other AppSettings field over unchanged.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamEndpointEntry

private data class SaveEndpointsTransform(
    val endpoints: List<XtreamEndpointEntry>,
    val lastPlaylistId: String?,
) : (AppSettings) -> AppSettings {
    /**
     * A null lastPlaylistId overwrites the current value.
     */
    override fun invoke(current: AppSettings) = current.copy(
        endpoints = endpoints,
        lastPlaylistId = lastPlaylistId,
    )
}
