/*
 * Reports what one cleanup freed: the bytes reclaimed and the number of items deleted.
 */
package com.ralrelor.tv.core.storage

data class StorageCleanupResult(
    val reclaimedBytes: Long,
    val deletedItems: Int,
)
