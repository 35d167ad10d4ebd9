package com.ralrelor.tv.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import java.util.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Suspending block that handles manual failover requests; every dependency is passed unchanged to
 * the collector.
 */
private class VlcFailoverLoop(
    val manualFailoverRequests: MutableSharedFlow<Unit>,
    val failoverPlanState: State<FailoverPlan?>,
    val failoverState: FailoverState,
    val playUrlState: State<String>,
    val scope: CoroutineScope,
    val connectionLog: VlcConnectionLog,
    val timeshift: TimeshiftHolder,
    val isLiveState: State<Boolean>,
    val context: Context,
    val headersState: State<Map<String, String>>,
    val resolvedUserAgent: String,
    val recovery: VlcRecoveryState,
    val failoverStepState: MutableIntState,
    val liveDiskBufferMb: State<Int>,
    val disconnectEvents: ArrayDeque<Long>,
    val player: MediaPlayer,
    val vlc: LibVLC,
    val useSoftwareState: State<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Collecting a shared flow never completes, so this suspends until the coroutine is
        // cancelled. Requests are handled one at a time, so one emitted while a failover is still
        // running waits or is dropped, depending on the flow's buffer.
        manualFailoverRequests.collect(
            VlcManualFailoverCollector(
                failoverPlanState = failoverPlanState,
                failoverState = failoverState,
                playUrlState = playUrlState,
                scope = scope,
                connectionLog = connectionLog,
                timeshift = timeshift,
                isLiveState = isLiveState,
                context = context,
                headersState = headersState,
                resolvedUserAgent = resolvedUserAgent,
                recovery = recovery,
                failoverStepState = failoverStepState,
                liveDiskBufferMb = liveDiskBufferMb,
                disconnectEvents = disconnectEvents,
                player = player,
                vlc = vlc,
                useSoftwareState = useSoftwareState,
            )
        )
    }
}
