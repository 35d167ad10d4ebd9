/*
 * Builds a live-stream playback URL from portal credentials and optional server details,
 * preferring a direct source, then server host and port, then the portal base.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.ServerInfo
import java.util.Locale

object StreamUrlBuilder {

    fun buildLiveUrl(
        cfg: PortalConfig,
        server: ServerInfo?,
        stream: LiveStreamDto
    ): String {
        // A direct source is returned as-is only when it starts with http, checked
        // case-insensitively.
        val direct = stream.directSource?.takeIf { it.startsWith("http", true) }
        if (direct != null) return direct

        // A leading dot is dropped, so ".m3u8" gives m3u8; a null extension falls back to ts.
        val ext = stream.containerExtension?.removePrefix(".") ?: "ts"
        val user = cfg.username.trim()
        val pass = cfg.password
        val host = server?.url?.takeIf { it.isNotBlank() }
        val protocol = (server?.server_protocol ?: "http").lowercase(Locale.ROOT)
        val port = server?.port?.toString()?.takeIf { it.isNotBlank() }
        // Host and port must both be present, otherwise the normalized portal base is used.
        if (host != null && port != null) {
            return "$protocol://$host:$port/live/$user/$pass/${stream.streamId}.$ext"
        }

        val base = XtreamApi().normalizePortalBase(cfg.portalUrl)
        return "$base/live/$user/$pass/${stream.streamId}.$ext"
    }
}
