package com.ralrelor.tv.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import java.util.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Turns each manual failover request into a performFailover run with reason "manual", marked as
 * user-initiated.
 */
private class VlcManualFailoverCollector(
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
) : FlowCollector<Unit> {
    /**
     * The plan is read when each request arrives, so a plan changed after construction is still
     * used.
     */
    override suspend fun emit(value: Unit) {
        val plan = failoverPlanState.value
        // With no plan, or a plan with no sources, there is nothing to switch to, so the request
        // is dropped.
        if (plan != null && plan.sources.isNotEmpty()) {
            performFailover(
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
                plan = plan,
                reason = "manual",
                userInitiated = true,
            )
        }
    }
}
