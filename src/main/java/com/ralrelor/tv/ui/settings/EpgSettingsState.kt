/*
 * Immutable snapshot of program guide settings for a settings screen, pairing source, schedule and
 * retention values with transient refresh status; updates come from copying with changed fields.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.epg.EpgRefreshResult
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry

/**
 * Retention counts days: by default one past and seven future.
 */
data class EpgSettingsState(
    val endpointEpgEnabled: Boolean = true,
    val endpointEpgUrl: String = "",
    val endpointEpgPriority: Int = 0,
    val customSources: List<EpgCustomSourceEntry> = emptyList(),
    val autoUpdateEnabled: Boolean = true,
    val autoUpdateTimeLocal: String = "02:00",
    val autoUpdateIntervalHours: Int = 12,
    val downloadOnLaunch: Boolean = true,
    val retentionDaysPast: Int = 1,
    val retentionDaysFuture: Int = 7,
    val downloadTimeoutSeconds: Int = 120,
    val omniFallbackEnabled: Boolean = true,
    val refreshing: Boolean = false,
    val lastResults: List<EpgRefreshResult> = emptyList(),
    val sourceLastUpdated: Map<String, Long> = emptyMap()
)
