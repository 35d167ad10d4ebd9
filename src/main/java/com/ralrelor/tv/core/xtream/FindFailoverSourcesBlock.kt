package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.player.FailoverSource

/**
 * Find alternative live streams carrying the SAME channel as [current], across
 * every library and every enabled playlist, so the player can fail over to another
 * provider instead of staying on a dead stream.
 *
 * The shared key is the resolved EPG channel key
 * (via [com.ralrelor.tv.core.settings.EpgChannelOverrides.resolveChannelEpgKey]). Candidates come from the
 * EPG lookup ([com.ralrelor.tv.core.data.db.LiveDao.getStreamsByEpgChannelId]) plus the streams whose
 * manual override maps to the same key. Streams of other libraries rank before those of the
 * current library, then endpoint order, then playlist order, then name for determinism.
 * The current stream itself is excluded.
 */
internal class FindFailoverSourcesBlock(
    private val settings: com.ralrelor.tv.core.settings.AppSettings,
    private val current: LiveStreamEntity,
    private val owner: LiveRepository,
) {

    suspend fun findSources(): List<FailoverSource> {
        val overrides = settings.epgChannelIdOverrides
        val key = com.ralrelor.tv.core.settings.EpgChannelOverrides.resolveChannelEpgKey(current, overrides)
        // A key equal to the bare stream id is not treated as a shared channel key, so no sources
        // are returned.
        if (key.isBlank() || key == current.stream_id.toString()) return emptyList()

        // Enabled playlists: ids for the fallback gate + endpoint rank maps for ordering.
        val enabledIds = HashSet<String>()
        val playlistEndpointLabel = HashMap<String, String>()
        val endpointOrder = HashMap<String, Int>()
        val playlistOrder = HashMap<String, Int>()
        settings.endpoints.forEachIndexed { ei, ep ->
            ep.playlists.forEachIndexed { pi, pl ->
                if (pl.enabled) {
                    enabledIds.add(pl.id)
                    val epLabel = ep.label.ifBlank { "" }
                    val plLabel = pl.label.ifBlank { "" }
                    // Example: endpoint "Home" with playlist "Sports" gives "Home · Sports"; equal
                    // labels give "Home"; if both are blank, the playlist id is used.
                    val combined = when {
                        epLabel.isNotBlank() && plLabel.isNotBlank() && plLabel != epLabel -> "$epLabel · $plLabel"
                        epLabel.isNotBlank() -> epLabel
                        plLabel.isNotBlank() -> plLabel
                        else -> pl.id
                    }
                    playlistEndpointLabel[pl.id] = combined
                    // Ranks are positions in settings, so earlier endpoints and playlists sort
                    // first; disabled playlists get no entry and are filtered out later.
                    endpointOrder[pl.id] = ei
                    playlistOrder[pl.id] = pi
                }
            }
        }

        // Candidate pool by the same key, then collapse (library, stream) dupes
        // across the two queries.
        val cands = owner.dao.getStreamsByEpgChannelId(key)
        // Also include channels that matched this EPG key via a manual override.
        // Override keys are colon-separated: library id first, stream id last.
        val extraCands = overrides.entries
            .filter { it.value.trim() == key }
            .mapNotNull { (streamKey, _) ->
                val parts = streamKey.split(":")
                // Keys with fewer than three parts, or a non-numeric last part, are skipped.
                if (parts.size < 3) return@mapNotNull null
                val libId = parts[0]
                val streamId = parts.last().toLongOrNull() ?: return@mapNotNull null
                owner.dao.getStream(libId, streamId)
            }
        // distinctBy keeps the first occurrence, so rows from the EPG query win over override
        // rows.
        val all = (cands + extraCands).distinctBy { it.library_id to it.stream_id }
        // Each candidate is re-checked against its own resolved key, because an override can map
        // an EPG-matched stream elsewhere. The current stream and streams without an enabled
        // playlist are then dropped.
        return all
            .asSequence()
            .filter { com.ralrelor.tv.core.settings.EpgChannelOverrides.resolveChannelEpgKey(it, overrides) == key }
            .filterNot { it.library_id == current.library_id && it.stream_id == current.stream_id }
            .filter { it.playlist_id != null && it.playlist_id in enabledIds }
            .sortedWith(
                compareBy<LiveStreamEntity>(
                    FailoverLibraryMatch(current.library_id),
                    FailoverEndpointRank(endpointOrder),
                    FailoverPlaylistRank(playlistOrder),
                    FailoverNameKey,
                ),
            )
            .map {
                // Non-null is guaranteed by the enabled-playlist filter above.
                val plid = it.playlist_id!!
                // label falls back to the playlist id if no label was recorded.
                FailoverSource(
                    libraryId = it.library_id,
                    playlistId = plid,
                    streamId = it.stream_id,
                    label = playlistEndpointLabel[plid] ?: plid,
                    streamName = it.name,
                )
            }
            .toList()
    }
}
