package com.ralrelor.tv.core.epg

/** Describes one EPG source. */
data class EpgSourceDescriptor(
    val sourceId: String,
    val label: String,
    val url: String,
    val kind: String,
    val priority: Int
)
