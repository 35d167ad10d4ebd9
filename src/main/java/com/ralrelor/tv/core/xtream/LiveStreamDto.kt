/*
 * Plain data for one live stream entry, keeping the raw JSON next to the parsed fields and its
 * sort position.
 */
package com.ralrelor.tv.core.xtream

data class LiveStreamDto(
    val streamId: Long,
    val name: String,
    val icon: String?,
    val categoryId: Long?,
    val epgChannelId: String?,
    val containerExtension: String?,
    val directSource: String?,
    val tvArchive: Int,
    val tvArchiveDuration: Long?,
    val rawJson: String,
    val sortOrder: Int,
)
