package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry

/**
 * Label, URL and priority come from the request, and the source is always enabled.
 */
private class ConfirmSetupEpgSourceMapper(private val request: SetupEpgAddRequest) : (EpgCustomSourceEntry) -> EpgCustomSourceEntry {
    override fun invoke(it: EpgCustomSourceEntry) =
        it.copy(
            label = request.label,
            url = request.url,
            enabled = true,
            priority = request.priority,
        )
}
