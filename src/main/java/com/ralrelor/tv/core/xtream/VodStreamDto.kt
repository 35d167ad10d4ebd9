/*
 * Holds one VOD stream entry, with its raw JSON and its position in the listing.
 */
package com.ralrelor.tv.core.xtream

data class VodStreamDto(
    val streamId: Long,
    val name: String,
    val icon: String?,
    val categoryId: Long?,
    val containerExtension: String?,
    val directSource: String?,
    val rawJson: String,
    val sortOrder: Int,
)
