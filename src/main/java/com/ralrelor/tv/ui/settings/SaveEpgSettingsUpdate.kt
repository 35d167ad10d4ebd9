package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

/**
 * With no endpoints, the settings come back unchanged, so none of the EPG fields below are saved
 * either.
 */
internal fun saveEpgSettingsUpdate(epg: EpgSettingsState): (AppSettings) -> AppSettings =
    { s ->
        val ep = s.endpoints.firstOrNull()
        if (ep == null) s
        else {
            // Only the first endpoint is kept, carrying the updated EPG fields.
            val updatedEndpoints = listOf(
                ep.copy(
                    endpointEpgEnabled = epg.endpointEpgEnabled,
                    endpointEpgUrl = epg.endpointEpgUrl,
                    endpointEpgPriority = epg.endpointEpgPriority,
                ),
            )
            // The remaining EPG fields are copied from epg as given, with no trimming or range
            // checks.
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
