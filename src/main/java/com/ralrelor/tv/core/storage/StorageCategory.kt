/*
 * Holds one storage category's size in bytes and its item count, plus whether cleanup applies to
 * it (true unless stated).
 */
package com.ralrelor.tv.core.storage

data class StorageCategory(
    val bytes: Long,
    val itemCount: Int,
    val cleanupEnabled: Boolean = true,
)
