/*
 * Sorts codec candidates so software-only codecs come first.
 */
package com.ralrelor.tv.ui.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/**
 * Orders software-only codecs ahead of hardware-backed ones.
 */
internal class SoftwareFirstComparator : Comparator<MediaCodecInfo> {
    /**
     * Negation maps software-only to false, which compareValues ranks before true, so software
     * versus hardware gives -1 and equal kinds give 0.
     */
    override fun compare(
        first: MediaCodecInfo,
        second: MediaCodecInfo,
    ): Int = compareValues(!first.softwareOnly, !second.softwareOnly)
}
