/*
 * Suspend action that seeks the given player to a stream fraction through seekToStreamFraction.
 */
package com.ralrelor.tv.ui.player

import org.videolan.libvlc.MediaPlayer

internal class VlcSeekAction(
    val player: MediaPlayer,
    val fraction: Float,
) : suspend () -> Unit {
    override suspend fun invoke() {
        seekToStreamFraction(player, fraction)
    }
}
