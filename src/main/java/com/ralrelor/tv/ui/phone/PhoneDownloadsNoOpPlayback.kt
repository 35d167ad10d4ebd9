/*
 * Playback callback of three arguments that ignores them and returns Unit.
 */
package com.ralrelor.tv.ui.phone

/** No-op playback callback. */
internal object PhoneDownloadsNoOpPlayback : (String, String, Long) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Long) = Unit
}
