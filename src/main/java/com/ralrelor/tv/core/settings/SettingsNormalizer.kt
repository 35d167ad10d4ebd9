/*
 * Cleans up stored app settings and resolves which endpoint and playlist ids other code should
 * use. normalize fills empty endpoint and playlist lists with generated defaults, trims text
 * fields, clears dangling customization links, picks a valid last playlist, clamps numeric
 * settings and hands several maps to helper normalizers before UserPlaylists.ensureAllDefaults
 * runs. The lookup helpers scan endpoints in list order and fall back to lastPlaylistId or the
 * first endpoint when the requested id is missing. VOD library keys join endpoint and playlist ids
 * with "::", and endpointIdFromVodLibrary splits them back.
 */
package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import java.util.UUID

object SettingsNormalizer {

    fun normalize(raw: AppSettings): AppSettings {
        // An empty endpoint list becomes one generated endpoint that skips the per-endpoint
        // mapping below, so its epgPlaylistId stays null.
        val endpoints = if (raw.endpoints.isEmpty()) {
            listOf(defaultEndpoint())
        } else {
            raw.endpoints.map { endpoint ->
                val endpointType = PlaylistType.fromStorageId(endpoint.type)
                // Blank ids get a fresh random UUID, so normalizing the same blank input twice
                // yields different ids.
                var playlists = endpoint.playlists.map { playlist ->
                    playlist.copy(
                        id = playlist.id.ifBlank { UUID.randomUUID().toString() },
                        username = playlist.username.trim(),
                    )
                }
                if (playlists.isEmpty()) {
                    playlists = listOf(
                        XtreamPlaylistEntry(id = UUID.randomUUID().toString(), label = "Default"),
                    )
                }
                // M3U and Stalker endpoints keep only their first playlist, forced to enabled; any
                // further playlists are dropped.
                if (endpointType == PlaylistType.M3U || endpointType == PlaylistType.STALKER) {
                    playlists = listOf(playlists.first().copy(enabled = true))
                }
                // An existing epgPlaylistId is kept even if it matches no playlist; only null
                // falls back to the first playlist id.
                endpoint.copy(
                    id = endpoint.id.ifBlank { UUID.randomUUID().toString() },
                    portalUrl = endpoint.portalUrl.trim(),
                    playlists = playlists,
                    type = endpointType.storageId,
                    m3uUrl = endpoint.m3uUrl.trim(),
                    macAddress = endpoint.macAddress.trim(),
                    epgPlaylistId = endpoint.epgPlaylistId ?: playlists.firstOrNull()?.id,
                )
            }
        }
        // The set spans all endpoints, so a playlist may copy customizations from a playlist on
        // another endpoint.
        val endpointPlaylistIds = endpoints.flatMap { it.playlists }.map { it.id }.toSet()
        val endpointsNormalized = endpoints.map { endpoint ->
            endpoint.copy(
                playlists = endpoint.playlists.map { playlist ->
                    val source = playlist.copyCustomizationsFrom
                    // A link survives only if it names a different playlist that exists;
                    // self-links and unknown ids become null.
                    if (source != null && source != playlist.id && source in endpointPlaylistIds) {
                        playlist
                    } else {
                        playlist.copy(copyCustomizationsFrom = null)
                    }
                },
            )
        }
        // The stored selection is kept if any endpoint still has it; otherwise the first enabled
        // playlist of the first endpoint wins, then that endpoint's first playlist. Later
        // endpoints are never used as a fallback.
        val lastPlaylistId = raw.lastPlaylistId?.takeIf { selectedId ->
            endpointsNormalized.any { endpoint -> endpoint.playlists.any { it.id == selectedId } }
        } ?: endpointsNormalized.firstOrNull()?.playlists?.firstOrNull { it.enabled }?.id
            ?: endpointsNormalized.firstOrNull()?.playlists?.firstOrNull()?.id
        // The fetched-time map keeps only keys containing a colon with positive timestamps, then
        // the 500 newest by value.
        val result = raw.copy(
            endpoints = endpointsNormalized,
            lastPlaylistId = lastPlaylistId,
            cacheTtlSeconds = raw.cacheTtlSeconds.coerceAtLeast(0),
            liveTimeshiftEnabled = raw.liveTimeshiftEnabled,
            liveDiskBufferMb = when {
                // Zero or negative turns the buffer off; positive values are clamped, so 8 becomes
                // 16 and 4096 becomes 2048.
                raw.liveDiskBufferMb <= 0 -> 0
                else -> raw.liveDiskBufferMb.coerceIn(16, 2048)
            },
            cloudMaxTotalSizeMb = raw.cloudMaxTotalSizeMb.coerceIn(100, 1024 * 1024),
            playbackVolume = raw.playbackVolume.coerceIn(0f, 1f),
            videoPresentationMode = VideoPresentationMode.fromStorageId(raw.videoPresentationMode).storageId,
            epgRetentionDaysPast = raw.epgRetentionDaysPast.coerceIn(0, 30),
            epgRetentionDaysFuture = raw.epgRetentionDaysFuture.coerceIn(1, 30),
            epgChannelIdOverrides = EpgChannelOverrides.normalize(raw.epgChannelIdOverrides),
            epgChannelTimezoneOffsets = EpgTimezoneOffsets.normalize(raw.epgChannelTimezoneOffsets),
            epgCategoryTimezoneOffsets = EpgTimezoneOffsets.normalize(raw.epgCategoryTimezoneOffsets),
            omniEpgGroupFetchedUtc = raw.omniEpgGroupFetchedUtc
                .filterKeys { key -> key.contains(':') }
                .filterValues { it > 0L }
                .entries
                .sortedByDescending { it.value }
                .take(500)
                .associate { it.key to it.value },
            groupIcons = GroupIcons.normalize(raw.groupIcons),
            streamFailoverBufferThreshold = raw.streamFailoverBufferThreshold.coerceIn(1, 20),
            streamFailoverBufferWindowSeconds = raw.streamFailoverBufferWindowSeconds.coerceIn(15, 600),
            streamFailoverLoadTimeoutSeconds = raw.streamFailoverLoadTimeoutSeconds.coerceIn(2, 60),
            tvTextSizeTier = TvTextSizeTier.fromStorageId(raw.tvTextSizeTier).storageId,
            mediaServers = MediaServerSettings.normalize(raw.mediaServers),
            mediaFavourites = raw.mediaFavourites.filter { it.canonicalId.isNotBlank() }.take(500),
            mediaItemProgress = raw.mediaItemProgress.filter { it.canonicalId.isNotBlank() }.take(500),
        )
        // Defaults are ensured last so they see the final endpoint and playlist lists.
        return UserPlaylists.ensureAllDefaults(result)
    }

