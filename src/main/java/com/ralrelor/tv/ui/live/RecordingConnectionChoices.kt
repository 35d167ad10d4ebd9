/*
 * Three recording connection options, each off unless set.
 */
package com.ralrelor.tv.ui.live

data class RecordingConnectionChoices(
    val stopPlayback: Boolean = false,
    val switchPlaylist: Boolean = false,
    val recordDirectToCloud: Boolean = false,
)
