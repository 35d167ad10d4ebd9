package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.XtreamApi
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials

/**
 * Try to interpret an M3U URL as Xtream portal credentials.
 * Returns credentials if the portal accepts them; otherwise null (treat as plain M3U).
 */
internal suspend fun RalreLorCore.detectXtreamFromM3uWork(m3uUrl: String): XtreamM3uCredentials? {
    // URLs that do not parse as Xtream return null without any portal request.
    val creds = XtreamApi.parseXtreamM3uUrl(m3uUrl) ?: return null
    val endpoint = XtreamEndpointEntry(portalUrl = creds.portalBase)
    val playlist = XtreamPlaylistEntry(username = creds.username, password = creds.password)
    val probe = xtreamApi.testPortal(endpoint, playlist)
    // A failed portal test yields null, so the URL is handled as a plain M3U.
    return creds.takeIf { probe.ok }
}
