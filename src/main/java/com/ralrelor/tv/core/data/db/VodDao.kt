/*
 * Stores and reads per-library movie, series and episode catalogs in Room, and every query is
 * scoped by library_id. Bulk refreshes go through the @Transaction replace methods, which delete a
 * library's rows and then insert the new lists, so the deletes and inserts commit together. Browse
 * screens pair a paged list query with a count query that uses the same category and search
 * filter. Category counts group the same tables, and id lookups fetch rows by key within one
 * library.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface VodDao {
    /**
     * A row whose primary key already exists overwrites the stored row instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovieCategories(rows: List<VodCategoryEntity>)

    @Query("DELETE FROM vod_categories WHERE library_id = :libraryId")
    suspend fun deleteMovieCategories(libraryId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovieStreams(rows: List<VodStreamEntity>)

    @Query("DELETE FROM vod_streams WHERE library_id = :libraryId")
    suspend fun deleteMovieStreams(libraryId: String)

    @Transaction
    suspend fun replaceMovieLibrary(
        libraryId: String,
        categories: List<VodCategoryEntity>,
        streams: List<VodStreamEntity>
    ) {
        // Deleting first means any row missing from the new lists is gone afterwards. Inserting
        // alone would only overwrite matching keys and keep stale rows.
        deleteMovieStreams(libraryId)
        deleteMovieCategories(libraryId)
        // Empty lists skip the insert call, so passing two empty lists just clears this library's
        // movies and categories.
        if (categories.isNotEmpty()) insertMovieCategories(categories)
        if (streams.isNotEmpty()) insertMovieStreams(streams)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeriesCategories(rows: List<SeriesCategoryEntity>)

    @Query("DELETE FROM series_categories WHERE library_id = :libraryId")
    suspend fun deleteSeriesCategories(libraryId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeriesItems(rows: List<SeriesItemEntity>)

    @Query("DELETE FROM series_items WHERE library_id = :libraryId")
    suspend fun deleteSeriesItems(libraryId: String)

    @Transaction
    suspend fun replaceSeriesLibrary(
        libraryId: String,
        categories: List<SeriesCategoryEntity>,
        items: List<SeriesItemEntity>
    ) {
        // Same delete-then-insert sequence as replaceMovieLibrary, here for series items and their
        // categories.
        deleteSeriesItems(libraryId)
        deleteSeriesCategories(libraryId)
        if (categories.isNotEmpty()) insertSeriesCategories(categories)
        if (items.isNotEmpty()) insertSeriesItems(items)
    }

    /**
     * sort_order sets the order, and category_name only breaks ties between equal sort_order
     * values.
     */
    @Query("SELECT * FROM vod_categories WHERE library_id = :libraryId ORDER BY sort_order, category_name")
    suspend fun listMovieCategories(libraryId: String): List<VodCategoryEntity>

    @Query("SELECT * FROM series_categories WHERE library_id = :libraryId ORDER BY sort_order, category_name")
    suspend fun listSeriesCategories(libraryId: String): List<SeriesCategoryEntity>

    /**
     * One row per category_id that has streams; streams without a category count under a null id.
     */
    @Query(
        "SELECT category_id AS categoryId, COUNT(*) AS count FROM vod_streams " +
            "WHERE library_id = :libraryId GROUP BY category_id"
    )
    suspend fun countMoviesByCategory(libraryId: String): List<VodCategoryCount>

    @Query(
        "SELECT category_id AS categoryId, COUNT(*) AS count FROM series_items " +
            "WHERE library_id = :libraryId GROUP BY category_id"
    )
    suspend fun countSeriesByCategory(libraryId: String): List<VodCategoryCount>

    /**
     * Only the CASE matching sortMode (a VodSort name) yields values. The others are NULL or 0 for
     * every row and tie, so an unknown mode falls through to name order. RELEASE_DATE and RATING
     * put newest or highest first and missing values last. A negative categoryId and an empty
     * search drop their filters.
     */
    @Query(
        "SELECT * FROM vod_streams WHERE library_id = :libraryId " +
            "AND (:categoryId < 0 OR category_id = :categoryId) " +
            "AND (:search = '' OR name LIKE '%' || :search || '%') " +
            "ORDER BY CASE WHEN :sortMode = 'A_Z' THEN name END COLLATE NOCASE ASC, " +
            "CASE WHEN :sortMode = 'RELEASE_DATE' AND release_epoch_day IS NULL THEN 1 ELSE 0 END ASC, " +
            "CASE WHEN :sortMode = 'RELEASE_DATE' THEN release_epoch_day END DESC, " +
            "CASE WHEN :sortMode = 'RATING' AND rating IS NULL THEN 1 ELSE 0 END ASC, " +
            "CASE WHEN :sortMode = 'RATING' THEN rating END DESC, " +
            "CASE WHEN :sortMode = 'PROVIDER' THEN sort_order END ASC, name COLLATE NOCASE ASC, stream_id ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    /**
     * Paging example: page 3 at 50 per page is limit 50, offset 100. With sortMode "RATING",
     * ratings 8.1, null and 9.0 come back as 9.0, 8.1, null. Equal values fall back to name, then
     * stream_id. The search text sits inside LIKE unescaped, so % and _ in it act as wildcards,
     * and SQLite LIKE ignores ASCII case.
     */
    suspend fun listMovies(
        libraryId: String,
        categoryId: Long,
        search: String,
        sortMode: String,
        limit: Int,
        offset: Int
    ): List<VodStreamEntity>

    /**
     * The WHERE clause matches listMovies exactly, so this total is the number of rows listMovies
     * can page through for the same filter.
     */
    @Query(
        "SELECT COUNT(*) FROM vod_streams WHERE library_id = :libraryId " +
            "AND (:categoryId < 0 OR category_id = :categoryId) " +
            "AND (:search = '' OR name LIKE '%' || :search || '%')"
    )
    suspend fun countMovies(libraryId: String, categoryId: Long, search: String): Int

    @Query(
        "SELECT * FROM series_items WHERE library_id = :libraryId " +
            "AND (:categoryId < 0 OR category_id = :categoryId) " +
            "AND (:search = '' OR name LIKE '%' || :search || '%') " +
            "ORDER BY CASE WHEN :sortMode = 'A_Z' THEN name END COLLATE NOCASE ASC, " +
            "CASE WHEN :sortMode = 'RELEASE_DATE' AND release_epoch_day IS NULL THEN 1 ELSE 0 END ASC, " +
            "CASE WHEN :sortMode = 'RELEASE_DATE' THEN release_epoch_day END DESC, " +
            "CASE WHEN :sortMode = 'RATING' AND rating IS NULL THEN 1 ELSE 0 END ASC, " +
            "CASE WHEN :sortMode = 'RATING' THEN rating END DESC, " +
            "CASE WHEN :sortMode = 'PROVIDER' THEN sort_order END ASC, name COLLATE NOCASE ASC, series_id ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    /**
     * Same filtering, sort modes and paging as listMovies, but over series_items, with series_id
     * as the last tie-break.
     */
    suspend fun listSeries(
        libraryId: String,
        categoryId: Long,
        search: String,
        sortMode: String,
        limit: Int,
        offset: Int
    ): List<SeriesItemEntity>

    /**
     * Shares listSeries' WHERE clause, so it gives the total for that paged list.
     */
    @Query(
        "SELECT COUNT(*) FROM series_items WHERE library_id = :libraryId " +
            "AND (:categoryId < 0 OR category_id = :categoryId) " +
            "AND (:search = '' OR name LIKE '%' || :search || '%')"
    )
    suspend fun countSeries(libraryId: String, categoryId: Long, search: String): Int

    /**
     * There is no ORDER BY, so rows come back in no set order. Ids without a stored row are simply
     * absent from the result.
     */
    @Query("SELECT * FROM vod_streams WHERE library_id = :libraryId AND stream_id IN (:streamIds)")
    suspend fun getMoviesIn(libraryId: String, streamIds: List<Long>): List<VodStreamEntity>

    /**
     * Returns null when this library has no movie with that stream_id.
     */
    @Query("SELECT * FROM vod_streams WHERE library_id = :libraryId AND stream_id = :streamId LIMIT 1")
    suspend fun getMovie(libraryId: String, streamId: Long): VodStreamEntity?

    @Query("SELECT * FROM series_items WHERE library_id = :libraryId AND series_id = :seriesId LIMIT 1")
    suspend fun getSeries(libraryId: String, seriesId: Long): SeriesItemEntity?

    @Query("SELECT * FROM series_items WHERE library_id = :libraryId AND series_id IN (:seriesIds)")
    suspend fun getSeriesIn(libraryId: String, seriesIds: List<Long>): List<SeriesItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisodes(rows: List<SeriesEpisodeEntity>)

    /**
     * Only the given series' episodes are removed, and other series in the library keep theirs.
     */
    @Query("DELETE FROM series_episodes WHERE library_id = :libraryId AND series_id = :seriesId")
    suspend fun deleteEpisodes(libraryId: String, seriesId: Long)

    /**
     * Refreshes one series' episode list atomically, and an empty list leaves that series with no
     * episodes.
     */
    @Transaction
    suspend fun replaceEpisodes(libraryId: String, seriesId: Long, episodes: List<SeriesEpisodeEntity>) {
        deleteEpisodes(libraryId, seriesId)
        if (episodes.isNotEmpty()) insertEpisodes(episodes)
    }

    /**
     * Orders by season, then episode number, with episode_id as the final tie-break between equal
     * numbers.
     */
    @Query("SELECT * FROM series_episodes WHERE library_id = :libraryId AND series_id = :seriesId ORDER BY season_number, episode_num, episode_id")
    suspend fun listEpisodes(libraryId: String, seriesId: Long): List<SeriesEpisodeEntity>

    /**
     * Looks up by episode_id within the library without needing the series id. Returns null when
     * absent.
     */
    @Query("SELECT * FROM series_episodes WHERE library_id = :libraryId AND episode_id = :episodeId LIMIT 1")
    suspend fun getEpisode(libraryId: String, episodeId: Long): SeriesEpisodeEntity?
}
