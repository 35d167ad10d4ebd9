package com.ralrelor.tv.ui.player

/**
 * Live playback snapshot.
 *
 * @param state Player state name.
 * @param width / [height] Video track resolution.
 * @param videoCodec / [videoBitrateKbps] Video track codec and bitrate.
 * @param fps Video track frame rate, `null` when unknown.
 * @param audioCodec / [audioChannels] / [audioRateHz] Audio track details.
 * @param inputBitrateKbps Input bitrate in kb/s.
 * @param demuxBitrateKbps Demuxer bitrate in kb/s.
 * @param decodedFrames / [lostFrames] Decoded and lost frame counts.
 * @param durationMs Media length in ms.
 */
data class VlcPlaybackStats(
    val state: String,
    val width: Int,
    val height: Int,
    val videoCodec: String?,
    val videoBitrateKbps: Int,
    val fps: Double?,
    val audioCodec: String?,
    val audioChannels: Int,
    val audioRateHz: Int,
    val inputBitrateKbps: Int,
    val demuxBitrateKbps: Int,
    val decodedFrames: Int,
    val lostFrames: Int,
    val positionMs: Long,
    val durationMs: Long
)
