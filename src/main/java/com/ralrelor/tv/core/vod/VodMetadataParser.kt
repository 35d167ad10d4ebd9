package com.ralrelor.tv.core.vod

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the sort metadata of a stored VOD item's raw JSON (Xtream `get_vod_streams` / `get_series`
 * entries, Stalker VOD entries). The release date comes from `releaseDate` / `release_date`
 * (`yyyy-MM-dd`, or a bare year) or `year`; the rating from `rating` / `rating_imdb`, or
 * `rating_5based` doubled. Anything unreadable is null.
 */
object VodMetadataParser {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(rawJson: String): VodSortMetadata {
        val o = runCatching { json.parseToJsonElement(rawJson).jsonObject }.getOrNull()
            ?: return VodSortMetadata(null, null)
        val release = listOf("releaseDate", "release_date", "releasedate", "year")
            .firstNotNullOfOrNull { o.text(it)?.let(::epochDay) }
        val rating = listOf("rating", "rating_imdb").firstNotNullOfOrNull { o.text(it)?.toDoubleOrNull() }
            ?: o.text("rating_5based")?.toDoubleOrNull()?.times(2)
        return VodSortMetadata(release, rating?.takeIf { it > 0.0 })
    }

    private fun epochDay(value: String): Long? {
        val v = value.trim()
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(v)?.let { m ->
            val (y, mo, d) = m.destructured
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).toEpochDay() }.getOrNull()
        }
        return Regex("^(\\d{4})").find(v)?.groupValues?.get(1)?.toInt()
            ?.takeIf { it > 1800 }
            ?.let { LocalDate.of(it, 1, 1).toEpochDay() }
    }

    private fun JsonObject.text(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }
}
