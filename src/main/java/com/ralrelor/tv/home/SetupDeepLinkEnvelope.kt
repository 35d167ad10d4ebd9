/*
 * Pairs a setup event with its bus sequence number, keeping repeated events distinct.
 */
package com.ralrelor.tv.home

data class SetupDeepLinkEnvelope(
    val sequence: Long,
    val event: SetupDeepLinkEvent,
)
