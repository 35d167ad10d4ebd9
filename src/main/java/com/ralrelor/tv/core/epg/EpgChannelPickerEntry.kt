/*
 * Carries one channel choice, its optional display name, source and integer priority.
 */
package com.ralrelor.tv.core.epg

data class EpgChannelPickerEntry(
    val id: String,
    val displayName: String?,
    val sourceId: String,
    val sourceLabel: String,
    val priority: Int,
)
