/*
 * Process-wide bus that tags each setup event with a sequence number. It replays the latest
 * envelope to new collectors and drops the oldest on overflow, so tryEmit never suspends or fails.
 */
package com.ralrelor.tv.home

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object SetupDeepLinkBus {
    private val nextSequence = AtomicLong(0)
    private val _events = MutableSharedFlow<SetupDeepLinkEnvelope>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<SetupDeepLinkEnvelope> = _events

    fun emit(event: SetupDeepLinkEvent) {
        _events.tryEmit(
            SetupDeepLinkEnvelope(
                sequence = nextSequence.incrementAndGet(),
                event = event,
            ),
        )
    }
}
