package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.xtream.SyncPhase
import com.ralrelor.tv.core.xtream.SyncProgress

internal class ParsingProgressCallback(
    private val repository: EpgRepository,
    private val label: String,
) : (Int) -> Unit {
    override fun invoke(fed: Int) {
        // Does nothing when no reporter is set; fed is passed as bytesRead, and sectionsDone
        // always stays 0.
        repository.progressReporter?.update(
            SyncProgress(
                phase = SyncPhase.Parsing,
                currentLabel = label,
                sectionsDone = 0,
                bytesRead = fed,
            )
        )
    }
}
