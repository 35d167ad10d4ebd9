package com.ralrelor.tv.core.lansetup

import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.XtreamEndpointEntry

/**
 * Result of building an endpoint configuration from LAN setup input:
 * either [Ok] with the built entries or [Invalid] with a message.
 */
sealed class LanSetupBuildResult {
    /**
     * Only Ok and Invalid exist, so a when over them needs no else branch. Ok holds everything
     * needed to save the setup.
     */
    data class Ok(
        val endpoint: XtreamEndpointEntry,
        val playlistId: String,
        /** Custom EPG sources. */
        val customEpgs: List<EpgCustomSourceEntry>,
        /** Automatically derived EPG URL. */
        val autoEpgUrl: String,
        val upgradedFromM3u: Boolean
    ) : LanSetupBuildResult()

    data class Invalid(val message: String) : LanSetupBuildResult()
}
