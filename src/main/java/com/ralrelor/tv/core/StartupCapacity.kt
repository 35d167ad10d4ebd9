/*
 * Classifies whether an account has a free connection slot at startup. Missing, negative or not-ok
 * data gives UNKNOWN.
 */
@file:JvmName("RalreLorCoreKt")

package com.ralrelor.tv.core

import com.ralrelor.tv.core.xtream.XtreamAccountInfo

/** Maps [XtreamAccountInfo] to a startup decision. Unknown when max/active unusable. */
fun classifyStartupCapacity(info: XtreamAccountInfo): StartupCapacity {
    if (!info.ok) return StartupCapacity.UNKNOWN
    val max = info.maxConnections ?: return StartupCapacity.UNKNOWN
    // A non-positive max gives AVAILABLE without reading active; for example, max 0 with active 5
    // is AVAILABLE.
    if (max <= 0) return StartupCapacity.AVAILABLE
    val active = info.activeConnections ?: return StartupCapacity.UNKNOWN
    if (active < 0) return StartupCapacity.UNKNOWN
    // Equal counts are FULL; for example, active 3 with max 3.
    return if (active >= max) StartupCapacity.FULL else StartupCapacity.AVAILABLE
}

enum class StartupCapacity { AVAILABLE, FULL, UNKNOWN }
