package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.ServerInfo
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Build catch-up (timeshift/archive) playback URLs of the shape
 * `GET /streaming/timeshift.php?username=&password=&stream={stream_id}&start=YYYY-MM-DD:HH-MM&duration=min`.
 *
 * `duration` is a whole number of minutes (at least 1). `start` is rendered in the server's
 * clock, not the phone's.
 */
object XtreamCatchup {

    /**
     * Locale.US keeps the digits and separators ASCII whatever the device locale is.
     */
    private val TIMESHIFT_FMT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.US)

    /**
     * Build a playable timeshift URL for [stream] over the UTC window [startUtc, endUtc].
     *
     * [nowUtc] is the reference present, normally `System.currentTimeMillis() / 1000`; it is a
     * parameter so callers (and tests) can pin it. [endUtc] must not be later than [nowUtc].
     *
     * @throws IllegalStateException when catch-up is disabled, the programme has not finished yet,
     *   the programme fell outside the `tv_archive_duration` window (with a 120 second grace
     *   period), or the channel is a direct-source stream.
     */
    fun buildCatchupStreamUrl(
        endpoint: XtreamEndpointEntry,
        playlist: XtreamPlaylistEntry,
        server: ServerInfo?,
        stream: CatchupStream,
        startUtc: Long,
        endUtc: Long,
        nowUtc: Long = System.currentTimeMillis() / 1000,
    ): String {
        check(stream.tvArchive == 1) { "Catch-up is not enabled for this channel" }

        // Streams with an http(s) direct_source cannot be served through the timeshift shape below.
        val direct = stream.directSource
        // A stream with no direct source, or one whose direct source is not http(s), still goes
        // through timeshift.
        check(direct == null || !direct.matches(Regex("(?i)^https?://.*"))) {
            "Catch-up is not supported for direct-source streams"
        }

        check(endUtc <= nowUtc) { "Programme has not finished yet" }

        // A missing, zero or negative archive duration skips the window check entirely.
        val windowDays = stream.tvArchiveDuration?.takeIf { it > 0 }
        if (windowDays != null) {
            // Example: 7 days gives nowUtc - 604800, and starts up to 120 s earlier than that are
            // still accepted.
            val earliestStart = nowUtc - windowDays * 86_400L
            check(startUtc >= earliestStart - 120L) { "Programme is outside the catch-up window" }
        }

        // Rounds up so the programme's tail is not cut: 3601 s gives 61 minutes, and an empty or
        // reversed window still requests 1.
        val durationMinutes = kotlin.math.max(1L, kotlin.math.ceil((endUtc - startUtc) / 60.0).toLong())
        val startParam = formatTimeshiftStartParam(startUtc, server?.timezone)

        val params = buildString {
            // Only the username is trimmed; the password is sent exactly as stored.
            append("username=").append(enc(playlist.username.trim()))
            append("&password=").append(enc(playlist.password))
            append("&stream=").append(stream.streamId)
            // Form encoding turns the ':' in the start value into %3A.
            append("&start=").append(enc(startParam))
            append("&duration=").append(durationMinutes)
        }

        // Prefer the panel's advertised protocol, host and port; fall back to the portal URL.
        val host = server?.url?.takeIf { it.isNotBlank() }
        val advertisedScheme = (server?.server_protocol ?: "http").lowercase(Locale.US)
        val port = server?.port?.takeIf { it.isNotBlank() }

        // The advertised address is used only when host and port are both present; a missing
        // scheme defaults to http.
        val base = if (host != null && port != null) {
            "$advertisedScheme://$host:$port"
        } else {
            XtreamApi().normalizePortalBase(endpoint.portalUrl)
        }
        return "$base/streaming/timeshift.php?$params"
    }

    /**
     * Format [startUtc] as the `YYYY-MM-DD:HH-MM` string catch-up endpoints expect, using the
     * server's own clock.
     *
     * [serverTimezone] is `user_info.timezone`. Accepts either an IANA zone ("America/New_York"),
     * a UTC offset ("UTC+03:00"/"+03:00"), or blank/"UTC"/"GMT" for plain UTC.
     */
    fun formatTimeshiftStartParam(startUtc: Long, serverTimezone: String?): String {
        val tz = serverTimezone?.trim().orEmpty()
        // Numeric offsets are tried first, and anything else is treated as a zone id.
        val offsetMinutes = if (tz.isNotEmpty()) parseTimezoneOffsetMinutes(tz) else null
        val instant = Instant.ofEpochSecond(startUtc)
        val serverLocal: LocalDateTime = if (offsetMinutes != null) {
            instant.atOffset(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)).toLocalDateTime()
        } else {
            val zone = resolveZone(tz)
            instant.atZone(zone).toLocalDateTime()
        }
        return TIMESHIFT_FMT.format(serverLocal)
    }

    /**
     * Parse a `user_info.timezone` value that is a numeric UTC offset ("UTC+03:00", "GMT-0530",
     * "+2", "-05:00") into a signed minute offset, or null for IANA ids/blank/"UTC"/"GMT".
     */
    fun parseTimezoneOffsetMinutes(raw: String): Int? {
        // Stripping the prefix leaves a bare "UTC" or "GMT" empty, which returns null and later
        // resolves to UTC.
        val s = raw.trim().uppercase(Locale.US).removePrefix("UTC").removePrefix("GMT")
        if (s.isEmpty()) return null
        val sign = when (s[0]) {
            '+' -> 1
            '-' -> -1
            else -> return null
        }
        val rest = s.drop(1)
        // Examples: "+05:30" gives 330, "-0530" gives -330, "+530" gives 330 and "+2" gives 120.
        // Input without a leading sign returns null.
        val (hh, mm) = when {
            rest.contains(':') -> {
                val parts = rest.split(':', limit = 2)
                (parts[0].toIntOrNull() ?: return null) to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
            }
            rest.length == 4 -> {
                (rest.substring(0, 2).toIntOrNull() ?: return null) to
                    (rest.substring(2, 4).toIntOrNull() ?: return null)
            }
            rest.length == 3 -> {
                (rest.substring(0, 1).toIntOrNull() ?: return null) to
                    (rest.substring(1, 3).toIntOrNull() ?: return null)
            }
            else -> (rest.toIntOrNull() ?: return null) to 0
        }
        return sign * (hh * 60 + mm)
    }

    private fun resolveZone(raw: String): ZoneId {
        if (raw.isBlank()) return ZoneOffset.UTC
        val u = raw.uppercase(Locale.US)
        // UTC and GMT match in any letter case before the zone id lookup.
        if (u == "UTC" || u == "GMT") return ZoneOffset.UTC
        // IANA id; fall back to UTC on unknowns.
        return runCatching { ZoneId.of(raw) }.getOrDefault(ZoneOffset.UTC)
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8.name())
}
