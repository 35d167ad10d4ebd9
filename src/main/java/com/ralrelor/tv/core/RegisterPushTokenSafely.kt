/*
 * Registers a push token for this device, returning false for blank tokens or identity errors.
 */
package com.ralrelor.tv.core

internal suspend fun RalreLorCore.registerPushTokenWork(token: String): Boolean {
    if (token.isBlank()) return false
    val identity = try {
        licenseRepository.deviceIdentity()
    } catch (e: Exception) {
        return false
    }
    return pushApi.registerToken(identity, token)
}
