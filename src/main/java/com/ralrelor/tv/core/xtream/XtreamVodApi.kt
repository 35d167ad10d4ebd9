/*
 * Fetches the movie and series catalogues of an Xtream panel, turns their JSON into DTOs, and
 * builds the play URLs for a movie or an episode. Each list action goes through fetchArray, which
 * builds the player_api URL, reads the body through the shared XtreamApi and requires a top-level
 * array. Its elements then pass one by one through live.parseWithProgress, with a lambda that
 * returns null for a non-object or for an element without a numeric id. Series details take their
 * own path, because that reply is an object.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.ServerInfo
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * VOD side of the Xtream Codes API: movie and series actions of player_api.php, fetched and parsed
 * through the shared [XtreamApi] (same client, progress reporting and error types), plus the
 * `/movie/` and `/series/` play URLs.
 */
class XtreamVodApi(private val live: XtreamApi) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Both category lists share fetchCategories and differ only in action and label; the (id,
     * name, index) triple is destructured into the matching DTO.
     */
    fun fetchVodCategories(base: String, user: String, pass: String): List<VodCategoryDto> =
        fetchCategories(base, user, pass, "get_vod_categories", "movie categories").map { (id, name, idx) ->
            VodCategoryDto(id, name, idx)
        }

    fun fetchSeriesCategories(base: String, user: String, pass: String): List<SeriesCategoryDto> =
        fetchCategories(base, user, pass, "get_series_categories", "series categories").map { (id, name, idx) ->
            SeriesCategoryDto(id, name, idx)
        }

    fun fetchVodStreams(base: String, user: String, pass: String): List<VodStreamDto> {
        val arr = fetchArray(base, user, pass, "get_vod_streams", "movies")
        // Each element keeps its array position as sortOrder, along with its raw JSON text. A
        // missing name becomes "Movie <id>", for example "Movie 42".
        return live.parseWithProgress(arr, "movies") { idx, el ->
            val o = el as? JsonObject ?: return@parseWithProgress null
            // The id may come as a JSON number or a numeric string, so both 42 and "42" give 42.
            // "42.0" or a missing key gives null, and the lambda returns null for that element.
            val id = o.long("stream_id") ?: return@parseWithProgress null
            VodStreamDto(
                streamId = id,
                name = o.str("name") ?: "Movie $id",
                icon = o.str("stream_icon"),
                categoryId = o.long("category_id"),
                containerExtension = o.str("container_extension"),
                directSource = o.str("direct_source"),
                rawJson = el.toString(),
                sortOrder = idx,
            )
        }
    }

    fun fetchSeriesList(base: String, user: String, pass: String): List<SeriesItemDto> {
        val arr = fetchArray(base, user, pass, "get_series", "series")
        return live.parseWithProgress(arr, "series") { idx, el ->
            val o = el as? JsonObject ?: return@parseWithProgress null
            val id = o.long("series_id") ?: return@parseWithProgress null
            SeriesItemDto(
                seriesId = id,
                name = o.str("name") ?: "Series $id",
                cover = o.str("cover"),
                categoryId = o.long("category_id"),
                plot = o.str("plot"),
                rawJson = el.toString(),
                sortOrder = idx,
            )
        }
    }

    /**
     * `episodes` is an object keyed by season number (some panels send an array of season arrays);
     * an episode without `season` takes the key's season.
     */
    fun fetchSeriesInfo(base: String, user: String, pass: String, seriesId: Long): SeriesInfoDto {
        val url = live.playerApiUrl(base, user, pass, "get_series_info") + "&series_id=$seriesId"
        val text = live.fetchText(url, "fetching series info")
        // A body that is not JSON, or whose root is not an object, throws inside the try, since
        // jsonObject rejects other elements. It is rethrown as XtreamInvalidResponseException with
        // the raw text and the cause.
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw XtreamInvalidResponseException("fetching series info", redactPassword(url), text, e)
        }
        val info = root["info"] as? JsonObject
        // Both shapes become (season key, episode list) pairs. Object keys "1" and "2" give 1 and
        // 2, a non-numeric key gives null, and array entries always carry null. Any other value
        // yields no episodes.
        val seasons: List<Pair<Int?, JsonElement>> = when (val eps = root["episodes"]) {
            is JsonObject -> eps.entries.map { (k, v) -> k.toIntOrNull() to v }
            is JsonArray -> eps.map { null to it }
            else -> emptyList()
        }
        // Season entries that are not arrays are skipped, as are elements that are not objects or
        // lack a numeric id. The result is sorted by season, then by episode number, so the order
        // of the input does not matter.
        val episodes = seasons.flatMap { (seasonKey, list) ->
            (list as? JsonArray).orEmpty().mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val id = o.long("id") ?: return@mapNotNull null
                // A missing episode_num counts as 0, so that episode sorts first in its season and
                // is titled "Episode 0".
                val num = o.long("episode_num")?.toInt() ?: 0
                // The season falls back from the episode's own season to the key, then to 1. Under
                // key "3", an episode without season is season 3; in the array shape it is season
                // 1.
                SeriesEpisodeDto(
                    episodeId = id,
                    seasonNumber = o.long("season")?.toInt() ?: seasonKey ?: 1,
                    episodeNum = num,
                    title = o.str("title") ?: "Episode $num",
                    containerExtension = o.str("container_extension"),
                    directSource = o.str("direct_source"),
                )
            }
        }.sortedWith(compareBy({ it.seasonNumber }, { it.episodeNum }))
        return SeriesInfoDto(
            seriesName = info?.str("name") ?: "Series $seriesId",
            plot = info?.str("plot"),
            episodes = episodes,
        )
    }

    private fun fetchCategories(
        base: String,
        user: String,
        pass: String,
        action: String,
        label: String,
    ): List<Triple<Long, String, Int>> {
        val arr = fetchArray(base, user, pass, action, label)
        return live.parseWithProgress(arr, label) { idx, el ->
            val o = el as? JsonObject ?: return@parseWithProgress null
            val id = o.long("category_id") ?: return@parseWithProgress null
            Triple(id, o.str("category_name") ?: "Category $id", idx)
        }
    }

    /**
     * Any root other than an array, or an unparsable body, becomes XtreamInvalidResponseException
     * carrying the raw text.
     */
    private fun fetchArray(base: String, user: String, pass: String, action: String, label: String): JsonArray {
        val url = live.playerApiUrl(base, user, pass, action)
        val text = live.fetchText(url, "fetching $label", label)
        return try {
            json.parseToJsonElement(text).jsonArray
        } catch (e: Exception) {
            throw XtreamInvalidResponseException("fetching $label", redactPassword(url), text, e)
        }
    }

    /**
     * contentOrNull gives null for JSON null, so a null field reads as missing. A number's content
     * is its text, which lets long() parse numeric ids and string ids alike.
     */
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.long(key: String): Long? = str(key)?.toLongOrNull()

    companion object {
        /** `{base}/movie/{user}/{pass}/{stream_id}.{ext}`; an http direct source is played as is. */
        fun buildVodUrl(portal: PortalConfig, serverInfo: ServerInfo?, stream: VodStreamDto): String =
            buildUrl(portal, serverInfo, "movie", stream.streamId, stream.containerExtension, stream.directSource)

        /** `{base}/series/{user}/{pass}/{episode_id}.{ext}`; an http direct source is played as is. */
        fun buildEpisodeUrl(portal: PortalConfig, serverInfo: ServerInfo?, episode: SeriesEpisodeDto): String =
            buildUrl(portal, serverInfo, "series", episode.episodeId, episode.containerExtension, episode.directSource)

        /** Same base rule as [StreamUrlBuilder.buildLiveUrl]: advertised host and port, else the portal. */
        private fun buildUrl(
            portal: PortalConfig,
            serverInfo: ServerInfo?,
            kind: String,
            id: Long,
            containerExtension: String?,
            directSource: String?,
        ): String {
            // A direct source is used only when it starts with "http" in any case, which also
            // covers https. Anything else falls through to the panel URL.
            directSource?.takeIf { it.startsWith("http", true) }?.let { return it }
            // A leading dot is dropped, and a blank or missing extension becomes mp4: ".mkv" gives
            // mkv, and "" gives mp4.
            val ext = containerExtension?.removePrefix(".")?.takeIf { it.isNotBlank() } ?: "mp4"
            val host = serverInfo?.url?.takeIf { it.isNotBlank() }
            val port = serverInfo?.port?.takeIf { it.isNotBlank() }
            // The advertised server is used only when both host and port are non-blank. Its
            // protocol defaults to http and is lowercased with Locale.ROOT, so "HTTPS" gives
            // "https" under any device locale.
            val base = if (host != null && port != null) {
                "${(serverInfo?.server_protocol ?: "http").lowercase(Locale.ROOT)}://$host:$port"
            } else {
                XtreamApi().normalizePortalBase(portal.portalUrl)
            }
            return "$base/$kind/${portal.username.trim()}/${portal.password}/$id.$ext"
        }
    }
}
