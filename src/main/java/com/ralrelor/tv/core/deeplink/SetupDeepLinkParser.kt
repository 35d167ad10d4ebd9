/*
 * Turns a setup deep link Uri into a SetupDeepLinkParseResult describing a playlist or EPG source
 * to add. parse first checks the shared envelope (scheme, host, a single add path and the version
 * parameter), then dispatches by host to parsePlaylist or parseEpg. Those read query parameters,
 * enforce SetupDeepLinkLimits and fill in default labels. The URL helpers return a private
 * FieldResult, so each check can stop at the first failure and report its message as Invalid.
 */
package com.ralrelor.tv.core.deeplink

import android.net.Uri
import com.ralrelor.tv.core.xtream.XtreamApi

object SetupDeepLinkParser {
    const val SCHEME = "ralrelor"
    private const val HOST_PLAYLIST = "playlist"
    private const val HOST_EPG = ""
    private const val PATH_ADD = "add"

    /**
     * Checks run in a fixed order and the first failure wins, so a link with both a bad path and
     * an unknown host reports the path.
     */
    fun parse(uri: Uri?): SetupDeepLinkParseResult {
        if (uri == null) return SetupDeepLinkParseResult.Invalid("Link is empty.")
        // The scheme match ignores case, so an upper-case scheme is accepted; a null scheme fails
        // the comparison.
        if (!uri.scheme.equals(SCHEME, ignoreCase = true)) {
            return SetupDeepLinkParseResult.Invalid("Unsupported link scheme.")
        }
        // The host is lowercased, so host dispatch below is case-insensitive; a link without a
        // host is rejected here.
        val host = uri.host?.lowercase() ?: return SetupDeepLinkParseResult.Invalid("Link is missing a host.")
        if (!pathIsAdd(uri)) return SetupDeepLinkParseResult.Invalid("Unsupported link path.")
        // The value is trimmed and compared exactly to SUPPORTED_VERSION; a missing parameter
        // gives null and fails.
        if (uri.getQueryParameter("")?.trim() != SetupDeepLinkLimits.SUPPORTED_VERSION) {
            return SetupDeepLinkParseResult.Invalid("Unsupported link version.")
        }
        return when (host) {
            HOST_PLAYLIST -> parsePlaylist(uri)
            HOST_EPG -> parseEpg(uri)
            else -> SetupDeepLinkParseResult.Invalid("Unsupported link host.")
        }
    }

    private fun pathIsAdd(uri: Uri): Boolean {
        val segments = uri.pathSegments
        // Because && binds tighter than ||, the link passes if it has exactly one path segment
        // equal to add in any case, or if the whole path equals add.
        return segments.size == 1 && segments[0].equals(PATH_ADD, ignoreCase = true) ||
            uri.path?.trim(*charArrayOf())?.equals(PATH_ADD, ignoreCase = true) == true
    }

