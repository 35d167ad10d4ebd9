/*
 * Reads an XMLTV stream in one pull-parser pass, turning each `<channel>` into a channel entity
 * and each valid `<programme>` into a programme entity tagged with the given source id and
 * priority. A few local variables hold the block that is currently open. Start tags and text fill
 * them, and the matching end tag flushes and then clears them. Programme times go through
 * parseXmltvDateMillis, which checks the fixed-width digits, applies any offset and converts the
 * date with daysFromCivil. parse wraps parseFull and keeps only the programme list.
 */
package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgChannelEntity
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Streaming XMLTV parser — single pass for `<channel>` definitions and `<programme>` entries.
 *
 * Times are UTC epoch millis. A programme covers `[start, stop)`, so the entity stores
 * `endUtc = stop`.
 */
object XmltvParser {

    private const val PROGRESS_EVERY = 1000

    /**
     * Uses no start cap and no progress callback, and drops the channel list and the cut flag.
     */
    fun parse(
        input: InputStream,
        sourceId: String?,
        priority: Int = 0,
    ): List<EpgProgramEntity> = parseFull(input, sourceId, priority).programmes

    /**
     * Reports the running programme count every [PROGRESS_EVERY] programmes and once more
     * when the document ends.
     */
    fun parseFull(
        input: InputStream,
        sourceId: String?,
        priority: Int = 0,
        maxStartUtcMs: Long = Long.MAX_VALUE,
        onProgress: ((programmeCount: Int) -> Unit)? = null,
    ): XmltvParseResult {
        // With namespaces off, tag names compare as written, so plain names such as "channel"
        // match.
        val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }
        val parser = factory.newPullParser()
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(input, null)
        val programmes = ArrayList<EpgProgramEntity>(8192)
        val channels = ArrayList<EpgChannelEntity>(1024)

