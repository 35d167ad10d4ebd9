package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

/**
 * effectiveBuffer is stored as passed in rather than read from p. Only the user agent is trimmed;
 * every other field is copied unchanged, and the engine is saved by its storageId.
 */
internal fun savePlayerSettingsUpdate(
    p: PlayerSettingsState,
    effectiveBuffer: Int,
): (AppSettings) -> AppSettings =
    { current ->
        current.copy(
            livePlaybackBufferTier = p.livePlaybackBufferTier,
            vodPlaybackBufferTier = p.vodPlaybackBufferTier,
            liveTimeshiftEnabled = p.liveTimeshiftEnabled,
            effectiveBuffer = effectiveBuffer,
            playerTimeoutSeconds = p.playerTimeoutSeconds,
            failoverEnabled = p.failoverEnabled,
            failoverBufferThreshold = p.failoverBufferThreshold,
            failoverBufferWindowSeconds = p.failoverBufferWindowSeconds,
            failoverLoadTimeoutSeconds = p.failoverLoadTimeoutSeconds,
            maxConnectionsWarningEnabled = p.maxConnectionsWarningEnabled,
            developerMode = p.developerMode,
            infoDisplaySeconds = p.infoDisplaySeconds,
            xtreamUserAgent = p.xtreamUserAgent.trim(),
            preferSoftwareDecoder = p.preferSoftwareDecoder,
            liveTvEngineStorageId = p.liveTvEngine.storageId,
        )
    }
