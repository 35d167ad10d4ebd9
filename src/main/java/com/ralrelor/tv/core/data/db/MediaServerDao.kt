package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaServerDao {
    /**
     * On a canonical_id clash the stored row is replaced as a whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MediaServerItemEntity>)

    /** Deletes the items of one kind in one library of a connection. */
    @Query("DELETE FROM media_server_items WHERE connection_id = :connectionId AND library_id = :libraryId AND kind = :kind")
    suspend fun deleteKind(connectionId: String, libraryId: String, kind: String)

    /**
     * Removes every library and kind for the connection in one statement.
     */
    @Query("DELETE FROM media_server_items WHERE connection_id = :connectionId")
    suspend fun deleteConnection(connectionId: String)

    /**
     * An empty query skips the name filter. Otherwise LIKE matches case-insensitively, and any %
     * or _ in the query acts as a wildcard.
     */
    @Query(
        "SELECT * FROM media_server_items " +
        "WHERE connection_id = :connectionId AND library_id = :libraryId AND kind = :kind " +
        "AND (:query = '' OR name LIKE '%' || :query || '%' COLLATE NOCASE) " +
        "ORDER BY sort_index, name LIMIT :limit",
    )
    suspend fun list(
        connectionId: String,
        libraryId: String,
        kind: String,
        query: String,
        limit: Int,
    ): List<MediaServerItemEntity>

    /**
     * Searches the synced items of one kind by name, across every connection.
     */
    @Query(
        "SELECT * FROM media_server_items " +
        "WHERE kind = :kind AND name LIKE '%' || :query || '%' COLLATE NOCASE " +
        "ORDER BY name ASC LIMIT :limit",
    )
    /**
     * Ordered by name rather than sort_index, since results mix connections and libraries.
     */
    suspend fun search(kind: String, query: String, limit: Int): List<MediaServerItemEntity>
}
