/*
 * Callback that stores a programme recording request in shared state, together with the request
 * type that carries the stream, programme title, optional EPG channel id, and UTC start and end
 * values.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class PhoneRootProgrammeRecordingRequested(
    private val programmeRecordingFor: MutableState<ProgrammeRecordingRequest?>,
) : (ProgrammeRecordingRequest) -> Unit {
    override fun invoke(req: ProgrammeRecordingRequest) {
        programmeRecordingFor.value = req
    }
}

/** A recording asked for from a programme of [stream]'s guide. */
internal data class ProgrammeRecordingRequest(
    val stream: LiveStreamEntity,
    val programmeTitle: String,
    val epgChannelId: String?,
    val startUtc: Long,
    val endUtc: Long,
)
