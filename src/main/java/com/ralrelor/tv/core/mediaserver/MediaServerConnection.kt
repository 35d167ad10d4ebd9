/*
 * Serializable record of one media server connection: address, credentials, account identifiers,
 * libraries and the last error text.
 */
package com.ralrelor.tv.core.mediaserver

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys; authMode then falls
 * back to password and enabled to true.
 */
@Serializable
data class MediaServerConnection(
    val id: String = "",
    val provider: String = "",
    val name: String = "",
    val serverUrl: String = "",
    val accessToken: String = "",
    val userId: String = "",
    val username: String = "",
    val deviceId: String = "",
    val remoteServerId: String = "",
    val accountKey: String = "",
    val authMode: String = "password",
    val enabled: Boolean = true,
    val libraries: List<MediaServerLibrary> = emptyList(),
    val lastError: String = "",
)
