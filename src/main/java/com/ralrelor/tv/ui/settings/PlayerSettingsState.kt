/*
 * Immutable snapshot of player settings: timing, buffering, timeshift, decoding, engine and
 * failover options, plus saving and status fields.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.LiveTvEngine

/**
 * Every field has a default, so a bare PlayerSettingsState() uses the LIBVLC engine, has failover
 * on and sets both buffer tiers to "small"; copy() changes single fields.
 */
data class PlayerSettingsState(
    val infoDisplaySeconds: Int = 10,
    val playerTimeoutSeconds: Int = 30,
    val livePlaybackBufferTier: String = "small",
    val vodPlaybackBufferTier: String = "small",
    val liveTimeshiftEnabled: Boolean = true,
    val liveDiskBufferMb: Int = 100,
    val xtreamUserAgent: String = "",
    val developerMode: Boolean = false,
    val preferSoftwareDecoder: Boolean = false,
    val liveTvEngine: LiveTvEngine = LiveTvEngine.LIBVLC,
    val failoverEnabled: Boolean = true,
    val failoverBufferThreshold: Int = 3,
    val failoverBufferWindowSeconds: Int = 120,
    val failoverLoadTimeoutSeconds: Int = 5,
    val maxConnectionsWarningEnabled: Boolean = true,
    val saving: Boolean = false,
    val status: String? = null,
)
