/*
 * Room access to a string key-value settings table, with one-shot reads, an observable read,
 * upserting writes and deletes.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsKvDao {
    @Query("SELECT v FROM settings_kv WHERE k = :key LIMIT 1")
    suspend fun get(key: String): String?

    @Query("SELECT v FROM settings_kv WHERE k = :key LIMIT 1")
    fun observe(key: String): Flow<String?>

    /**
     * REPLACE means writing an existing key overwrites its value instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: SettingsKvEntity)

    @Query("DELETE FROM settings_kv WHERE k = :key")
    suspend fun delete(key: String)
}