    fun effectiveAccountId(settings: AppSettings, accountId: String?): String? =
        UserPlaylists.effectiveAccountId(settings, accountId)

    /** Returns the effective account id paired with the id of the endpoint that holds it. */
    fun effectiveLayoutIds(settings: AppSettings, accountId: String?): Pair<String, String>? {
        val pid = effectiveAccountId(settings, accountId) ?: return null
        // The endpoint is looked up by the effective id first, then by the raw accountId; null if
        // neither matches.
        val endpoint = settings.endpoints.firstOrNull { ep ->
            ep.playlists.any { it.id == pid }
        } ?: settings.endpoints.firstOrNull { ep ->
            ep.playlists.any { it.id == accountId }
        } ?: return null
        return pid to endpoint.id
    }

    private fun defaultEndpoint(): XtreamEndpointEntry {
        val endpointId = UUID.randomUUID().toString()
        val playlistId = UUID.randomUUID().toString()
        return XtreamEndpointEntry(
            id = endpointId,
            label = "Default server",
            playlists = listOf(
                XtreamPlaylistEntry(
                    id = playlistId,
                    label = "Default",
                    enabled = true,
                ),
            ),
            epgPlaylistId = null,
        )
    }

    /**
     * Uses playlistId or else lastPlaylistId; with no match it returns the first endpoint's id, or
     * "legacy" when there are no endpoints.
     */
    fun resolveLibraryId(settings: AppSettings, playlistId: String?): String {
        val effectivePlaylistId = playlistId ?: settings.lastPlaylistId
        if (effectivePlaylistId != null) {
            for (endpoint in settings.endpoints) {
                if (endpoint.playlists.any { it.id == effectivePlaylistId }) {
                    return endpoint.id
                }
            }
        }
        return settings.endpoints.firstOrNull()?.id ?: "legacy"
    }

    /**
     * A found account gives a key such as "e1::p1"; otherwise the plain endpoint id or "legacy" is
     * returned.
     */
    fun resolveVodLibraryId(settings: AppSettings, playlistId: String?): String {
        val account = findAccount(settings, playlistId)
        return if (account != null) {
            vodLibraryKey(account.first.id, account.second.id)
        } else {
            resolveLibraryId(settings, playlistId)
        }
    }

    fun vodLibraryKey(endpointId: String, playlistId: String): String = "$endpointId::$playlistId"

    /**
     * Ids without "::" come back whole, so plain ids from resolveLibraryId pass through unchanged.
     */
    fun endpointIdFromVodLibrary(libraryId: String): String =
        libraryId.substringBefore("::", missingDelimiterValue = libraryId)

    fun findAccount(
        settings: AppSettings,
        playlistId: String?,
    ): Pair<XtreamEndpointEntry, XtreamPlaylistEntry>? {
        // lastPlaylistId is used only when playlistId is null; the first match in endpoint order
        // wins.
        val id = playlistId ?: settings.lastPlaylistId ?: return null
        for (endpoint in settings.endpoints) {
            endpoint.playlists.firstOrNull { it.id == id }?.let { return endpoint to it }
        }
        return null
    }

    /**
     * Returns at most one playlist id per selected endpoint. A blank endpointId means all
     * endpoints; an unknown one gives an empty list.
     */
    fun playlistIdsForSync(
        endpoints: List<XtreamEndpointEntry>,
        endpointId: String?,
        lastPlaylistId: String?,
    ): List<String> {
        val scoped = !endpointId.isNullOrBlank()
        val selected = if (scoped) endpoints.filter { it.id == endpointId } else endpoints
        return selected.mapNotNull { endpoint ->
            val accounts = endpoint.playlists.filter { it.enabled }.ifEmpty {
                if (scoped) endpoint.playlists else emptyList()
            }
            // lastPlaylistId wins if it is a candidate, else the first candidate: enabled [a, b]
            // with last b gives b.
            accounts.firstOrNull { it.id == lastPlaylistId }?.id ?: accounts.firstOrNull()?.id
        }
    }
}
