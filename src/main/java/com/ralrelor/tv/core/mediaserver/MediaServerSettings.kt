/*
 * Cleans up saved media-server connections for three providers, merges in newly discovered servers
 * and turns the result into a provider, server and library tree for browsing. Both `normalize` and
 * the end of `mergeDiscovered` pass connections through the same cleanup, so `browse` only ever
 * sees trimmed, lowercase, deduplicated data. Watch progress and favourites are separate lists,
 * each kept newest first and capped at 500 entries.
 */
package com.ralrelor.tv.core.mediaserver

import com.ralrelor.tv.core.vod.VodSort
import java.util.Locale

object MediaServerSettings {
    /**
     * Sets the order of provider groups in `browse`; `normalize` accepts exactly these three
     * names.
     */
    val providerOrder = listOf("plex", "jellyfin", "emby")
    /**
     * Any name other than plex or emby, including an unknown one, is labelled "Jellyfin".
     */
    fun providerLabel(provider: String): String = when (provider) {
        "plex" -> "Plex"
        "emby" -> "Emby"
        else -> "Jellyfin"
    }

    fun normalizeServerUrl(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return ""
        val withScheme = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            trimmed
        } else {
            "http://$trimmed"
        }
        return withScheme.trimEnd('/')
    }

    /**
     * Joins the parts with colons and no escaping, e.g. "plex:c1:lib2:99".
     */
    fun canonicalId(provider: String, connectionId: String, libraryId: String, remoteId: String): String {
        return "$provider:$connectionId:$libraryId:$remoteId"
    }

    /**
     * Null, blank or unknown kinds map to "other", and `normalize` disables libraries of that
     * kind.
     */
    fun libraryKind(raw: String?): String = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "movies", "movie" -> "movies"
        "tvshows", "series", "tv", "show" -> "series"
        else -> "other"
    }

    fun sortCatalog(items: List<MediaCatalogItem>, sort: VodSort): List<MediaCatalogItem> = when (sort) {
        // Keeps the input order.
        VodSort.PROVIDER -> items
        VodSort.A_Z -> items.sortedBy { it.name.lowercase(Locale.ROOT) }
        // `year == null` sorts false before true, which puts undated items last, then newest
        // first, with ties broken by lowercase name.
        VodSort.RELEASE_DATE -> items.sortedWith(compareBy<MediaCatalogItem> { it.year == null }.thenByDescending { it.year }.thenBy { it.name.lowercase(Locale.ROOT) })
        VodSort.RATING -> items.sortedWith(compareBy<MediaCatalogItem> { it.rating == null }.thenByDescending { it.rating }.thenBy { it.name.lowercase(Locale.ROOT) })
    }

    /**
     * The first connection with a given trimmed id wins, and later duplicates are dropped.
     */
    fun normalize(raw: List<MediaServerConnection>): List<MediaServerConnection> {
        val seen = mutableSetOf<String>()
        return raw.mapNotNull { server ->
            val provider = server.provider.trim().lowercase(Locale.ROOT)
            if (provider != "plex" && provider != "jellyfin" && provider != "emby") return@mapNotNull null
            val id = server.id.trim()
            val url = normalizeServerUrl(server.serverUrl)
            val token = server.accessToken.trim()
            // Because of short-circuiting, an entry rejected for a blank url or token never
            // reaches `seen.add`, so it does not block a later valid entry with the same id.
            if (id.isEmpty() || url.isEmpty() || token.isEmpty() || !seen.add(id)) return@mapNotNull null
            server.copy(
                id = id,
                provider = provider,
                name = server.name.trim().ifBlank { providerLabel(provider) },
                serverUrl = url,
                accessToken = token,
                userId = server.userId.trim(),
                username = server.username.trim(),
                deviceId = server.deviceId.trim(),
                remoteServerId = server.remoteServerId.trim(),
                accountKey = server.accountKey.trim(),
                authMode = server.authMode.trim().lowercase(Locale.ROOT).let {
                    // Any other mode, including blank, falls back to "password".
                    when (it) {
                        "apikey" -> "apikey"
                        "plex" -> "plex"
                        else -> "password"
                    }
                },
                libraries = server.libraries
                    .mapNotNull { library ->
                        val libraryId = library.id.trim()
                        // Libraries without an id are dropped, and `distinctBy` then keeps the
                        // first library per trimmed id.
                        if (libraryId.isEmpty()) return@mapNotNull null
                        val kind = libraryKind(library.kind)
                        library.copy(
                            id = libraryId,
                            name = library.name.trim().ifBlank { libraryId },
                            kind = kind,
                            enabled = library.enabled && kind != "other",
                        )
                    }
                    .distinctBy { it.id },
            )
        }
    }

    fun browse(connections: List<MediaServerConnection>, favourites: List<MediaFavourite>, itemKind: String): List<MediaBrowseProvider> {
        // Any `itemKind` other than "series" filters movie libraries, but the favourites check
        // below compares the raw `itemKind`.
        val kind = if (itemKind == "series") "series" else "movies"
        return providerOrder.mapNotNull { provider ->
            val servers = connections.filter { it.enabled && it.provider == provider }.mapNotNull { server ->
                val libraries = server.libraries.filter { it.enabled && it.kind == kind }.map {
                    MediaBrowseLibrary(server.id, it.id, it.name, provider)
                }.toMutableList()
                if (favourites.any { it.connectionId == server.id && it.kind == itemKind }) {
                    // The synthetic "My List" entry goes to index 0, so a server with favourites
                    // is listed even if it has no matching library.
                    libraries.add(0, MediaBrowseLibrary(server.id, "__favourites__", "My List", provider))
                }
                // Servers with nothing to show are omitted, and so are providers with no servers.
                libraries.takeIf { it.isNotEmpty() }?.let { MediaBrowseServer(server.id, server.name, it) }
            }
            servers.takeIf { it.isNotEmpty() }?.let { MediaBrowseProvider(provider, providerLabel(provider), it) }
        }
    }

    fun upsertProgress(current: List<MediaItemProgress>, next: MediaItemProgress): List<MediaItemProgress> {
        val id = next.canonicalId.trim()
        if (id.isEmpty()) return current
        // The new entry goes first and replaces any entry with the same id, giving at most 1 + 499
        // = 500 entries.
        return listOf(next.copy(canonicalId = id)) + current.filterNot { it.canonicalId == id }.take(499)
    }

    fun toggleFavourite(current: List<MediaFavourite>, item: MediaFavourite): List<MediaFavourite> {
        val id = item.canonicalId.trim()
        if (id.isEmpty()) return current
        // An item already present is removed (every copy of it); otherwise it is prepended, with
        // the list capped at 500.
        return if (current.any { it.canonicalId == id }) current.filterNot { it.canonicalId == id }
        else listOf(item.copy(canonicalId = id)) + current.take(499)
    }

    fun mergeDiscovered(
        existing: List<MediaServerConnection>,
        discovered: List<MediaServerConnection>,
    ): List<MediaServerConnection> {
        // `associateBy` keeps the last connection when two share the same provider and remote
        // server id.
        val availableRemoteIds = existing
            .filter { it.remoteServerId.isNotBlank() }
            .associateBy { "${it.provider}:${it.remoteServerId}" }
        // Dropping keys that end in ":" skips servers with an empty account key, so their account
        // never replaces existing connections.
        val availableAccounts = discovered
            .map { "${it.provider}:${it.accountKey}" }
            .filterNot { it.endsWith(":") }
            .toSet()
        // Existing connections whose account was rediscovered are dropped in favour of the
        // discovered copies, and all others are kept.
        val unavailable = existing.filterNot { "${it.provider}:${it.accountKey}" in availableAccounts }
        val found = discovered.map { server ->
            val old = availableRemoteIds["${server.provider}:${server.remoteServerId}"] ?: return@map server
            val enabledById = old.libraries.associate { it.id to it.enabled }
            // If discovery returned no libraries, the old ones are kept; otherwise each library
            // keeps its old enabled flag where its id matches.
            val libraries = if (server.libraries.isEmpty()) old.libraries else server.libraries.map { library ->
                library.copy(enabled = enabledById[library.id] ?: library.enabled)
            }
            server.copy(id = old.id, libraries = libraries)
        }
        // Kept connections come first, so `normalize` keeps them over discovered ones that share
        // an id.
        return normalize(unavailable + found)
    }
}
