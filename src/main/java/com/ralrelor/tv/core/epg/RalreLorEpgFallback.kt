/*
 * Fills in guide programmes for one channel group from an external fallback source, but only when
 * more than half of a sample of the group's channels has no current programme.
 * maybeFillMissingGuide runs each call on the IO dispatcher behind one mutex and hands off to
 * fillLocked. fillLocked reads settings, checks the per-group throttle and builds a deduplicated
 * channel list with tvg ids and timezone offsets. It then samples that list and fetches the ids in
 * chunks, dropping fetched programmes that overlap rows from other sources before replacing this
 * source's rows. Only a run in which no request failed stamps the throttle time into settings, so
 * a partial run is tried again on the next call.
 */
package com.ralrelor.tv.core.epg

import android.util.Log
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Opt-in fallback that fills missing guide data for a channel group from the
 * fallback EPG service.
 *
 * Up to ten sampled channels decide whether a request is made; a group that was
 * fetched completely is not fetched again for three hours.
 */
class RalreLorEpgFallback(
    private val epgRepository: EpgRepository,
    private val settingsRepository: SettingsRepository,
    private val client: RalreLorEpgClient = RalreLorEpgClient(),
) {
    /**
     * Because of this lock, calls on one instance never overlap, so the throttle read in
     * fillLocked and the stamp written by stampThrottle cannot interleave between calls.
     */
    private val mutex = Mutex()

    /**
     * Returns true only when at least one programme was written; empty input, every skip and any
     * caught failure give false. Without groupKey the category id is used as text, so categoryId
     * 42 with playlist "p" is throttled under "p:42".
     */
    suspend fun maybeFillMissingGuide(
        playlistId: String?,
        categoryId: Long,
        streams: List<LiveStreamEntity>,
        groupKey: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean = withContext(Dispatchers.IO) {
        if (streams.isEmpty()) return@withContext false
        mutex.withLock {
            try {
                fillLocked(playlistId, groupKey ?: categoryId.toString(), streams, nowMs)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine still stops; any other error is logged
                // and turned into false.
                if (t is CancellationException) throw t
                log("failed group=${groupKey ?: categoryId}: ${t.message ?: t::class.java.simpleName}")
                PerfLog.event(
                    "OmniEpgFallback.failed",
                    "group" to (groupKey ?: categoryId),
                    "error" to (t.message ?: t::class.java.simpleName),
                )
                false
            }
        }
    }

    private suspend fun fillLocked(
        playlistId: String?,
        groupKey: String,
        streams: List<LiveStreamEntity>,
        nowMs: Long,
    ): Boolean {
        log("check group=$groupKey channels=${streams.size}")
        val settings = settingsRepository.load()
        if (!settings.omniEpgFallbackEnabled) {
            log("skip group=$groupKey: disabled in Settings → EPG")
            return false
        }
        val key = throttleKey(playlistId, groupKey)
        // Stamps are stored in seconds and a missing key reads as 0, so a group never fetched
        // always passes. Example: stamp 3,600 s and now 7,200,000 ms give an age of 3,600,000 ms,
        // below THROTTLE_MS of 10,800,000, so the call skips with 120min left.
        val last = settings.omniEpgGroupFetchedUtc[key] ?: 0L
        val age = nowMs - last * 1000L
        if (age < THROTTLE_MS) {
            log("skip group=$key: throttled, ${(THROTTLE_MS - age) / 60_000L}min left")
            PerfLog.event("OmniEpgFallback.throttled", "group" to key)
            return false
        }

        // Keep first-seen channel order because it also defines the sample and
        // the outbound id list.
        val channels = ArrayList<ChannelEntry>(streams.size)
        val seen = HashSet<String>(streams.size)
        for (stream in streams) {
            // Streams are deduplicated by library and stream id, not by tvg id, so two streams can
            // add the same tvg id; streams with no effective tvg id are left out.
            if (!seen.add("${stream.library_id}:${stream.stream_id}")) continue
            val tvgId = effectiveTvgId(stream, settings.epgChannelIdOverrides) ?: continue
            channels += ChannelEntry(
                tvgId = tvgId,
                offsetMs = EpgTimezoneOffsets.resolveOffsetMs(
                    stream = stream,
                    channelOffsets = settings.epgChannelTimezoneOffsets,
                    categoryOffsets = settings.epgCategoryTimezoneOffsets,
                ),
            )
        }
        if (channels.isEmpty()) {
            log("skip group=$groupKey: none of the ${streams.size} channels has a tvg id")
            return false
        }

        val sample = channels.take(SAMPLE_SIZE)
        val missingCount = countWithoutCurrentProgramme(sample, nowMs)
        // A fetch needs strictly more than half of the sample to be missing: with 10 sampled, 5
        // missing skips and 6 fetch; with 3 sampled, 2 missing fetch.
        if (missingCount * 2 <= sample.size) {
            log("skip group=$groupKey: only $missingCount/${sample.size} sampled channels lack a current programme")
            return false
        }

        // distinct removes tvg ids shared by several streams, so each id is requested once.
        val fetchIds = channels.map { it.tvgId }.distinct()
        log(
            "fetch group=$groupKey: $missingCount/${sample.size} sampled channels lack EPG; " +
                "requesting ${fetchIds.size} tvg ids from https://guide-service.example/lic/epg.php",
        )
        PerfLog.event(
            "OmniEpgFallback.fetch",
            "group" to groupKey,
            "sampleMissing" to "$missingCount/${sample.size}",
            "ids" to fetchIds.size,
        )

        var wrote = 0
        var requestFailed: Exception? = null
        // Ids go out 500 per request, so 1,203 ids make requests of 500, 500 and 203. A failed
        // request stops the loop, while rows written for earlier chunks stay.
        for (chunk in fetchIds.chunked(500)) {
            val channelResponses = try {
                client.fetch(chunk)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                requestFailed = e
                break
            }
            val filled = LinkedHashMap<String, List<EpgProgramEntity>>(channelResponses.size)
            // One query per chunk; rows written by this source are excluded so
            // older fallback data does not block a refresh.
            val peerRows = epgRepository.programmesInRangeExceptSource(
                channelIds = channelResponses.map { it.channelId },
                fromUtc = nowMs - KEEP_PAST_MS,
                toUtc = nowMs + RESPONSE_WINDOW_MS,
                excludeSourceId = SOURCE_ID,
            )
            for (response in channelResponses) {
                // Other sources are checked from two hours ago to four hours ahead. The overlap
                // test is strict, so a peer ending at 11:00 does not block a fetched programme
                // starting at 11:00.
                val peers = peerRows[response.channelId].orEmpty()
                filled[response.channelId] = response.toEntities(nowMs)
                    .filter { mine ->
                        // Drop programmes that overlap a row from another source.
                        peers.none { peer ->
                            peer.start_utc < mine.end_utc && peer.end_utc > mine.start_utc
                        }
                    }
            }
            // A channel whose programmes were all filtered out is still passed, with an empty
            // list.
            if (filled.isNotEmpty()) {
                wrote += epgRepository.replaceChannelProgrammes(SOURCE_ID, filled)
            }
        }
        // After a request failure the throttle is not stamped, and the result is true if earlier
        // chunks wrote anything.
        requestFailed?.let { failure ->
            log("request failed group=$groupKey: ${failure.message ?: failure::class.java.simpleName}")
            PerfLog.event(
                "OmniEpgFallback.httpFailed",
                "group" to groupKey,
                "error" to (failure.message ?: failure::class.java.simpleName),
            )
            val httpDetail = "wrote $wrote programme(s); will retry next open"
            log("partial group=$groupKey: $httpDetail")
            return wrote > 0
        }

        stampThrottle(key, nowMs)
        log("done group=$groupKey: wrote $wrote programme(s); throttled for 3h")
        PerfLog.event("OmniEpgFallback.done", "group" to groupKey, "inserted" to wrote)
        return wrote > 0
    }

    private suspend fun countWithoutCurrentProgramme(
        sample: List<ChannelEntry>,
        nowMs: Long,
    ): Int {
        // Sample channels are grouped by timezone offset, and each group gets one lookup at nowMs
        // minus that offset.
        val byOffset = HashMap<Long, MutableList<String>>(2)
        for (entry in sample) {
            byOffset.getOrPut(entry.offsetMs) { ArrayList() } += entry.tvgId
        }
        // Channels sharing a timezone offset are looked up together; a failed
        // lookup counts all of its channels as missing.
        var missing = 0
        for ((offset, ids) in byOffset) {
            val current = try {
                epgRepository.currentForChannels(ids.distinct(), nowMs - offset)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed lookup returns an empty map, so every channel in that offset group
                // counts as missing.
                emptyMap()
            }
            // The count is taken over ids before deduplication, so a tvg id sampled twice and
            // absent from the result counts twice.
            missing += ids.count { it !in current }
        }
        return missing
    }

    /**
     * Source times are in seconds and become milliseconds here. Programmes are dropped if the
     * trimmed title is blank, either time is zero or negative, the end is not after the start, or
     * the programme ended more than two hours before nowMs.
     */
    private fun RalreLorEpgChannel.toEntities(
        nowMs: Long,
    ): List<EpgProgramEntity> = programmes.mapNotNull { programme ->
        val title = programme.title.trim()
        if (title.isEmpty() || programme.startUtc <= 0L || programme.stopUtc <= 0L) {
            return@mapNotNull null
        }
        val start = programme.startUtc * 1_000L
        val end = programme.stopUtc * 1_000L
        if (end <= start || end <= nowMs - KEEP_PAST_MS) return@mapNotNull null
        EpgProgramEntity(
            channel_id = channelId,
            title = title,
            description = programme.description?.trim()?.takeIf { it.isNotEmpty() },
            start_utc = start,
            end_utc = end,
            source_id = SOURCE_ID,
            priority = PRIORITY,
        )
    }

    /**
     * The group's stamp is set to the current time in seconds, and only the 500 most recent stamps
     * are kept, sorted newest first, so the oldest groups lose their throttle first.
     */
    private suspend fun stampThrottle(key: String, nowMs: Long) {
        settingsRepository.patch { current ->
            val map = LinkedHashMap(current.omniEpgGroupFetchedUtc)
            map[key] = nowMs / 1_000L
            val bounded = map.entries
                .sortedByDescending { it.value }
                .take(THROTTLE_MAP_LIMIT)
                .associateTo(LinkedHashMap()) { (k, v) -> k to v }
            current.copy(omniEpgGroupFetchedUtc = bounded)
        }
    }

    private data class ChannelEntry(val tvgId: String, val offsetMs: Long)

    companion object {
        const val SOURCE_ID = "ralrelor"
        const val SOURCE_LABEL = "RalreLor"
        const val PRIORITY = -1
        const val SAMPLE_SIZE = 10
        const val THROTTLE_MS = 3 * 60 * 60 * 1_000L
        private const val THROTTLE_MAP_LIMIT = 500
        // Programmes that ended within the last two hours are kept; rows from
        // other sources are checked up to four hours ahead.
        private const val KEEP_PAST_MS = 2 * 60 * 60 * 1_000L
        private const val RESPONSE_WINDOW_MS = 4 * 60 * 60 * 1_000L
        private const val LOG_TAG = "OmniEpg"

        internal fun log(message: String) {
            Log.i(LOG_TAG, message)
        }

        /**
         * A null playlist id becomes an empty prefix, giving keys such as ":42".
         */
        private fun throttleKey(playlistId: String?, groupKey: String): String =
            "${playlistId.orEmpty()}:$groupKey"

        private fun effectiveTvgId(
            stream: LiveStreamEntity,
            overrides: Map<String, String>,
        ): String? {
            // A non-blank override wins over the stream's own epg_channel_id. A blank override
            // falls back to that id, and a blank id gives null.
            val pinned = overrides[EpgChannelOverrides.overrideKey(stream)]?.trim().orEmpty()
            if (pinned.isNotEmpty()) return pinned
            return stream.epg_channel_id?.trim()?.takeIf { it.isNotEmpty() }
        }
    }
}
