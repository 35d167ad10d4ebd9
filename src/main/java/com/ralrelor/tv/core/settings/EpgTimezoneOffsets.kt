package com.ralrelor.tv.core.settings

import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import kotlin.math.roundToLong

/**
 * Per-channel and per-category EPG time offsets for the Live TV guide. A channel-level
 * offset wins over its category's offset.
 *
 * All values are stored as hours in [-MAX_OFFSET_HOURS, +MAX_OFFSET_HOURS], snapped to
 * [STEP_HOURS] increments. A zero offset is modeled as absence from the map.
 */
object EpgTimezoneOffsets {
    /** Largest offset magnitude allowed, in hours. */
    const val MAX_OFFSET_HOURS = 14.0

    /** Smallest snap increment for offset values, in hours (30 minutes). */
    const val STEP_HOURS = 0.5

    private const val MS_PER_HOUR = 3_600_000L

    fun channelKey(libraryId: String, playlistId: String, streamId: Long): String =
        "$libraryId:$playlistId:$streamId"

    fun channelKey(stream: LiveStreamEntity): String =
        channelKey(stream.library_id, stream.playlist_id ?: "", stream.stream_id)

    fun categoryKey(libraryId: String, playlistId: String, categoryId: Long): String =
        "$libraryId:$playlistId:$categoryId"

    /**
     * Example: 5.5 h → 19,800,000 ms, and -0.5 h → -1,800,000 ms.
     */
    fun offsetMs(hours: Double): Long = (hours * MS_PER_HOUR).roundToLong()

    /** Resolve the effective offset (channel override > category override > none), in hours. */
    fun resolveOffsetHours(
        stream: LiveStreamEntity,
        channelOffsets: Map<String, Double>?,
        categoryOffsets: Map<String, Double>?,
    ): Double {
        // Any channel entry wins, even one holding 0.0. The category offset is consulted only when
        // the channel key is absent.
        channelOffsets?.get(channelKey(stream))?.let { return it }
        val categoryId = stream.category_id
        if (categoryId != null) {
            categoryOffsets?.get(categoryKey(stream.library_id, stream.playlist_id ?: "", categoryId))
                ?.let { return it }
        }
        return 0.0
    }

    fun resolveOffsetMs(
        stream: LiveStreamEntity,
        channelOffsets: Map<String, Double>?,
        categoryOffsets: Map<String, Double>?,
    ): Long = offsetMs(resolveOffsetHours(stream, channelOffsets, categoryOffsets))

    /** Returns a copy of [program] with its start/end shifted by [offsetMs]; no-op when zero. */
    fun shift(program: EpgProgramEntity, offsetMs: Long): EpgProgramEntity {
        if (offsetMs == 0L) return program
        return program.copy(start_utc = program.start_utc + offsetMs, end_utc = program.end_utc + offsetMs)
    }

    fun shiftAll(list: List<EpgProgramEntity>, offsetMs: Long): List<EpgProgramEntity> {
        // Returns the same list instance when there is nothing to shift.
        if (offsetMs == 0L || list.isEmpty()) return list
        return list.map { shift(it, offsetMs) }
    }

    /** Snap [hours] to [STEP_HOURS] and clamp into +/-[MAX_OFFSET_HOURS]. Zero stays zero. */
    fun clamp(hours: Double): Double {
        // Rounds to the nearest half hour, e.g. 5.3 / 0.5 = 10.6 → 11 × 0.5 = 5.5. Ties round
        // toward positive infinity: -5.25 gives -5.0. NaN makes roundToLong throw.
        val snapped = ((hours / STEP_HOURS).roundToLong() * STEP_HOURS)
        return snapped.coerceIn(-MAX_OFFSET_HOURS, MAX_OFFSET_HOURS)
    }

    /** Keep well-formed keys with a non-zero, clamped offset; drop malformed or zero entries. */
    fun normalize(raw: Map<String, Double>?): Map<String, Double> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return buildMap {
            for ((key, hours) in raw) {
                if (!key.contains(':')) continue
                val clamped = clamp(hours)
                // Zero is stored as absence, so a channel without a non-zero offset falls through
                // to its category in resolveOffsetHours.
                if (clamped != 0.0) put(key, clamped)
            }
        }
    }

    fun withChannelOffset(
        existing: Map<String, Double>,
        stream: LiveStreamEntity,
        hours: Double,
    ): Map<String, Double> = withOffset(existing, channelKey(stream), hours)

    fun withCategoryOffset(
        existing: Map<String, Double>,
        libraryId: String,
        playlistId: String,
        categoryId: Long,
        hours: Double,
    ): Map<String, Double> = withOffset(existing, categoryKey(libraryId, playlistId, categoryId), hours)

    private fun withOffset(existing: Map<String, Double>, key: String, hours: Double): Map<String, Double> {
        val clamped = clamp(hours)
        return buildMap {
            putAll(existing)
            // Setting zero removes the key, which lets a category offset apply to that channel
            // again.
            if (clamped == 0.0) remove(key) else put(key, clamped)
        }
    }
}
