package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

/**
 * With no endpoints, the settings come back unchanged, so none of the EPG fields below are saved.
 */
internal fun saveEpgSettingsInternalUpdate(epg: EpgSettingsState): (AppSettings) -> AppSettings =
    { s ->
        val ep = s.endpoints.firstOrNull()
        if (ep == null) {
            s
        } else {
            // Updates the first endpoint in place and leaves the others untouched.
            val updatedEndpoints = s.endpoints.map { existing ->
                if (existing.id != ep.id) existing
                else existing.copy(
                    endpointEpgEnabled = epg.endpointEpgEnabled,
                    endpointEpgUrl = epg.endpointEpgUrl,
                    endpointEpgPriority = epg.endpointEpgPriority,
                )
            }
            s.copy(
                endpoints = updatedEndpoints,
                customSources = epg.customSources,
                autoUpdateEnabled = epg.autoUpdateEnabled,
                autoUpdateTimeLocal = epg.autoUpdateTimeLocal,
                autoUpdateIntervalHours = epg.autoUpdateIntervalHours,
                downloadOnLaunch = epg.downloadOnLaunch,
                retentionDaysPast = epg.retentionDaysPast,
                retentionDaysFuture = epg.retentionDaysFuture,
                omniFallbackEnabled = epg.omniFallbackEnabled,
                downloadTimeoutSeconds = epg.downloadTimeoutSeconds,
            )
        }
    }
