/*
 * Plain pair of a nullable category id and EPG channel id.
 */
package com.ralrelor.tv.core.data.db

data class StreamEpgIdRow(
    val category_id: Long?,
    val epg_channel_id: String?,
)
