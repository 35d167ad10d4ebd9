package com.ralrelor.tv.core.settings

/**
 * The source-agnostic playlist kinds we support. Xtream Codes is the default.
 */
public enum class PlaylistType(val storageId: String, val displayLabel: String) {
    /**
     * storageId is stored and matched ignoring case; renaming one sends saved playlists of that
     * kind back to XTREAM.
     */
    XTREAM(
        storageId = "xtream",
        displayLabel = "Xtream Codes",
    ),
    M3U(
        storageId = "m3u",
        displayLabel = "M3U / M3U8 playlist",
    ),
    STALKER(
        storageId = "stalker",
        displayLabel = "Stalker portal",
    ),
    ;

    public companion object {
        /** Unknown / blank → [XTREAM]. */
        public fun fromStorageId(raw: String?): PlaylistType =
            entries.firstOrNull { it.storageId.equals(raw, ignoreCase = true) } ?: XTREAM
    }
}