        // One shared set of block variables serves every element, which works only because
        // `<programme>` and `<channel>` are not nested in each other.
        var currentChannelId: String? = null
        var currentDisplayName: String? = null
        var blockChannel: String? = null
        var blockStart = 0L
        var blockEnd = 0L
        var blockTitle: String? = null
        var blockDesc: String? = null
        var inProgramme = false
        var inChannel = false
        var currentName: String? = null
        var textBuf: StringBuilder? = null
        val seenChannels = HashSet<String>()
        var cutAtCap = false

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    when {
                        name.equals("programme", ignoreCase = true) -> {
                            inProgramme = true
                            blockChannel = parser.getAttributeValue(null, "channel")?.trim()
                            blockStart = parseXmltvDateMillis(parser.getAttributeValue(null, "start"))
                            blockEnd = parseXmltvDateMillis(parser.getAttributeValue(null, "stop"))
                            blockTitle = null
                            blockDesc = null
                        }
                        name.equals("channel", ignoreCase = true) -> {
                            inChannel = true
                            currentChannelId = parser.getAttributeValue(null, "id")?.trim()
                            currentDisplayName = null
                        }
                        // A new title or desc start tag replaces any buffer still open, so only
                        // the text after the last such start tag is kept.
                        inProgramme && (name.equals("title", ignoreCase = true) || name.equals("desc", ignoreCase = true)) -> {
                            currentName = name.lowercase()
                            textBuf = StringBuilder()
                        }
                        // Only the first display-name is captured. Once a name is set, later
                        // display-name tags start no buffer.
                        inChannel && name.equals("display-name", ignoreCase = true) && currentDisplayName == null -> {
                            currentName = "display-name"
                            textBuf = StringBuilder()
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    // Text is buffered only while a title, desc or first display-name is open.
                    // Several text events for one element are joined.
                    textBuf?.append(parser.text)
                }
                XmlPullParser.END_TAG -> {
                    when {
                        inProgramme && currentName != null && parser.name.equals(currentName, ignoreCase = true) -> {
                            when (currentName) {
                                "title" -> blockTitle =
                                    textBuf?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                                "desc" -> blockDesc =
                                    textBuf?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            }
                            currentName = null
                            textBuf = null
                        }
                        inChannel && currentName == "display-name" &&
                            parser.name.equals("display-name", ignoreCase = true) -> {
                            // The elvis keeps an earlier name, and an empty or blank name stays
                            // null.
                            currentDisplayName = currentDisplayName
                                ?: textBuf?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            currentName = null
                            textBuf = null
                        }
                        parser.name.equals("programme", ignoreCase = true) -> {
                            val ch = blockChannel
                            // The flag is set for any programme starting past the cap, even if the
                            // checks below would reject it anyway.
                            if (blockStart > maxStartUtcMs) cutAtCap = true
                            // A failed date parse yields 0, so a bad or missing start is dropped
                            // by `blockStart > 0L`. A bad or missing stop is dropped because 0 is
                            // never greater than a positive start.
                            if (!ch.isNullOrBlank() && blockStart > 0L && blockEnd > blockStart &&
                                // Drop programmes that start after the cap.
                                blockStart <= maxStartUtcMs
                            ) {
                                // The title was trimmed to null when empty, so programmes without
                                // a usable title are skipped.
                                if (!blockTitle.isNullOrBlank()) {
                                    programmes.add(
                                        EpgProgramEntity(
                                            channel_id = ch,
                                            title = blockTitle,
                                            description = blockDesc,
                                            start_utc = blockStart,
                                            end_utc = blockEnd,
                                            source_id = sourceId,
                                            priority = priority,
                                        ),
                                    )
                                    // The list grows by one per add, so every multiple of 1000
                                    // (1000, 2000, …) triggers exactly once.
                                    if (onProgress != null && programmes.size % PROGRESS_EVERY == 0) {
                                        onProgress(programmes.size)
                                    }
                                }
                            }
                            // The reset runs for rejected programmes too, so no stale channel,
                            // time or text carries into the next block.
                            inProgramme = false
                            blockChannel = null
                            blockTitle = null
                            blockDesc = null
                            blockStart = 0L
                            blockEnd = 0L
                        }
                        parser.name.equals("channel", ignoreCase = true) -> {
                            val cid = currentChannelId
                            // The first `<channel>` with a given id wins. Later ones with the same
                            // exact, case-sensitive id are ignored.
                            if (!cid.isNullOrBlank() && cid !in seenChannels) {
                                seenChannels.add(cid)
                                channels.add(
                                    EpgChannelEntity(
                                        channel_id = cid,
                                        source_id = sourceId.orEmpty(),
                                        display_name = currentDisplayName,
                                    ),
                                )
                            }
                            inChannel = false
                            currentChannelId = null
                            currentDisplayName = null
                        }
                    }
                }
            }
            event = parser.next()
        }
        // The final report always fires, so a count that is an exact multiple of 1000 is reported
        // twice.
        onProgress?.invoke(programmes.size)
        return XmltvParseResult(channels, programmes, cutAtCap)
    }

    /**
     * Parses XMLTV date `yyyyMMddHHmmss` plus an optional fixed offset `±HHMM` into epoch millis
     * (UTC). Returns 0 when the date part is missing or out of range.
     */
    fun parseXmltvDateMillis(raw: String?): Long {
        if (raw == null) return 0L
        val len = raw.length
        var start = 0
        // Only leading space characters are skipped. Tabs or other whitespace make the digit
        // checks fail.
        while (start < len && raw[start] == ' ') start++
        var pos = start + 14
        // Fewer than 14 characters after the spaces means no complete date part, so all six digit
        // reads below stay within the string.
        if (pos > len) return 0L
        val y = digits(raw, start, 4); val mo = digits(raw, start + 4, 2); val d = digits(raw, start + 6, 2)
        val h = digits(raw, start + 8, 2); val mi = digits(raw, start + 10, 2); val sec = digits(raw, start + 12, 2)
        // Day 31 is accepted for every month, and second 60 is allowed. Any non-digit makes digits
        // return -1 and fails these ranges.
        if (y < 0 || mo !in 1..12 || d !in 1..31 || h !in 0..23 || mi !in 0..59 || sec !in 0..60) return 0L
        // Optional trailing offset like " -0500" / "+0200"; missing minutes count as 0.
        var offsetSec = 0
        // Spaces between the date and the offset are skipped. Any other trailing text without a
        // sign is ignored.
        while (pos < len && raw[pos] == ' ') pos++
        if (pos < len && (raw[pos] == '+' || raw[pos] == '-')) {
            val sign = if (raw[pos] == '-') -1 else 1
            val oh = digits(raw, pos + 1, 2); val om = digits(raw, pos + 3, 2)
            // Invalid hour digits mean no offset at all. Invalid minutes count as 0, so "+02"
            // gives 7200 s. "-0530" gives offsetSec = -(5·3600 + 30·60) = -19800, and subtracting
            // it moves the result 19800 s later, to UTC.
            if (oh >= 0) offsetSec = sign * (oh * 3600 + (if (om >= 0) om else 0) * 60)
        }
        val days = daysFromCivil(y, mo, d)
        // Long arithmetic throughout keeps the seconds-to-millis multiply from overflowing Int.
        return (days * 86_400L + h * 3600L + mi * 60L + sec - offsetSec) * 1000L
    }

    private fun digits(s: String, start: Int, len: Int): Int {
        // Returns -1 both for a short string and for any non-digit, and callers treat a negative
        // value as invalid.
        if (start + len > s.length) return -1
        var v = 0
        for (i in start until start + len) {
            val c = s[i]
            if (c !in '0'..'9') return -1
            v = v * 10 + (c - '0')
        }
        return v
    }

    // Days since 1970-01-01 for a proleptic Gregorian date.
    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // January and February count as months 10 and 11 of the previous year, so the leap day
        // falls at the end of the shifted year.
        val y = if (month <= 2) year - 1 else year
        // Subtracting 399 first turns Kotlin's truncating division into floor division for
        // negative years.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = (y - era * 400).toLong()
        // Gives the day within the March-based year. March 1 gives (0 + 2) / 5 + 0 = 0, and
        // January 1 gives (1530 + 2) / 5 + 0 = 306.
        val doy = (153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 146097 is the number of days in a 400-year Gregorian cycle. Subtracting 719468 moves day
        // 0 of the algorithm's origin to the Unix epoch.
        return era * 146097L + doe - 719468L
    }
}
