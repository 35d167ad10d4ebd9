package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(rows: List<EpgChannelEntity>)

    /**
     * IGNORE keeps the existing row on a key clash. A changed program is not updated unless its
     * old row is deleted first.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPrograms(rows: List<EpgProgramEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSourceMeta(row: EpgSourceMetaEntity)

    @Query("SELECT * FROM epg_source_meta WHERE source_id = :sourceId")
    suspend fun getSourceMeta(sourceId: String): EpgSourceMetaEntity?

    @Query("DELETE FROM epg_programs WHERE source_id = :sourceId")
    suspend fun deleteAllForSource(sourceId: String)

    @Query("DELETE FROM epg_programs WHERE channel_id = :channelId AND source_id = :sourceId")
    suspend fun deleteForSource(channelId: String, sourceId: String)

    /**
     * Removes channel rows only. Their programs stay and then appear in
     * listOrphanProgrammeChannels.
     */
    @Query("DELETE FROM epg_channels WHERE source_id = :sourceId")
    suspend fun deleteChannelsForSource(sourceId: String)

    /**
     * Currently on + upcoming programs across a set of channels.
     */
    @Query(
        "SELECT * FROM epg_programs " +
        "WHERE channel_id IN (:channelIds) AND end_utc > :atUtc " +
        "ORDER BY channel_id ASC, start_utc ASC",
    )
    /**
     * There is no upper time bound, no limit and no source filter. It matches the airing program
     * and every later one, from every source.
     */
    suspend fun currentForChannels(channelIds: List<String>, atUtc: Long): List<EpgProgramEntity>

    /** Programs overlapping the [fromUtc, toUtc] window. */
    @Query(
        "SELECT * FROM epg_programs " +
        "WHERE channel_id IN (:channelIds) " +
        "AND end_utc > :fromUtc AND start_utc < :toUtc " +
        "ORDER BY channel_id ASC, start_utc ASC",
    )
    /**
     * Both bounds are strict. With a window of 100–200, a program running 50–100 is excluded and
     * one running 190–250 is included.
     */
    suspend fun rangeForChannels(channelIds: List<String>, fromUtc: Long, toUtc: Long): List<EpgProgramEntity>

    @Query(
        "SELECT * FROM epg_programs " +
        "WHERE channel_id = :channelId " +
        "AND end_utc > :sinceUtc " +
        "ORDER BY start_utc ASC LIMIT :limit",
    )
    suspend fun upcomingForChannel(
        channelId: String,
        sinceUtc: Long,
        limit: Int,
    ): List<EpgProgramEntity>

    /**
     * Programs that ended at or before [beforeUtc], most recent first.
     */
    @Query(
        "SELECT * FROM epg_programs " +
        "WHERE channel_id = :channelId " +
        "AND end_utc <= :beforeUtc " +
        "ORDER BY start_utc DESC LIMIT :limit",
    )
    /**
     * Filters on stop but orders by start, so the limit keeps the most recently started programs
     * that have finished.
     */
    suspend fun pastForChannel(
        channelId: String,
        beforeUtc: Long,
        limit: Int,
    ): List<EpgProgramEntity>

    /** Deletes up to [limit] programs that ended before [olderThanUtc] and
     *  returns the number of rows removed. */
    @Query(
        "DELETE FROM epg_programs WHERE rowid IN (" +
        "SELECT rowid FROM epg_programs WHERE end_utc < :olderThanUtc LIMIT :limit)",
    )
    /**
     * Each call removes at most limit rows. Repeat until it returns fewer than limit to clear
     * everything older.
     */
    suspend fun deleteOlderThanBatch(olderThanUtc: Long, limit: Int): Int

    /** Deletes up to [limit] programs that start after [newerThanUtc] and
     *  returns the number of rows removed. */
    @Query(
        "DELETE FROM epg_programs WHERE rowid IN (" +
        "SELECT rowid FROM epg_programs WHERE start_utc > :newerThanUtc LIMIT :limit)",
    )
    suspend fun deleteNewerThanBatch(newerThanUtc: Long, limit: Int): Int

    /**
     * Fetch a single program by its primary key.
     */
    @Query("SELECT * FROM epg_programs WHERE id = :id")
    suspend fun byId(id: Long): EpgProgramEntity?

    /**
     * Programs whose lowercased title matches the LIKE pattern [titleLike]
     * and that end after [sinceUtc], latest start first.
     */
    @Query(
        "SELECT * FROM epg_programs " +
        "WHERE LOWER(title) LIKE :titleLike AND end_utc > :sinceUtc " +
        "ORDER BY start_utc DESC LIMIT :limit",
    )
    /**
     * Only the title is lowercased, so the pattern must be lowercase and carry its own %
     * wildcards.
     */
    suspend fun searchByTitle(titleLike: String, sinceUtc: Long, limit: Int): List<EpgProgramEntity>

    /**
     * Every row in `epg_channels`, across all sources.
     */
    @Query("SELECT * FROM epg_channels")
    suspend fun listEpgChannels(): List<EpgChannelEntity>

    /**
     * `(source_id, channel_id)` rows for `epg_programs.channel_id`
     * values that have no matching `epg_channels` row in the same source.
     */
    @Query(
        "SELECT p.source_id AS source_id, p.channel_id AS channel_id " +
        "FROM epg_programs p " +
        "WHERE NOT EXISTS (" +
        "  SELECT 1 FROM epg_channels c " +
        "  WHERE c.source_id = p.source_id AND c.channel_id = p.channel_id" +
        ") " +
        "GROUP BY p.source_id, p.channel_id",
    )
    suspend fun listOrphanProgrammeChannels(): List<OrphanChannelRow>
}
