package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class PhoneRootProgrammeRecordingRequested(
    private val programmeRecordingFor: MutableState<ProgrammeRecordingRequest?>,
) : (ProgrammeRecordingRequest) -> Unit {
    override fun invoke(req: ProgrammeRecordingRequest) {
        // A newer request overwrites any earlier pending one, so only the latest is kept.
        programmeRecordingFor.value = req
    }
}