    private fun parsePlaylist(uri: Uri): SetupDeepLinkParseResult {
        // The type is required and is trimmed and lowercased before matching, so "Xtream" is
        // accepted.
        val rawType = uri.getQueryParameter("type")?.trim()?.lowercase()
            ?: return SetupDeepLinkParseResult.Invalid("Playlist link is missing type.")
        // Two accepted spellings share one canonical playlist type.
        val type = when (rawType) {
            "stalker" -> "stalker"
            "xtream" -> "xtream"
            "", "" -> ""
            else -> return SetupDeepLinkParseResult.Invalid("Unsupported playlist type.")
        }

        val label = uri.getQueryParameter("label")?.trim().orEmpty()
        // Length is checked on the trimmed label before defaulting: a 121-character label fails,
        // while a blank one falls back to the type's default.
        if (label.length > SetupDeepLinkLimits.MAX_LABEL) {
            return SetupDeepLinkParseResult.Invalid("Label is too long.")
        }
        val safeLabel = label.ifBlank { defaultPlaylistLabel(type) }
        // The EPG URL is optional for every playlist type, but a non-blank value must pass the
        // same checks as a required URL, and its error rejects the whole link.
        val epgUrl = optionalHttpUrl(uri.getQueryParameter(""), "").let {
            when (it) {
                is FieldResult.Ok -> it.value
                is FieldResult.Err -> return SetupDeepLinkParseResult.Invalid(it.message)
            }
        }

        return when (type) {
            "" -> {
                val urlResult = requiredHttpUrl(uri.getQueryParameter("url"), "Playlist URL")
                // FieldResult has only Ok and Err, so when the safe cast gives null the hard cast
                // to Err cannot fail.
                val url = (urlResult as? FieldResult.Ok)?.value
                    ?: return SetupDeepLinkParseResult.Invalid((urlResult as FieldResult.Err).message)
                SetupDeepLinkParseResult.Playlist(
                    SetupPlaylistAddRequest.M3u(
                        playlistUrl = url,
                        label = safeLabel,
                        epgUrl = epgUrl
                    )
                )
            }

            "xtream" -> {
                val rawPortal = uri.getQueryParameter("portal")?.trim().orEmpty()
                if (rawPortal.isBlank()) return SetupDeepLinkParseResult.Invalid("Xtream link is missing portal URL.")
                // The length limit applies to the trimmed raw portal, before normalizePortalBase
                // runs.
                if (rawPortal.length > SetupDeepLinkLimits.MAX_PORTAL) {
                    return SetupDeepLinkParseResult.Invalid("Portal URL is too long.")
                }
                val portal = XtreamApi().normalizePortalBase(rawPortal)
                if (!portal.startsWith("http://", ignoreCase = true) && !portal.startsWith("https://", ignoreCase = true)) {
                    return SetupDeepLinkParseResult.Invalid("Portal URL must use http or https.")
                }
                val username = uri.getQueryParameter("username")?.trim().orEmpty()
                // Length is checked before blankness; both apply to the trimmed value.
                if (username.length > SetupDeepLinkLimits.MAX_USERNAME) {
                    return SetupDeepLinkParseResult.Invalid("Username is too long.")
                }
                if (username.isBlank()) return SetupDeepLinkParseResult.Invalid("Xtream link is missing username.")
                // Trimming drops leading and trailing spaces from the password itself.
                val password = uri.getQueryParameter("password")?.trim().orEmpty()
                if (password.length > SetupDeepLinkLimits.MAX_PASSWORD) {
                    return SetupDeepLinkParseResult.Invalid("Password is too long.")
                }
                if (password.isBlank()) return SetupDeepLinkParseResult.Invalid("Xtream link is missing password.")
                SetupDeepLinkParseResult.Playlist(
                    SetupPlaylistAddRequest.Xtream(
                        portalUrl = portal,
                        username = username,
                        password = password,
                        label = safeLabel,
                        epgUrl = epgUrl
                    )
                )
            }

            "stalker" -> {
                val rawPortal = uri.getQueryParameter("portal")?.trim().orEmpty()
                if (rawPortal.isBlank()) return SetupDeepLinkParseResult.Invalid("Stalker link is missing portal URL.")
                if (rawPortal.length > SetupDeepLinkLimits.MAX_PORTAL) {
                    return SetupDeepLinkParseResult.Invalid("Portal URL is too long.")
                }
                // Stalker portals go through the same XtreamApi normalization and scheme check as
                // Xtream portals.
                val portal = XtreamApi().normalizePortalBase(rawPortal)
                if (!portal.startsWith("http://", ignoreCase = true) && !portal.startsWith("https://", ignoreCase = true)) {
                    return SetupDeepLinkParseResult.Invalid("Portal URL must use http or https.")
                }
                val rawMac = uri.getQueryParameter("mac")?.trim().orEmpty()
                if (rawMac.isBlank()) return SetupDeepLinkParseResult.Invalid("Stalker link is missing MAC address.")
                val mac = SetupDeepLinkNormalizer.normalizeMacAddress(rawMac)
                    ?: return SetupDeepLinkParseResult.Invalid("MAC address is not valid.")
                SetupDeepLinkParseResult.Playlist(
                    SetupPlaylistAddRequest.Stalker(
                        portalUrl = portal,
                        macAddress = mac,
                        label = safeLabel,
                        epgUrl = epgUrl
                    )
                )
            }

            else -> SetupDeepLinkParseResult.Invalid("Unsupported playlist type.")
        }
    }

    private fun parseEpg(uri: Uri): SetupDeepLinkParseResult {
        // The URL is checked before the label, so a link with both a bad URL and an overlong label
        // reports the URL.
        val urlResult = requiredHttpUrl(uri.getQueryParameter("url"), "")
        val url = (urlResult as? FieldResult.Ok)?.value
            ?: return SetupDeepLinkParseResult.Invalid((urlResult as FieldResult.Err).message)
        val label = uri.getQueryParameter("label")?.trim().orEmpty()
        if (label.length > SetupDeepLinkLimits.MAX_LABEL) {
            return SetupDeepLinkParseResult.Invalid("Label is too long.")
        }
        val safeLabel = label.ifBlank { "Imported EPG" }
        // A missing or blank priority defaults to 0; values such as "abc" or "2.5" fail
        // toIntOrNull and reject the link.
        val priority = uri.getQueryParameter("priority")?.trim().orEmpty().let { raw ->
            if (raw.isEmpty()) 0 else raw.toIntOrNull()
                ?: return SetupDeepLinkParseResult.Invalid("Priority must be a whole number.")
        }
        // The range is inclusive: "999" is accepted, while "1000" parses but is rejected here.
        if (priority !in -999..999) {
            return SetupDeepLinkParseResult.Invalid("Priority must be from -999 to 999.")
        }
        return SetupDeepLinkParseResult.Epg(
            SetupEpgAddRequest(
                url = url,
                label = safeLabel,
                priority = priority
            )
        )
    }

    /**
     * Any type not matched by the first two branches, including stalker, gets the Stalker default.
     */
    private fun defaultPlaylistLabel(type: String): String = when (type) {
        "xtream" -> "Imported Xtream"
        "" -> "Imported M3U"
        else -> "Imported Stalker"
    }

    private fun requiredHttpUrl(raw: String?, fieldName: String): FieldResult {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return FieldResult.Err("$fieldName is required.")
        if (value.length > SetupDeepLinkLimits.MAX_URL) return FieldResult.Err("$fieldName is too long.")
        if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) {
            return FieldResult.Err("$fieldName must use http or https.")
        }
        return FieldResult.Ok(value)
    }

    /**
     * Missing or blank input is valid and yields an empty value; anything else must meet every
     * requiredHttpUrl rule.
     */
    private fun optionalHttpUrl(raw: String?, fieldName: String): FieldResult {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return FieldResult.Ok("")
        return requiredHttpUrl(value, fieldName)
    }

    /**
     * Lets the URL helpers return either a value or a user-facing message without throwing, so
     * callers can turn an Err directly into an Invalid result.
     */
    private sealed class FieldResult {
        data class Ok(val value: String) : FieldResult()
        data class Err(val message: String) : FieldResult()
    }
}
