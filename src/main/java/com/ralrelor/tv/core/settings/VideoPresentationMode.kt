/*
 * Three video scaling modes with stored ids and labels; next cycles FIT, FILL, ORIGINAL, and
 * fromStorageId matches trimmed ids ignoring case, else returns FIT.
 */
package com.ralrelor.tv.core.settings

enum class VideoPresentationMode(val storageId: String, val displayLabel: String) {
    FIT("fit", "Fit"),
    FILL("fill", "Fill"),
    ORIGINAL("original", "Original");

    fun next(): VideoPresentationMode {
        val values = values()
        return values[(ordinal + 1) % values.size]
    }

    companion object {
        fun fromStorageId(raw: String?): VideoPresentationMode {
            return values().firstOrNull { it.storageId.equals(raw?.trim(), ignoreCase = true) } ?: FIT
        }
    }
}
