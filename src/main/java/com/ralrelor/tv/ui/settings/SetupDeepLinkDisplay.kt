/*
 * Builds label-value rows that describe setup deep link requests for display. Each row is picked
 * by request kind, and its value is routed through maskUrl, maskSecret or maskMac; these helpers
 * hold no state.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest

/**
 * Masked summary lines for setup deep link requests, so secrets are not shown in plain text.
 */
object SetupDeepLinkDisplay {
    /**
     * Every non-blank value gets the same fixed mask, so the length of the secret is not revealed.
     */
    fun maskSecret(value: String): String {
        if (value.isBlank()) return "—"
        return "••••••••"
    }

    fun maskUrl(url: String): String {
        if (url.isBlank()) return "—"
        val t = url.trim()
        // The match ignores case, and only the value of each password query parameter becomes ***;
        // for example ?user=a&Password=x becomes ?user=a&Password=***.
        val redacted = t.replace(Regex("(?i)([?&]password=)[^&]*"), "$1***")
        // Results longer than 96 characters keep the first 48 and the last 24, joined by an
        // ellipsis, for 73 characters.
        return if (redacted.length <= 96) redacted else redacted.take(48) + "…" + redacted.takeLast(24)
    }

    fun maskMac(mac: String): String {
        if (mac.isBlank()) return "—"
        // Only the last two octets stay visible, so AA:BB:CC:DD:EE:FF shows as ••:••:••:••:EE:FF;
        // input without exactly six colon-separated parts is fully masked.
        val parts = mac.split(':')
        if (parts.size != 6) return "••:••:••:••:••:••"
        val lead = "••:••:••:••"
        return "$lead:${parts[4]}:${parts[5]}"
    }

    fun playlistSummaryLines(request: SetupPlaylistAddRequest): List<Pair<String, String>> =
        when (request) {
            is SetupPlaylistAddRequest.Xtream ->
                listOf(
                    "Type" to "Xtream Codes",
                    "Label" to request.label,
                    "Portal" to maskUrl(request.portalUrl),
                    "Username" to request.username.ifBlank { "—" },
                    "Password" to maskSecret(request.password),
                ) +
                    optionalEpg(request.epgUrl)
            is SetupPlaylistAddRequest.M3u ->
                listOf(
                    "Type" to "M3U / M3U8",
                    "Label" to request.label,
                    "Playlist URL" to maskUrl(request.playlistUrl),
                ) +
                    optionalEpg(request.epgUrl)
            is SetupPlaylistAddRequest.Stalker ->
                listOf(
                    "Type" to "Stalker portal",
                    "Label" to request.label,
                    "Portal" to maskUrl(request.portalUrl),
                    "MAC" to maskMac(request.macAddress),
                ) +
                    optionalEpg(request.epgUrl)
        }

    fun epgSummaryLines(request: SetupEpgAddRequest): List<Pair<String, String>> =
        listOf(
            "Label" to request.label,
            "EPG URL" to maskUrl(request.url),
            "Priority" to request.priority.toString(),
        )

    /**
     * A blank EPG URL adds no row at all, rather than a row showing a dash.
     */
    private fun optionalEpg(epgUrl: String): List<Pair<String, String>> =
        if (epgUrl.isBlank()) {
            emptyList()
        } else {
            listOf("EPG URL" to maskUrl(epgUrl))
        }
}
