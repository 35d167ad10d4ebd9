/*
 * Validates the fields a LAN setup form submits and turns them into one endpoint entry holding a
 * single enabled playlist, plus a list of extra EPG sources, or returns the first validation
 * message. build normalizes the type, then checks the label and extra guides before taking ids,
 * and then branches into Xtream (including an M3U upgraded to Xtream credentials), plain M3U or
 * Stalker. Each branch works out its own automatic guide URL and drops any extra guide that
 * repeats it. preflight runs the same path with fixed ids and no M3U header, returning only the
 * error text.
 */
package com.ralrelor.tv.core.lansetup

import com.ralrelor.tv.core.deeplink.SetupDeepLinkNormalizer
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.XtreamApi
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials

/**
 * Validates LAN setup wizard input and turns it into an [XtreamEndpointEntry]
 * together with its extra EPG sources.
 */
object LanSetupPlaylistBuilder {
    /**
     * readExtras checks this limit on the raw row count before it skips blank rows, so nine rows
     * fail even when some of them are empty.
     */
    const val MAX_EXTRA_EPGS = 8

    /**
     * Fields are checked in the order type, label, extras, then the branch fields, and the first
     * failure's message is returned. newId is called twice for the playlist and the endpoint, then
     * once for each extra guide that is kept.
     */
    fun build(
        input: LanSetupPlaylistInput,
        m3uHeader: String?,
        upgradedFromM3u: XtreamM3uCredentials?,
        newId: () -> String,
    ): LanSetupBuildResult {
        val type = normalizeType(input.type)
            ?: return LanSetupBuildResult.Invalid("Choose Xtream, Stalker, or an M3U playlist.")
        val label = when (val r = readLabel(input.label, type, upgradedFromM3u != null)) {
            is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
            is Field.Good -> r.value
        }
        val extras = when (val r = readExtras(input.extraEpgs)) {
            is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
            is Field.Good -> r.value
        }
        // Ids are taken only after the shared checks pass. A failure in a branch field still comes
        // after these two calls.
        val playlistId = newId()
        val endpointId = newId()

        // An M3U type that arrives with upgraded credentials takes this path. The form's portal,
        // username and password are not read, and the entry is stored with the XTREAM type.
        if (type == "xtream" || (type == "m3u" && upgradedFromM3u != null)) {
            val portalBase: String
            val username: String
            val password: String
            if (upgradedFromM3u != null) {
                portalBase = upgradedFromM3u.portalBase
                username = upgradedFromM3u.username
                password = upgradedFromM3u.password
            } else {
                val portal = when (val r = requiredHttp(input.portal, "Portal URL", 2048)) {
                    is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
                    is Field.Good -> r.value
                }
                username = when (val r = requiredText(input.username, "Username", 128)) {
                    is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
                    is Field.Good -> r.value
                }
                password = when (val r = requiredText(input.password, "Password", 256)) {
                    is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
                    is Field.Good -> r.value
                }
                // The portal is normalized only after all three fields pass.
                portalBase = XtreamApi().normalizePortalBase(portal)
            }
            // The automatic guide URL comes from the credentials. epgEnabled below is true only
            // when this URL is not blank.
            val main = EpgRepository.buildXtreamEpgUrl(portalBase, username, password)
            // An extra guide that equals the automatic one, ignoring case and surrounding spaces,
            // is dropped, so the same feed is not listed twice.
            val extrasFiltered = extras.filterNot { sameUrl(it.url, main) }
            val entry = XtreamEndpointEntry(
                id = endpointId,
                label = label,
                portalUrl = portalBase,
                playlists = listOf(
                    XtreamPlaylistEntry(
                        id = playlistId,
                        label = label,
                        username = username,
                        password = password,
                        enabled = true,
                    ),
                ),
                epgEnabled = main.isNotBlank(),
                epgPlaylistId = playlistId,
                epgUrl = main,
                type = PlaylistType.XTREAM.storageId,
            )
            return LanSetupBuildResult.Ok(
                endpoint = entry,
                playlistId = playlistId,
                customEpgs = extrasFiltered.map { it.copy(id = newId()) },
                autoEpgUrl = main,
                upgradedFromM3u = upgradedFromM3u != null,
            )
        }

        if (type == "m3u") {
            val m3uUrl = when (val r = requiredHttp(input.url, "Playlist URL", 2048)) {
                is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
                is Field.Good -> r.value
            }
            // Here the guide URL comes from the playlist header. A null header, as in preflight,
            // yields an empty string, which disables EPG and makes sameUrl filter nothing.
            val epgMain = M3uXmltv.extract(m3uHeader).orEmpty()
            val extrasFiltered = extras.filterNot { sameUrl(it.url, epgMain) }
            val entry = XtreamEndpointEntry(
                id = endpointId,
                label = label,
                playlists = listOf(
                    XtreamPlaylistEntry(id = playlistId, label = label, enabled = true),
                ),
                epgEnabled = epgMain.isNotBlank(),
                epgPlaylistId = playlistId,
                epgUrl = epgMain,
                type = PlaylistType.M3U.storageId,
                m3uUrl = m3uUrl,
            )
            return LanSetupBuildResult.Ok(
                endpoint = entry,
                playlistId = playlistId,
                customEpgs = extrasFiltered.map { it.copy(id = newId()) },
                autoEpgUrl = epgMain,
                upgradedFromM3u = false,
            )
        }

        // stalker
        val portal = when (val r = requiredHttp(input.portal, "Portal URL", 2048)) {
            is Field.Bad -> return LanSetupBuildResult.Invalid(r.message)
            is Field.Good -> r.value
        }
        // The trimmed raw length is checked before normalizing, so overly long input gets its own
        // message. For example, 33 characters returns "too long" rather than "not valid".
        if (input.mac.trim().length > 32) {
            return LanSetupBuildResult.Invalid("MAC address is too long.")
        }
        // A null from the normalizer means the address was rejected.
        val mac = SetupDeepLinkNormalizer.normalizeMacAddress(input.mac)
            ?: return LanSetupBuildResult.Invalid("MAC address is not valid.")
        val portalBase = XtreamApi().normalizePortalBase(portal)
        val entry = XtreamEndpointEntry(
            id = endpointId,
            label = label,
            portalUrl = portalBase,
            playlists = listOf(
                XtreamPlaylistEntry(id = playlistId, label = label, enabled = true),
            ),
            epgEnabled = false,
            epgPlaylistId = playlistId,
            epgUrl = "",
            type = PlaylistType.STALKER.storageId,
            macAddress = mac,
        )
        // Stalker has no automatic guide, so all extras are kept unfiltered.
        return LanSetupBuildResult.Ok(
            endpoint = entry,
            playlistId = playlistId,
            customEpgs = extras.map { it.copy(id = newId()) },
            autoEpgUrl = "",
            upgradedFromM3u = false,
        )
    }

