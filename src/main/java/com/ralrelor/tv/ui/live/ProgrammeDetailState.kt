/*
 * State for the programme detail view: a loading flag and an optional programme, channel name and
 * stream.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity

data class ProgrammeDetailState(
    val loading: Boolean = false,
    val programme: EpgProgramEntity? = null,
    val channelName: String? = null,
    val stream: LiveStreamEntity? = null,
)
