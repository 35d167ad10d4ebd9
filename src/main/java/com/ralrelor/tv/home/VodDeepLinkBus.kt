package com.ralrelor.tv.home

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide bus for VOD deep link targets.
 *
 * The bus uses `replay = 1` so new collectors receive the latest target.
 */
object VodDeepLinkBus {
    private val _targets = MutableSharedFlow<VodDeepLinkTarget>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val targets: SharedFlow<VodDeepLinkTarget> = _targets

    fun emit(target: VodDeepLinkTarget) {
        // With DROP_OLDEST this never fails. Beyond 5 pending targets, the oldest is lost. Equal
        // targets are indistinguishable.
        _targets.tryEmit(target)
    }
}
