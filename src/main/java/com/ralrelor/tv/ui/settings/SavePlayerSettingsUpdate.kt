/*
 * Builds a settings transform that copies the player form state into settings, covering buffering,
 * timeshift, timeouts, failover, decoder and engine options.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

/**
 * The disk buffer size comes from effectiveBuffer rather than from p. The user agent is trimmed
 * before saving, and the engine is stored by its storageId.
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
            liveDiskBufferMb = effectiveBuffer,
            playerTimeoutSeconds = p.playerTimeoutSeconds,
            streamFailoverEnabled = p.failoverEnabled,
            streamFailoverBufferThreshold = p.failoverBufferThreshold,
            streamFailoverBufferWindowSeconds = p.failoverBufferWindowSeconds,
            streamFailoverLoadTimeoutSeconds = p.failoverLoadTimeoutSeconds,
            maxConnectionsWarningEnabled = p.maxConnectionsWarningEnabled,
            developerMode = p.developerMode,
            playbackInfoDisplaySeconds = p.infoDisplaySeconds,
            xtreamUserAgent = p.xtreamUserAgent.trim(),
            preferSoftwareDecoder = p.preferSoftwareDecoder,
            liveTvEngine = p.liveTvEngine.storageId,
        )
    }
