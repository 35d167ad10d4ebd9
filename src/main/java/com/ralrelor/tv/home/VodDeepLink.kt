package com.ralrelor.tv.home

import android.content.Context
import android.content.Intent
import android.net.Uri

object VodDeepLink {

    /** Scheme used for all internal VOD deep links. */
    const val SCHEME: String = "ralrelor"

    /** Host segment. */
    const val HOST: String = "vod"

    const val KIND_MOVIE: String = "movie"
    const val KIND_SERIES: String = "series"

    /** Path segment between the host and the query string. */
    private const val PATH: String = "open"

    /**
     * kind is not checked here, so a value other than movie or series builds a link that parse
     * later rejects.
     */
    fun build(kind: String, libraryId: String, itemId: Long): Uri = Uri.Builder()
        .scheme(SCHEME)
        .authority(HOST)
        .appendPath(PATH)
        .appendQueryParameter("kind", kind)
        .appendQueryParameter("lib", libraryId)
        .appendQueryParameter("id", itemId.toString())
        .build()

    /**
     * Intent URI string that opens the VOD deep link in MainActivity.
     */
    fun intentUriString(context: Context, kind: String, libraryId: String, itemId: Long): String {
        val uri: Uri = build(kind, libraryId, itemId)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setClassName(context, "com.ralrelor.tv.MainActivity")
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP closes activities
            // above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME)
    }

    fun parse(uri: Uri?): VodDeepLinkTarget? {
        if (uri == null) return null
        // Scheme and host compare case-insensitively, but kind must match exactly, so kind=Movie
        // is rejected.
        if (!uri.scheme.equals(SCHEME, ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null
        val kind = uri.getQueryParameter("kind")?.takeIf { it == KIND_MOVIE || it == KIND_SERIES } ?: return null
        val lib = uri.getQueryParameter("lib")?.takeIf { it.isNotBlank() } ?: return null
        val itemId = uri.getQueryParameter("id")?.toLongOrNull() ?: return null
        return VodDeepLinkTarget(kind = kind, libraryId = lib, itemId = itemId)
    }
}
