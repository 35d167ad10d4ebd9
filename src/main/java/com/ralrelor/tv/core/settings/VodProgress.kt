/*
 * Decides whether stored playback progress counts as viewed, partially watched or resumable, and
 * builds, finds and replaces progress records held in plain lists. The builders clean up raw
 * player values and stamp the current time before the entry goes to an upsert function. The upsert
 * functions return a new list instead of changing the input, so callers must store the result. The
 * viewed, partial and resume checks all use the 90% threshold, so changing it moves all three
 * cutoffs.
 */
package com.ralrelor.tv.core.settings

object VodProgress {
    /**
     * Lower bound of the partial range: with a 6000 s duration, less than 300 s of progress does
     * not count as partially watched.
     */
    const val MIN_PARTIAL_RATIO = 0.05
    const val MIN_PROGRESS_SAVE_SECONDS = 5L
    /**
     * canResume checks this before it looks at the duration, while isPartiallyWatched uses it only
     * when the duration is missing or not positive.
     */
    const val MIN_RESUME_SECONDS = 30L
    const val VIEWED_PROGRESS_RATIO = 0.9

    /**
     * Returns null when the duration is null or not positive; otherwise the result is clamped, so
     * a position past the end gives 1.0 and a negative one gives 0.0.
     */
    fun watchedFraction(positionSeconds: Long, durationSeconds: Long?): Double? {
        val duration = durationSeconds?.takeIf { it > 0 } ?: return null
        return (positionSeconds.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0)
    }

    /**
     * An explicit viewed flag wins; otherwise a 6000 s duration counts as viewed from 5400 s on,
     * and an unknown duration never counts as viewed by position alone.
     */
    fun isViewed(positionSeconds: Long, durationSeconds: Long?, viewed: Boolean): Boolean {
        if (viewed) return true
        val duration = durationSeconds?.takeIf { it > 0 } ?: return false
        return positionSeconds >= (duration * VIEWED_PROGRESS_RATIO)
    }

    /**
     * Anything viewed is excluded first; then it needs at least 5% of a known duration (300 of
     * 6000 s) or, with no usable duration, 30 s of position.
     */
    fun isPartiallyWatched(positionSeconds: Long, durationSeconds: Long?, viewed: Boolean): Boolean {
        if (viewed || isViewed(positionSeconds, durationSeconds, viewed)) return false
        val fraction = watchedFraction(positionSeconds, durationSeconds)
        return if (fraction != null) {
            fraction >= MIN_PARTIAL_RATIO && fraction < VIEWED_PROGRESS_RATIO
        } else {
            positionSeconds >= MIN_RESUME_SECONDS
        }
    }

    /**
     * Needs 30 s of progress; with no usable duration any such position can resume, otherwise it
     * must stay below the 90% viewed cutoff.
     */
    fun canResume(positionSeconds: Long, durationSeconds: Long?, viewed: Boolean): Boolean {
        if (viewed) return false
        if (positionSeconds < MIN_RESUME_SECONDS) return false
        val duration = durationSeconds?.takeIf { it > 0 } ?: return true
        return positionSeconds < (duration * VIEWED_PROGRESS_RATIO)
    }

    /**
     * Returns the first record that matches the whole key; because upsertMovie removes duplicates,
     * at most one should match.
     */
    fun findMovie(
        list: List<VodMovieProgressSnapshot>,
        playlistId: String,
        libraryId: String,
        streamId: Long,
    ): VodMovieProgressSnapshot? =
        list.firstOrNull {
            it.playlistId == playlistId && it.libraryId == libraryId && it.streamId == streamId
        }

    fun findEpisode(
        list: List<VodEpisodeProgressSnapshot>,
        playlistId: String,
        libraryId: String,
        seriesId: Long,
        episodeId: Long,
    ): VodEpisodeProgressSnapshot? =
        list.firstOrNull {
            it.playlistId == playlistId &&
                it.libraryId == libraryId &&
                it.seriesId == seriesId &&
                it.episodeId == episodeId
        }

    /**
     * Drops every record with the same key and then appends the entry, so the key appears only
     * once and the newest record sits last.
     */
    fun upsertMovie(
        list: List<VodMovieProgressSnapshot>,
        entry: VodMovieProgressSnapshot,
    ): List<VodMovieProgressSnapshot> =
        list.filter {
            !(it.playlistId == entry.playlistId && it.libraryId == entry.libraryId && it.streamId == entry.streamId)
        } + entry

    fun upsertEpisode(
        list: List<VodEpisodeProgressSnapshot>,
        entry: VodEpisodeProgressSnapshot,
    ): List<VodEpisodeProgressSnapshot> =
        list.filter {
            !(
                it.playlistId == entry.playlistId &&
                    it.libraryId == entry.libraryId &&
                    it.seriesId == entry.seriesId &&
                    it.episodeId == entry.episodeId
            )
        } + entry

    /**
     * Negative positions become 0 and non-positive durations become null; viewed is set if the
     * flag is true or the position reaches 90%; updatedAtUtc is epoch seconds.
     */
    fun buildMovie(
        playlistId: String,
        libraryId: String,
        streamId: Long,
        positionSeconds: Long,
        durationSeconds: Long?,
        viewed: Boolean,
    ): VodMovieProgressSnapshot =
        VodMovieProgressSnapshot(
            streamId = streamId,
            libraryId = libraryId,
            playlistId = playlistId,
            positionSeconds = positionSeconds.coerceAtLeast(0),
            durationSeconds = durationSeconds?.takeIf { it > 0 },
            viewed = viewed || isViewed(positionSeconds, durationSeconds, viewed),
            updatedAtUtc = System.currentTimeMillis() / 1000,
        )

    /**
     * Cleans up values the same way as buildMovie; the key also holds the series and episode IDs,
     * which findEpisode and upsertEpisode match on.
     */
    fun buildEpisode(
        playlistId: String,
        libraryId: String,
        seriesId: Long,
        episodeId: Long,
        positionSeconds: Long,
        durationSeconds: Long?,
        viewed: Boolean,
    ): VodEpisodeProgressSnapshot =
        VodEpisodeProgressSnapshot(
            episodeId = episodeId,
            seriesId = seriesId,
            libraryId = libraryId,
            playlistId = playlistId,
            positionSeconds = positionSeconds.coerceAtLeast(0),
            durationSeconds = durationSeconds?.takeIf { it > 0 },
            viewed = viewed || isViewed(positionSeconds, durationSeconds, viewed),
            updatedAtUtc = System.currentTimeMillis() / 1000,
        )
}
