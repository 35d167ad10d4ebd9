package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry

/**
 * Label, URL and priority come from the request (a blank label keeps the old one), and the source is
 * always enabled.
 */
internal class ConfirmSetupEpgSourceMapper(private val request: SetupEpgAddRequest) : (EpgCustomSourceEntry) -> EpgCustomSourceEntry {
    override fun invoke(it: EpgCustomSourceEntry) =
        it.copy(
            label = request.label.ifBlank { it.label },
            url = request.url,
            enabled = true,
            priority = request.priority,
        )
}
