/*
 * Builds a settings transform that saves the EPG form state. The form's EPG enable flag, URL and
 * priority go onto the first endpoint, and the form replaces the top-level schedule, retention,
 * fallback and timeout fields.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal fun saveEpgSettingsUpdate(epg: EpgSettingsState): (AppSettings) -> AppSettings =
    { s ->
        val ep = s.endpoints.firstOrNull()
        if (ep == null) s
        else {
            // The first endpoint carries the updated EPG fields; the others are kept as they are.
            val updatedEndpoints = listOf(
                ep.copy(
                    epgEnabled = epg.endpointEpgEnabled,
                    epgUrl = epg.endpointEpgUrl,
                    epgPriority = epg.endpointEpgPriority,
                ),
            ) + s.endpoints.drop(1)
            // The first endpoint is replaced by position, so order is kept: endpoints [A, B]
            // become [A', B]. With no endpoints the whole update is skipped.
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
