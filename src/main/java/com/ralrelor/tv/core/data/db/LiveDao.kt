/*
 * Room data access for live categories and streams, with nearly every query scoped by library_id.
 * replaceLiveLibrary wipes and reloads one library's rows, and the other queries read those rows
 * back sorted, by id, or by guide channel id.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface LiveDao {
    @Query("DELETE FROM live_streams WHERE library_id = :libraryId")
    suspend fun deleteStreams(libraryId: String)

    @Query("DELETE FROM live_categories WHERE library_id = :libraryId")
    suspend fun deleteCategories(libraryId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(rows: List<LiveCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreams(rows: List<LiveStreamEntity>)

    /**
     * Runs inside a single Room transaction, with both deletes first and then the inserts, so a
     * failure rolls back the whole replacement. An empty list skips its insert call.
     */
    @Transaction
    suspend fun replaceLiveLibrary(
        libraryId: String,
        categories: List<LiveCategoryEntity>,
        streams: List<LiveStreamEntity>,
    ) {
        deleteStreams(libraryId)
        deleteCategories(libraryId)
        if (categories.isNotEmpty()) insertCategories(categories)
        if (streams.isNotEmpty()) insertStreams(streams)
    }

    @Query("SELECT * FROM live_categories WHERE library_id = :libraryId ORDER BY sort_order, category_name")
    suspend fun listCategories(libraryId: String): List<LiveCategoryEntity>

    /**
     * A negative categoryId turns off the category filter, so -1 returns every stream in the
     * library, while 0 or above matches only that category.
     */
    @Query(
        "SELECT * FROM live_streams WHERE library_id = :libraryId " +
            "AND (:categoryId < 0 OR category_id = :categoryId) ORDER BY sort_order, name",
    )
    suspend fun listStreams(libraryId: String, categoryId: Long): List<LiveStreamEntity>

    @Query("SELECT * FROM live_streams WHERE library_id = :libraryId AND stream_id = :streamId LIMIT 1")
    suspend fun getStream(libraryId: String, streamId: Long): LiveStreamEntity?

    @Query("SELECT * FROM live_streams WHERE library_id = :libraryId AND stream_id IN (:streamIds)")
    suspend fun getStreamsIn(libraryId: String, streamIds: List<Long>): List<LiveStreamEntity>

    /**
     * Reads just the category and guide channel id columns, which Room maps into StreamEpgIdRow.
     */
    @Query("SELECT category_id, epg_channel_id FROM live_streams WHERE library_id = :libraryId")
    suspend fun listStreamEpgIds(libraryId: String): List<StreamEpgIdRow>

    /**
     * This query has no library_id condition, so it returns matching streams from every library.
     */
    @Query("SELECT * FROM live_streams WHERE epg_channel_id = :epgChannelId")
    suspend fun getStreamsByEpgChannelId(epgChannelId: String): List<LiveStreamEntity>
}
