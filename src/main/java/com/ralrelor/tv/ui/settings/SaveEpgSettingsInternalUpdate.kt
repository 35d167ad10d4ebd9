/*
 * Builds a settings transform that saves the EPG form state. The form's EPG enable flag, URL and
 * priority go onto the first endpoint, and the form also overwrites the global EPG schedule,
 * retention, fallback and timeout fields.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal fun saveEpgSettingsInternalUpdate(epg: EpgSettingsState): (AppSettings) -> AppSettings =
    { s ->
        val ep = s.endpoints.firstOrNull()
        if (ep == null) {
            // With no endpoints the global EPG fields are not saved either.
            s
        } else {
            // Updates the first endpoint in place and leaves the others untouched.
            val updatedEndpoints = s.endpoints.map { existing ->
                if (existing.id != ep.id) existing
                else existing.copy(
                    epgEnabled = epg.endpointEpgEnabled,
                    epgUrl = epg.endpointEpgUrl,
                    epgPriority = epg.endpointEpgPriority,
                )
            }
            // Endpoints are matched by id, so any later endpoint that shares the first endpoint's
            // id also gets the new EPG values.
            s.copy(
                endpoints = updatedEndpoints,
                epgCustomSources = epg.customSources,
                epgAutoUpdateEnabled = epg.autoUpdateEnabled,
                epgAutoUpdateTimeLocal = epg.autoUpdateTimeLocal,
                epgAutoUpdateIntervalHours = epg.autoUpdateIntervalHours,
                epgDownloadOnLaunch = epg.downloadOnLaunch,
                epgRetentionDaysPast = epg.retentionDaysPast,
                epgRetentionDaysFuture = epg.retentionDaysFuture,
                omniEpgFallbackEnabled = epg.omniFallbackEnabled,
                epgDownloadTimeoutSeconds = epg.downloadTimeoutSeconds,
            )
        }
    }
