/*
 * Normalizes user-supplied HTTP URLs and MAC addresses into canonical text; the two functions are
 * independent and keep no state.
 */
package com.ralrelor.tv.core.deeplink

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object SetupDeepLinkNormalizer {
    fun normalizeHttpUrl(raw: String): String {
        val trimmed = raw.trim()
        // Input that OkHttp cannot parse is returned trimmed rather than rejected; parseable input
        // is re-serialized by OkHttp with any fragment removed.
        val url = trimmed.toHttpUrlOrNull() ?: return trimmed.trimEnd(*charArrayOf())
        return url.newBuilder()
            .fragment(null)
            .build()
            .toString()
            .trimEnd(*charArrayOf())
    }

    fun normalizeMacAddress(raw: String): String? {
        val compact = raw.replace(Regex(""), "")
        // Returns null unless the cleaned string has exactly 12 characters that are not all zeros;
        // otherwise "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
        if (compact.length != 12 || compact.all { it == '0' }) return null
        return compact.uppercase().chunked(2).joinToString(":")
    }
}