    /** Dry-run validation for form pre-flight (ids are throwaways). */
    fun preflight(input: LanSetupPlaylistInput): String? {
        // Every id becomes "preflight" and any Ok result is thrown away, so only the message
        // matters.
        return when (val built = build(input, m3uHeader = null, upgradedFromM3u = null, newId = { "preflight" })) {
            is LanSetupBuildResult.Invalid -> built.message
            is LanSetupBuildResult.Ok -> null
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so " M3U8 " maps to "m3u".
     */
    private fun normalizeType(raw: String): String? = when (raw.trim().lowercase()) {
        "xtream" -> "xtream"
        "stalker" -> "stalker"
        "m3u", "m3u8" -> "m3u"
        else -> null
    }

    private fun readLabel(raw: String, type: String, upgraded: Boolean): Field<String> {
        val trimmed = raw.trim()
        if (trimmed.length > 120) return Field.Bad("Label is too long.")
        if (trimmed.isNotEmpty()) return Field.Good(trimmed)
        // The upgrade flag is checked first, so an upgraded M3U with an empty label is named
        // "Xtream".
        val fallback = when {
            upgraded || type == "xtream" -> "Xtream"
            type == "m3u" -> "M3U playlist"
            else -> "Stalker"
        }
        return Field.Good(fallback)
    }

    private fun readExtras(raw: List<LanSetupEpgInput>): Field<List<EpgCustomSourceEntry>> {
        if (raw.size > MAX_EXTRA_EPGS) return Field.Bad("You can add up to $MAX_EXTRA_EPGS extra guides.")
        val out = ArrayList<EpgCustomSourceEntry>(raw.size)
        val seen = HashSet<String>()
        for (row in raw) {
            val url = row.url.trim()
            val epgLabel = row.label.trim()
            // A row is skipped only when both fields are blank. A label with no URL fails as "EPG
            // URL is required."
            if (url.isEmpty() && epgLabel.isEmpty()) continue
            val u = when (val r = requiredHttp(url, "EPG URL", 2048)) {
                is Field.Bad -> return r
                is Field.Good -> r.value
            }
            if (epgLabel.length > 120) return Field.Bad("EPG label is too long.")
            // A bad label or priority fails even on a row that the duplicate check below would
            // skip.
            if (row.priority !in -999..999) return Field.Bad("EPG priority must be from -999 to 999.")
            // Duplicates are compared on the lowercased URL. The first row wins with its label and
            // priority, and later rows with the same URL are skipped whatever their labels say.
            val key = u.lowercase()
            if (!seen.add(key)) continue
            out += EpgCustomSourceEntry(
                id = "",
                label = epgLabel.ifBlank { "Custom EPG" },
                url = u,
                enabled = true,
                priority = row.priority,
            )
        }
        return Field.Good(out)
    }

    private fun requiredHttp(raw: String, field: String, max: Int): Field<String> {
        val t = raw.trim()
        if (t.isEmpty()) return Field.Bad("$field is required.")
        if (t.length > max) return Field.Bad("$field is too long.")
        if (!t.startsWith("http://", true) && !t.startsWith("https://", true)) {
            return Field.Bad("$field must use http or https.")
        }
        return Field.Good(t)
    }

    private fun requiredText(raw: String, field: String, max: Int): Field<String> {
        val t = raw.trim()
        if (t.isEmpty()) return Field.Bad("$field is required.")
        if (t.length > max) return Field.Bad("$field is too long.")
        return Field.Good(t)
    }

    /**
     * A blank second URL never matches, so an empty automatic guide removes no extras.
     */
    private fun sameUrl(a: String, b: String): Boolean =
        b.isNotBlank() && a.trim().equals(b.trim(), ignoreCase = true)

    /**
     * Bad extends Field<Nothing>, so with the out variance it fits any Field<T>. That is why
     * readExtras can return requiredHttp's Bad result directly.
     */
    private sealed class Field<out T> {
        data class Good<T>(val value: T) : Field<T>()
        data class Bad(val message: String) : Field<Nothing>()
    }
}
