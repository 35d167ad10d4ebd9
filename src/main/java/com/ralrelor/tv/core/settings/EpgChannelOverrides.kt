/*
 * Picks the EPG channel id a live stream's guide should use, with user choices stored in a map
 * keyed by library, playlist and stream id. resolveChannelEpgKey prefers a non-blank stored value,
 * then the stream's EPG id, then its stream id. withOverride and normalize keep the map free of
 * blank entries.
 */
package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/**
 * Per-channel EPG program-list mapping for the Live TV guide. Users can pick a
 * different EPG channel id per channel.
 */
object EpgChannelOverrides {
    fun overrideKey(libraryId: String, playlistId: String, streamId: Long): String =
        "$libraryId:$playlistId:$streamId"

    /**
     * A null playlist id becomes an empty segment, so library "lib" and stream 42 give "lib::42".
     */
    fun overrideKey(stream: LiveStreamEntity): String =
        overrideKey(stream.library_id, stream.playlist_id ?: "", stream.stream_id)

    /** Default guide key before any user override (EPG channel id or stream id). */
    fun defaultChannelEpgKey(stream: LiveStreamEntity): String =
        stream.epg_channel_id?.takeIf { it.isNotBlank() } ?: stream.stream_id.toString()

    fun resolveChannelEpgKey(stream: LiveStreamEntity, overrides: Map<String, String>?): String {
        val override = overrides?.get(overrideKey(stream))?.trim()
        if (!override.isNullOrEmpty()) return override
        return defaultChannelEpgKey(stream)
    }

    fun normalize(raw: Map<String, String>?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return buildMap {
            for ((key, epgChannelId) in raw) {
                // Keys without ':' cannot come from overrideKey, so they are skipped.
                if (!key.contains(':')) continue
                val trimmed = epgChannelId.trim()
                if (trimmed.isEmpty()) continue
                put(key, trimmed)
            }
        }
    }

    fun withOverride(
        existing: Map<String, String>,
        stream: LiveStreamEntity,
        epgChannelId: String?,
    ): Map<String, String> {
        val key = overrideKey(stream)
        val nextId = epgChannelId?.trim().orEmpty()
        val default = defaultChannelEpgKey(stream)
        return buildMap {
            putAll(existing)
            when {
                // Choosing the default, e.g. "42" for stream 42 with no EPG id, deletes the entry
                // instead of storing it.
                nextId.isEmpty() || nextId == default -> remove(key)
                else -> put(key, nextId)
            }
        }
    }
}
