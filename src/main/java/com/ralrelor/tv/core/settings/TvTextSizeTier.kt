/*
 * Lists the TV text size tiers, each with a stored id, a label and a scale factor; LARGE is full
 * size.
 */
package com.ralrelor.tv.core.settings

enum class TvTextSizeTier(
    val storageId: String,
    val displayLabel: String,
    val scale: Float,
) {
    LARGE(storageId = "large", displayLabel = "Large", scale = 1.0f),
    MEDIUM(storageId = "medium", displayLabel = "Medium", scale = 0.85f),
    SMALL(storageId = "small", displayLabel = "Small", scale = 0.7f);

    companion object {
        /**
         * Matching ignores case, so "Medium" gives MEDIUM; a null or unknown id gives LARGE.
         */
        fun fromStorageId(raw: String?): TvTextSizeTier =
            entries.firstOrNull { tier -> tier.storageId.equals(raw, ignoreCase = true) } ?: LARGE
    }
}
