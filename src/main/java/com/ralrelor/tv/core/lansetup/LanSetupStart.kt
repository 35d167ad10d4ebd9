/*
 * Starting either yields the advertisement to show or a failure message.
 */
package com.ralrelor.tv.core.lansetup

/** Outcome of [LanSetupServer.start]. */
sealed class LanSetupStart {
    data class Ready(val advertisement: LanSetupAdvertisement) : LanSetupStart()
    data class Failed(val message: String) : LanSetupStart()
}
