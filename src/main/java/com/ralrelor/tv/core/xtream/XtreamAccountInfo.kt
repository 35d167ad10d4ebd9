package com.ralrelor.tv.core.xtream

/** Snapshot of the Xtream account counters. */
data class XtreamAccountInfo(
    val ok: Boolean,
    val message: String? = null,
    val status: String? = null,
    val isTrial: Boolean? = null,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val expiryUtc: Long? = null,
    val createdAtUtc: Long? = null,
    val timezone: String? = null,
    val serverTimeNow: String? = null,
)
