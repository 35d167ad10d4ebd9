/*
 * One settings row, where the unique key holds exactly one string value.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings_kv")
data class SettingsKvEntity(
    @PrimaryKey val k: String,
    val v: String,
)
