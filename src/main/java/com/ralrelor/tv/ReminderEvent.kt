/*
 * Value holder for one reminder; only streamId may be null.
 */
package com.ralrelor.tv

data class ReminderEvent(
    val rowId: String,
    val channelName: String,
    val programmeTitle: String,
    val streamId: Long?,
    val startUtc: Long,
)
