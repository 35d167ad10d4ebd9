package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.player.FailoverSource

/**
 * Failover configuration handed to the player.
 *
 * @property enabled             Whether auto-failover runs at all.
 * @property bufferThreshold     Buffer visits in the trigger window to switch.
 * @property bufferWindowMs      Rolling window for [bufferThreshold], in ms.
 * @property loadTimeoutMs       Per-source initial-load timeout, in ms.
 * @property sources             Ranked list of failover sources.
 * @property resolveUrl          Suspend URL resolver for a source.
 * @property onSwitched          Reported on a successful switch.
 * @property onManualSwitched    Reported when the user picks a manual source.
 *                               May be a no-op.
 * @property originName          Name of the chosen origin.
 * @property originLabel         Display label of the chosen origin.
 * @property onReturnedToOrigin  Reported when playback comes back to origin.
 * @property onExhausted         Reported when no source is left to try.
 */
class FailoverPlan(
    val enabled: Boolean,
    val bufferThreshold: Int,
    val bufferWindowMs: Long,
    val loadTimeoutMs: Long,
    val sources: List<FailoverSource>,
    val resolveUrl: suspend (FailoverSource) -> String?,
    val onSwitched: (FailoverSource) -> Unit = {},
    val onManualSwitched: (FailoverSource) -> Unit = {},
    val originName: String = "",
    val originLabel: String = "",
    val onReturnedToOrigin: () -> Unit = {},
    val onExhausted: () -> Unit = {}
)
