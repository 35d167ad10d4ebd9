package com.ralrelor.tv.core.settings

/**
 * The live-TV playback engine. LibVLC is the default; ExoPlayer is the
 * alternative with lower memory use and faster channel changes.
 */
public enum class LiveTvEngine(
    public val storageId: String,
    public val displayLabel: String,
) {
    /**
     * storageId values are persisted; renaming one makes saved choices resolve to LIBVLC.
     */
    LIBVLC(
        storageId = "libvlc",
        displayLabel = "libVLC (default — best for flaky portals)",
    ),
    EXOPLAYER(
        storageId = "exoplayer",
        displayLabel = "ExoPlayer (lowest memory, fastest channel change)",
    ),
    ;

    /**
     * Null matches no entry, so it also yields LIBVLC.
     */
    public companion object {
        /** Unknown / blank → [LIBVLC]: never strand an unrecognised value. */
        public fun fromStorageId(raw: String?): LiveTvEngine =
            entries.firstOrNull { it.storageId.equals(raw, ignoreCase = true) } ?: LIBVLC
    }
}
