/*
 * Keeps a multi-profile account document and one flat settings JSON object in step, working
 * entirely on parsed JSON held as nested mutable maps and lists. Callers keep a persisted state
 * string holding the document, the active profile id, the server revision and the pending
 * operations, and pass it with the current flat settings to each public function. Each function
 * returns new state text and, where the active profile may change, a freshly projected settings
 * text. absorb turns differences between the flat settings and the active profile into stamped
 * upsert or delete operations, and project writes the profile back into flat form. merge, applyOps
 * and the row mergers reconcile copies by comparing timestamp strings and tombstones, so every
 * stamp written here shares the fixed millisecond layout from now().
 */
package com.ralrelor.tv.core.account

import com.ralrelor.tv.core.settings.UserPlaylists
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Profile-scoped view over the flat settings JSON.
 *
 * Account-wide data and per-profile settings blocks are kept in a nested
 * document that merges with the server, while the active profile is
 * projected back into the flat settings key set.
 */
object AccountProfiles {
    /**
     * Entry in the fixed avatar catalogue; profiles store only the id and resolve the rest through
     * avatar().
     */
    data class Avatar(val id: String, val label: String, val emoji: String, val color: String)

    /**
     * Read-only profile row built by peek; missing fields come back as empty strings because they
     * pass through str(), and isDefault is true only for a stored boolean true.
     */
    data class Summary(val id: String, val name: String, val iconId: String, val isDefault: Boolean)

    /**
     * Order matters: avatar() and empty() use the first entry, normalizeProfile falls back to it,
     * and migrate gives the main profile the second.
     */
    val avatars: List<Avatar> = listOf(
        Avatar("avatar_01", "Cinema", "🎬", "#5c6bc0"),
        Avatar("avatar_02", "Television", "📺", "#00897b"),
        Avatar("avatar_03", "Popcorn", "🍿", "#ef6c00"),
        Avatar("avatar_04", "Sport", "⚽", "#2e7d32"),
        Avatar("avatar_05", "Music", "🎵", "#8e24aa"),
        Avatar("avatar_06", "Star", "⭐", "#f9a825"),
        Avatar("avatar_07", "Night", "🌙", "#3949ab"),
        Avatar("avatar_08", "Games", "🎮", "#d81b60"),
        Avatar("avatar_09", "Books", "📚", "#00838f"),
        Avatar("avatar_10", "Rocket", "🚀", "#6d4c41"),
        Avatar("avatar_11", "Stage", "🎭", "#c62828"),
        Avatar("avatar_12", "Headphones", "🎧", "#1565c0"),
        Avatar("avatar_13", "World", "🌍", "#00695c"),
        Avatar("avatar_14", "Art", "🎨", "#ad1457"),
        Avatar("avatar_15", "Trophy", "🏆", "#ef6c00"),
        Avatar("avatar_16", "Person", "👤", "#546e7a"),
    )

    /**
     * Unknown or blank ids resolve to the first avatar, so create() always stores an id from this
     * list; for example avatar("nope") yields avatar_01.
     */
    fun avatar(id: String): Avatar = avatars.firstOrNull { it.id == id } ?: avatars.first()

    /**
     * Tag that envelope() writes and documentFromEnvelope() requires; an import carrying any other
     * value changes nothing.
     */
    const val FORMAT = "omni-mate-settings-backup"

    // The main profile's id is fixed, so main profiles created independently
    // on two installs merge as the same profile.
    const val MAIN_PROFILE_ID = "profile-main"

    // Device-local settings: copied from the current flat settings into every
    // projection rather than stored in a profile.
    private val deviceKeys = listOf(
        "proxyUrl", "xtreamUserAgent", "streamFailoverEnabled",
        "streamFailoverBufferThreshold", "streamFailoverBufferWindowSeconds",
        "streamFailoverLoadTimeoutSeconds", "licenseMacAddress", "windowBounds",
        "vodDownloadDirectory", "epgSourceLastUpdated", "epgLastAutoUpdateUtc",
        "libraryAutoUpdateEnabled", "playlistServerInfo", "lastServerInfo",
    )

    /**
     * Per-profile settings split into named blocks, each with its own stamp in
     * settings.blockUpdatedAt, so merging one block never replaces another. The key lists do not
     * overlap, and the LinkedHashMap keeps block order fixed for project(), absorb() and the merge
     * helpers.
     */
    private val blocks: LinkedHashMap<String, List<String>> = linkedMapOf(
        "player" to listOf(
            "livePlaybackBufferTier", "vodPlaybackBufferTier", "liveTimeshiftEnabled",
            "liveDiskBufferMb", "playbackVolume", "playbackMuted",
            "videoPresentationMode", "playerTimeoutSeconds",
            "playbackInfoDisplaySeconds", "developerMode",
            "maxConnectionsWarningEnabled", "liveTvEngine", "preferSoftwareDecoder",
            "vodRetryOnError",
        ),
        "groups" to listOf("groupChannelListOrder", "liveGroupLayouts", "groupIcons", "epgSuggestNeverAsk"),
        "recordings" to listOf(
            "cloudSaveEnabled", "cloudAutoUploadRecordings", "cloudAutoUploadVod",
            "cloudMaxTotalSizeMb", "cloudWifiOnly",
            "smbEnabled", "smbAddress", "smbUsername", "smbPassword",
        ),
        "storage" to listOf("cacheTtlSeconds", "playlistDownloadTimeoutSeconds"),
        "display" to listOf(
            "letterboxdSearchEngine", "tvTextSizeTier", "tvShowClock",
            "tvReturnToCurrentLiveGroupAfterExtendedPlayback", "controls",
        ),
        "library" to listOf(
            "lastPlaylistId", "lastStreamId", "lastCategoryFilter",
            "favouriteChannels", "recentChannels", "recentMovies", "recentSeries",
            "vodMyList", "seriesMyList",
            "epgChannelIdOverrides", "epgChannelTimezoneOffsets", "epgCategoryTimezoneOffsets",
            "mediaFavourites",
        ),
    )

    /**
     * Values for block keys the flat settings lack: migrate lays the flat settings over these, and
     * a new non-main profile starts from them alone. Block keys without an entry here, such as
     * liveTvEngine, are left out of the block until the flat settings supply them, because pick()
     * copies only present keys.
     */
    private val profileDefaults: Map<String, Any?> = bag(
        "livePlaybackBufferTier" to "small",
        "vodPlaybackBufferTier" to "small",
        "liveTimeshiftEnabled" to true,
        "liveDiskBufferMb" to 100,
        "playbackVolume" to 1,
        "playbackMuted" to false,
        "videoPresentationMode" to "fit",
        "playerTimeoutSeconds" to 20,
        "playbackInfoDisplaySeconds" to 8,
        "developerMode" to false,
        "maxConnectionsWarningEnabled" to true,
        "vodRetryOnError" to true,
        "groupChannelListOrder" to "server",
        "liveGroupLayouts" to mutableListOf<Any?>(),
        "groupIcons" to mutableListOf<Any?>(),
        "epgSuggestNeverAsk" to false,
        "cloudSaveEnabled" to false,
        "cloudAutoUploadRecordings" to false,
        "cloudAutoUploadVod" to false,
        "cloudMaxTotalSizeMb" to 5120,
        "cloudWifiOnly" to true,
        "smbEnabled" to false,
        "smbAddress" to "",
        "smbUsername" to "",
        "smbPassword" to "",
        "cacheTtlSeconds" to 300,
        "playlistDownloadTimeoutSeconds" to 60,
        "letterboxdSearchEngine" to "duckduckgo",
        "lastPlaylistId" to null,
        "lastStreamId" to null,
        "lastCategoryFilter" to "all",
        "favouriteChannels" to mutableListOf<Any?>(),
        "recentChannels" to mutableListOf<Any?>(),
        "recentMovies" to mutableListOf<Any?>(),
        "recentSeries" to mutableListOf<Any?>(),
        "vodMyList" to mutableListOf<Any?>(),
        "seriesMyList" to mutableListOf<Any?>(),
        "epgChannelIdOverrides" to bag(),
        "epgChannelTimezoneOffsets" to bag(),
        "epgCategoryTimezoneOffsets" to bag(),
        "mediaFavourites" to mutableListOf<Any?>(),
    )

    /**
     * Account-wide EPG schedule keys, stored once in document.epgSchedule rather than per profile,
     * so every profile projects the same values.
     */
    private val epgKeys = listOf(
        "epgAutoUpdateEnabled", "epgDownloadOnLaunch", "epgAutoUpdateTimeLocal",
        "epgAutoUpdateIntervalHours", "epgRetentionDaysPast", "epgRetentionDaysFuture",
        "epgDownloadTimeoutSeconds",
    )
    /**
     * absorb() and migrate() lay the picked flat values over these, so a key the flat settings
     * lack reverts to its default instead of disappearing.
     */
    private val epgDefaults: Map<String, Any?> = bag(
        "epgAutoUpdateEnabled" to true,
        "epgDownloadOnLaunch" to true,
        "epgAutoUpdateTimeLocal" to "02:00",
        "epgAutoUpdateIntervalHours" to 12,
        "epgRetentionDaysPast" to 1,
        "epgRetentionDaysFuture" to 7,
        "epgDownloadTimeoutSeconds" to 60,
    )

    /**
     * Account-wide subtitle keys, handled like the EPG schedule but stored under subtitleSettings.
     */
    private val subtitleKeys = listOf("defaultSubtitleLanguage", "opensubtitlesUsername", "opensubtitlesPassword")
    private val subtitleDefaults: Map<String, Any?> = bag(
        "defaultSubtitleLanguage" to "",
        "opensubtitlesUsername" to "",
        "opensubtitlesPassword" to "",
    )

    // Returns the stored state when it parses and holds a profile list;
    // otherwise migrates the flat settings into a fresh document.
    fun ensure(stored: String?, settingsJson: String): String {
        // Blank or absent stored state goes straight to migration.
        if (!stored.isNullOrBlank()) {
            // A parse failure is swallowed here, so unreadable stored state is rebuilt from the
            // flat settings; settingsJson below is parsed without this guard and throws on bad
            // input.
            val parsed = runCatching { asBag(parse(stored)) }.getOrNull()
            // The state must hold document.profiles as a list, which may be empty; any other shape
            // is treated as missing.
            if (parsed != null && asBag(parsed["document"])["profiles"] is List<*>) {
                // Re-serialised rather than returned as given, so the output uses this object's
                // number formatting.
                return toJson(parsed)
            }
        }
        val document = migrate(asBag(parse(settingsJson)))
        // migrate() always produces exactly one profile, the main one, so this yields
        // MAIN_PROFILE_ID.
        val profile = asBag(asList(document["profiles"]).firstOrNull())
        // Revision 0 and a single snapshot operation mean the first sync uploads the whole
        // migrated document; deep() gives the snapshot its own copy of the tree.
        return toJson(
            bag(
                "document" to document,
                "activeProfileId" to str(profile["id"]),
                "serverRevision" to 0,
                "pendingOps" to mutableListOf<Any?>(bag("op" to "snapshot", "document" to deep(document))),
            ),
        )
    }

    /**
     * Builds the flat settings for the active profile: settingsJson supplies device keys and
     * anything outside the profile model, and project() overlays the document. A missing or
     * unknown activeProfileId falls back through active() to the default or first visible profile.
     */
    fun projectSettings(stateJson: String, settingsJson: String): String {
        val root = asBag(parse(stateJson))
        val document = asBag(root["document"])
        return toJson(project(document, root["activeProfileId"] as? String, asBag(parse(settingsJson))))
    }

    // Records the flat settings into the active profile. When the pending
    // queue grows past 400 operations it is replaced by a single snapshot.
    fun absorbSettings(stateJson: String, settingsJson: String): String {
        val root = asBag(parse(stateJson))
        // absorb() works on a deep copy and returns it with the operations describing each change;
        // unchanged settings yield no operations.
        val (document, ops) = absorb(asBag(root["document"]), root["activeProfileId"] as? String, asBag(parse(settingsJson)))
        root["document"] = document
        // asList returns the stored list itself, so addAll appends in place before the list is
        // written back.
        val pending = asList(root["pendingOps"])
        pending.addAll(ops)
        if (pending.size > 400) {
            root["pendingOps"] = mutableListOf<Any?>(bag("op" to "snapshot", "document" to deep(document)))
        } else {
            root["pendingOps"] = pending
        }
        return toJson(root)
    }

    fun summaries(stateJson: String): List<Summary> = peek(stateJson).first

    /**
     * Returns the stored id without checking it against the profile list; project() resolves its
     * own fallback.
     */
    fun activeId(stateJson: String): String? = peek(stateJson).second

    // Parses the persisted state once for both the summaries and the active id.
    fun peek(stateJson: String): Pair<List<Summary>, String?> {
        val root = asBag(parse(stateJson))
        // Lists every profile row in document order, including any that a tombstone hides from
        // active().
        val summaries = profilesOf(asBag(root["document"])).map {
            Summary(str(it["id"]), str(it["name"]), str(it["iconId"]), it["isDefault"] == true)
        }
        return summaries to (root["activeProfileId"] as? String)
    }

    // Persists the outgoing flat settings into the profile they were
    // projected from, then returns the incoming profile's full settings.
    fun switchProfile(stateJson: String, settingsJson: String, profileId: String): Pair<String, String> {
        // Absorbing first stores the outgoing settings under the current activeProfileId before
        // that id changes.
        val root = asBag(parse(absorbSettings(stateJson, settingsJson)))
        val document = asBag(root["document"])
        // An id matching no profile leaves the active profile unchanged; the call still returns
        // the absorbed state and its projection.
        if (profilesOf(document).any { str(it["id"]) == profileId }) root["activeProfileId"] = profileId
        val absorbed = toJson(root)
        // Block keys stored in the newly active profile replace the outgoing values; keys a block
        // lacks keep their values from settingsJson.
        return absorbed to projectSettings(absorbed, settingsJson)
    }

    fun createProfile(
        stateJson: String, settingsJson: String, name: String, iconId: String,
    ): Pair<String, String> {
        // Absorbing first stores the outgoing settings in the current profile before the new one
        // becomes active.
        val root = asBag(parse(absorbSettings(stateJson, settingsJson)))
        // create() may rename the main profile instead of adding one on an untouched install, so
        // the id it returns is used rather than assumed new.
        val (document, profileId, ops) = create(asBag(root["document"]), name, iconId)
        root["document"] = document
        root["activeProfileId"] = profileId
        // The profile upsert is appended after any operations absorbSettings queued; this path
        // does not compact the queue again.
        root["pendingOps"] = asList(root["pendingOps"]).also { it.addAll(ops) }
        val absorbed = toJson(root)
        return absorbed to projectSettings(absorbed, settingsJson)
    }

    // Full export of the document in the backup envelope format.
    fun envelopeJson(stateJson: String, settingsJson: String): String {
        // Absorbing first makes the export include edits not yet recorded; the absorbed state
        // serves only the export and is not returned to the caller.
        val root = asBag(parse(absorbSettings(stateJson, settingsJson)))
        return toJson(envelope(asBag(root["document"])))
    }

    // Applies a backup export, returning the inputs unchanged when the
    // envelope has an unknown format or version.
    fun applyEnvelope(
        stateJson: String, settingsJson: String, envelopeJson: String,
    ): Pair<String, String> {
        // A malformed envelope string throws from parse(); only a well-formed envelope with the
        // wrong format or version takes this early return.
        val document = documentFromEnvelope(asBag(parse(envelopeJson)))
            ?: return stateJson to settingsJson
        // ensure() migrates when stateJson is not valid state, so an import also works before any
        // state was stored.
        val state = asBag(parse(ensure(stateJson, settingsJson)))
        // The import is merged into the local document by timestamp rather than substituted, so
        // newer local rows survive. An untouched install holds no rows of the user's: it takes the
        // import whole, though its fresh rows are newer.
        val local = asBag(state["document"])
        state["document"] = if (untouched(local)) document else merge(local, document)
        val profiles = profilesOf(asBag(state["document"]))
        // Checks the stored id, not active()'s fallback: a merge drops the active profile when the
        // import carries a newer tombstone for it, and a wholesale replacement drops it unless the
        // import has the same id.
        val activeStillExists = profiles.any { str(it["id"]) == state["activeProfileId"] }
        return if (activeStillExists) {
            // The imported document arrives as one wholesale operation.
            state["pendingOps"] = mutableListOf<Any?>(
                bag("op" to "snapshot", "document" to deep(state["document"])),
            )
            val merged = toJson(state)
            merged to projectSettings(merged, settingsJson)
        } else {
            // With no profiles the id becomes null; the projection then holds no endpoints, EPG
            // sources or media servers and leaves block keys from settingsJson as they were.
            val first = profiles.firstOrNull()
            state["activeProfileId"] = first?.let { str(it["id"]) }
            state["pendingOps"] = mutableListOf<Any?>(
                bag("op" to "snapshot", "document" to deep(state["document"])),
            )
            val merged = toJson(state)
            merged to projectSettings(merged, settingsJson)
        }
    }

    // --- Server sync ---------------------------------------------------------

    // Returns the last known server revision and the pending operations as JSON.
    fun syncRequest(stateJson: String): Pair<Int, String> {
        val root = asBag(parse(stateJson))
        // A missing revision is sent as 0 and a missing queue as an empty array.
        return ((root["serverRevision"] as? Number)?.toInt() ?: 0) to
            toJson(root["pendingOps"] ?: mutableListOf<Any?>())
    }

    // Applies a sync response: a full document when `full` is set, otherwise
    // the listed changes. `sentOps` is how many pending operations the request
    // carried; only those are dropped, so operations recorded meanwhile stay.
    fun applySync(
        stateJson: String, settingsJson: String, responseJson: String, sentOps: Int,
    ): Pair<String, String> {
        val root = asBag(parse(stateJson))
        val response = asBag(parse(responseJson))
        // A full response is merged by timestamp rather than substituted, so local rows newer than
        // the server copy survive.
        if (response["full"] == true && response["document"] is Map<*, *>) {
            root["document"] = merge(asBag(root["document"]), asBag(response["document"]))
        } else {
            // Each change entry carries its own ops list; they are flattened in response order and
            // replayed through applyOps.
            val ops = asList(response["changes"]).flatMap {
                asList(asBag(it)["ops"])
            }
            if (ops.isNotEmpty()) root["document"] = applyOps(asBag(root["document"]), ops)
        }
        // Without a numeric revision in the response the previous value is kept.
        root["serverRevision"] = (response["revision"] as? Number)?.toInt() ?: root["serverRevision"]
        // Example: five pending operations and three sent drop the first three, keeping the two
        // queued after the request was built. A negative count drops nothing.
        root["pendingOps"] = asList(root["pendingOps"]).drop(sentOps.coerceAtLeast(0)).toMutableList()
        // Unlike active(), this fallback takes the first profile in the list, not the default one,
        // and does not skip profiles a tombstone hides.
        if (profilesOf(asBag(root["document"])).none { str(it["id"]) == root["activeProfileId"] }) {
            root["activeProfileId"] = profilesOf(asBag(root["document"]))
                .firstOrNull()?.let { str(it["id"]) }
        }
        val merged = toJson(root)
        return merged to projectSettings(merged, settingsJson)
    }

    // --- Document building ---------------------------------------------------

    fun migrate(settings: Map<String, Any?>, now: String = now()): MutableMap<String, Any?> {
        // Every row gets the same now stamp. Playlists without an id get a random UUID, while EPG
        // sources and integrations without one get a hash of their URL or of provider and server
        // URL, so those ids come out the same on any install with the same source.
        val document = empty(now)
        // Subtitle and EPG schedule values go to the account level, starting from defaults for any
        // key the flat settings lack.
        document["subtitleSettings"] = mergeMaps(subtitleDefaults, pick(settings, subtitleKeys))
        document["epgSchedule"] = mergeMaps(epgDefaults, pick(settings, epgKeys))

        // Each endpoint object is kept whole as payload; id, type and name are copies used for
        // listing and merging.
        val playlists = asList(settings["endpoints"]).map {
            val endpoint = asBag(it)
            bag(
                "id" to str(endpoint["id"]).ifBlank { newId("playlist-") },
                "type" to playlistType(endpoint),
                "name" to str(endpoint["label"]).ifBlank { "Playlist" },
                "payload" to endpoint,
                "updatedAt" to now,
            )
        }.toMutableList()
        document["playlists"] = playlists

        val epgSources = asList(settings["epgCustomSources"]).map {
            val source = asBag(it)
            bag(
                "id" to str(source["id"]).ifBlank { hashId("epg-", str(source["url"])) },
                "name" to str(source["label"]).ifBlank { "EPG" },
                "url" to str(source["url"]),
                "payload" to source,
                "updatedAt" to now,
            )
        }.toMutableList()
        document["epgSources"] = epgSources

        val integrations = asList(settings["mediaServers"]).map {
            val media = asBag(it)
            bag(
                "id" to str(media["id"]).ifBlank { hashId("integration-", "${media["provider"]}|${media["serverUrl"]}") },
                "name" to str(media["name"]).ifBlank { "Integration" },
                "kind" to str(media["provider"]).ifBlank { "plex" },
                "payload" to media,
                "updatedAt" to now,
            )
        }.toMutableList()
        document["integrations"] = integrations

        // The main profile enables every source that exists at migration time.
        val playlistIds = playlists.map { str(asBag(it)["id"]) }
        val epgIds = epgSources.map { str(asBag(it)["id"]) }
        val integrationIds = integrations.map { str(asBag(it)["id"]) }
        // Blocks take profileDefaults overlaid with the flat settings, so flat values win and
        // missing keys get defaults.
        val profile = makeProfile(
            id = MAIN_PROFILE_ID,
            name = DEFAULT_PROFILE_NAME,
            iconId = avatars[1].id,
            isDefault = true,
            now = now,
            enabledPlaylistIds = playlistIds,
            enabledEpgSourceIds = epgIds,
            enabledIntegrationIds = integrationIds,
            settings = emptyBlocks(now, mergeMaps(profileDefaults, settings)),
            groupOrders = groupOrders(settings, now),
            customGroups = customGroups(settings, now),
            watchHistory = watch(settings),
        )
        document["profiles"] = mutableListOf<Any?>(profile)
        return document
    }

    /**
     * Merges an incoming document into a deep copy of base and returns it. Incoming tombstones are
     * applied first so every later blocked() check sees deletions from both sides. Account fields,
     * subtitle settings and the EPG schedule each move only when the incoming stamp is strictly
     * newer, so a tie keeps the local value.
     */
    fun merge(base: Map<String, Any?>, incoming: Map<String, Any?>): MutableMap<String, Any?> {
        val merged = deepBag(base)
        asList(incoming["tombstones"]).forEach { putTombstone(merged, asBag(it)) }

        if (newer(str(incoming["updatedAt"]), str(merged["updatedAt"]))) {
            // A blank incoming name or icon keeps the current one, though the stamp still
            // advances.
            merged["name"] = str(incoming["name"]).ifBlank { str(merged["name"]) }
            merged["iconId"] = str(incoming["iconId"]).ifBlank { str(merged["iconId"]) }
            merged["updatedAt"] = str(incoming["updatedAt"])
        }
        if (newer(str(incoming["subtitleUpdatedAt"]), str(merged["subtitleUpdatedAt"]))) {
            merged["subtitleSettings"] =
                mergeMaps(asBag(merged["subtitleSettings"]), asBag(incoming["subtitleSettings"]))
            merged["subtitleUpdatedAt"] = str(incoming["subtitleUpdatedAt"])
        }
        if (newer(str(incoming["epgScheduleUpdatedAt"]), str(merged["epgScheduleUpdatedAt"]))) {
            merged["epgSchedule"] = mergeMaps(asBag(merged["epgSchedule"]), asBag(incoming["epgSchedule"]))
            merged["epgScheduleUpdatedAt"] = str(incoming["epgScheduleUpdatedAt"])
        }

        // Source lists merge row by row against tombstones; the null profileId marks them as
        // account-level rows.
        merged["playlists"] = mergeById(merged, asList(merged["playlists"]), asList(incoming["playlists"]), "playlist", null)
        merged["epgSources"] = mergeById(merged, asList(merged["epgSources"]), asList(incoming["epgSources"]), "epg", null)
        merged["integrations"] =
            mergeById(merged, asList(merged["integrations"]), asList(incoming["integrations"]), "integration", null)

        // Keyed by id; the map's insertion order keeps local profiles first and appends profiles
        // that exist only in incoming.
        val byId = profilesOf(merged).associateBy { str(it["id"]) }.toMutableMap()
        asList(incoming["profiles"]).map { asBag(it) }.forEach { profile ->
            val profileId = str(profile["id"])
            // An incoming profile no newer than its tombstone is skipped entirely, including its
            // groups and watch history.
            if (blocked(merged, "profile", profileId, str(profile["updatedAt"]), null)) return@forEach
            byId[profileId] = mergeProfile(merged, byId[profileId], profile)
            // Getting here means no tombstone covers the incoming profile's stamp, so any stale
            // tombstone for it is removed.
            clearTombstone(merged, "profile", profileId, null)
        }
        // Drops local profiles that an incoming tombstone now covers.
        merged["profiles"] = byId.values
            .filterNot { blocked(merged, "profile", str(it["id"]), str(it["updatedAt"]), null) }
            .toMutableList()

        val mergedProfiles = asList(merged["profiles"])
        // Keeps at least one default: when none survives, the first profile is promoted.
        if (mergedProfiles.isNotEmpty() && mergedProfiles.none { asBag(it)["isDefault"] == true }) {
            asBag(mergedProfiles[0])["isDefault"] = true
        }
        return merged
    }

    // --- Applying and absorbing the active profile --------------------------

    private fun project(
        document: MutableMap<String, Any?>,
        activeId: String?,
        base: MutableMap<String, Any?>,
    ): MutableMap<String, Any?> {
        // active() skips tombstoned profiles and falls back to the default, then to the first
        // visible profile.
        val active = active(document, activeId)
        // Works on a copy of the flat settings, so keys the document does not own pass through
        // unchanged.
        val projected = deepBag(base)

        // With no active profile these sets are empty and the three source lists below come out
        // empty.
        val enabledPlaylists = asList(active?.get("enabledPlaylistIds")).map { str(it) }.toSet()
        val enabledEpg = asList(active?.get("enabledEpgSourceIds")).map { str(it) }.toSet()
        val enabledIntegrations = asList(active?.get("enabledIntegrationIds")).map { str(it) }.toSet()

        // Only rows the profile enables and no tombstone hides are projected, each as its stored
        // payload, in document order rather than the profile's id order.
        projected["endpoints"] = asList(document["playlists"]).map { asBag(it) }
            .filter { str(it["id"]) in enabledPlaylists && !blocked(document, "playlist", str(it["id"]), str(it["updatedAt"]), null) }
            .map { it["payload"] }.toMutableList()
        projected["epgCustomSources"] = asList(document["epgSources"]).map { asBag(it) }
            .filter { str(it["id"]) in enabledEpg && !blocked(document, "epg", str(it["id"]), str(it["updatedAt"]), null) }
            .map { it["payload"] }.toMutableList()
        projected["mediaServers"] = asList(document["integrations"]).map { asBag(it) }
            .filter { str(it["id"]) in enabledIntegrations && !blocked(document, "integration", str(it["id"]), str(it["updatedAt"]), null) }
            .map { it["payload"] }.toMutableList()

        // Account-wide subtitle and EPG schedule values apply whichever profile is active.
        projected.putAll(asBag(document["subtitleSettings"]))
        projected.putAll(asBag(document["epgSchedule"]))

        if (active != null) {
            val activeSettings = asBag(active["settings"])
            // Only keys present in a stored block overwrite the flat value; a key absent from the
            // block keeps what settingsJson had.
            blocks.keys.forEach { projected.putAll(asBag(activeSettings[it])) }

            // These three keys are objects in the profile model; a list stored under any of them
            // is replaced by an empty map.
            listOf("epgChannelIdOverrides", "epgChannelTimezoneOffsets", "epgCategoryTimezoneOffsets").forEach { key ->
                if (projected[key] is List<*>) projected[key] = bag()
            }

            // Layouts are deep-copied so the categoryOrder written below does not alter the block
            // list stored in the profile, which putAll shared by reference.
            val layouts = asList(projected["liveGroupLayouts"]).map { deepBag(asBag(it)) }.toMutableList()
            // Each live group order replaces categoryOrder on the first layout with the same
            // playlistId; orders without a layout are dropped, and layouts without an order keep
            // their own.
            asList(active["groupOrders"]).map { asBag(it) }.filter { str(it["kind"]) == "live" }.forEach { order ->
                layouts.firstOrNull { str(it["playlistId"]) == str(order["playlistId"]) }
                    ?.put("categoryOrder", order["order"])
            }
            projected["liveGroupLayouts"] = layouts

            // Rebuilds the flat custom group list from the profile's rows, skipping those hidden
            // by a tombstone scoped to this profile; the row's id, name and scope override the
            // same fields in the payload copy.
            projected["userPlaylists"] = asList(active["customGroups"]).map { asBag(it) }
                .filter { !blocked(document, "customGroup", str(it["id"]), str(it["updatedAt"]), str(active["id"])) }
                .map { group ->
                    deepBag(asBag(group["payload"])).also {
                        it["id"] = str(group["id"])
                        it["name"] = str(group["name"])
                        it["scope"] = kindToScope(str(group["kind"]))
                    }
                }.toMutableList()

            val movies = mutableListOf<Any?>()
            val episodes = mutableListOf<Any?>()
            val media = mutableListOf<Any?>()
            // Watch rows are split by the contentId prefix that watch() assigns; rows with any
            // other prefix are left out of the projection.
            asList(active["watchHistory"]).map { asBag(it) }.forEach { entry ->
                val key = str(entry["contentId"])
                when {
                    key.startsWith("movie:") -> movies += entry["payload"]
                    key.startsWith("episode:") -> episodes += entry["payload"]
                    key.startsWith("media:") -> media += entry["payload"]
                }
            }
            projected["vodMovieProgress"] = movies
            projected["vodEpisodeProgress"] = episodes
            projected["mediaItemProgress"] = media
        }

        // Device keys are copied last from the original flat settings, so no account or profile
        // value can replace them.
        deviceKeys.forEach { key -> if (base.containsKey(key)) projected[key] = base[key] }
        return projected
    }

    /**
     * Diffs the flat settings against a deep copy of the document and its active profile, writes
     * each difference into the copy stamped with now, and returns the copy with the operations
     * describing those changes. Operations come in the order subtitles, EPG schedule, sources,
     * profile header, custom groups, watch rows.
     */
    private fun absorb(
        document: Map<String, Any?>, activeId: String?, settings: Map<String, Any?>, now: String = now(),
    ): Triple<MutableMap<String, Any?>, MutableList<Any?>, Unit> {
        val next = deepBag(document)
        val ops = mutableListOf<Any?>()
        // With no visible profile nothing is absorbed, not even account-level subtitle or EPG
        // values, and no operations are returned.
        val active = active(next, activeId) ?: return Triple(next, ops, Unit)

        val subtitle = mergeMaps(subtitleDefaults, pick(settings, subtitleKeys))
        // stable() compares canonical text, so key order and Int versus whole Double differences
        // do not count as changes.
        if (stable(subtitle) != stable(asBag(next["subtitleSettings"]))) {
            next["subtitleSettings"] = subtitle; next["subtitleUpdatedAt"] = now
            ops += bag("op" to "upsert", "entity" to "subtitles", "updatedAt" to now, "data" to subtitle)
        }
        val epg = mergeMaps(epgDefaults, pick(settings, epgKeys))
        if (stable(epg) != stable(asBag(next["epgSchedule"]))) {
            next["epgSchedule"] = epg; next["epgScheduleUpdatedAt"] = now
            ops += bag("op" to "upsert", "entity" to "epgSchedule", "updatedAt" to now, "data" to epg)
        }

        // The ids of the current endpoints, EPG sources and integrations become
        // the active profile's enabled sets.
        val endpointPayloads = asList(settings["endpoints"]).map { asBag(it) }
        // A blank endpoint id takes the id of the stored row whose payload is identical, otherwise
        // a new random id.
        val playlistIds = endpointPayloads.map { endpoint ->
            str(endpoint["id"]).ifBlank {
                asList(next["playlists"]).map { asBag(it) }
                    .firstOrNull { stable(it["payload"]) == stable(endpoint) }?.let { str(it["id"]) }
                    ?: newId("playlist-")
            }
        }
        val epgPayloads = asList(settings["epgCustomSources"]).map { asBag(it) }
        // Blank EPG and integration ids are hashed from their content, giving the same id on every
        // call for the same URL or provider and server URL.
        val epgIds = epgPayloads.map { str(it["id"]).ifBlank { hashId("epg-", str(it["url"])) } }
        val integrationPayloads = asList(settings["mediaServers"]).map { asBag(it) }
        val integrationIds = integrationPayloads.map {
            str(it["id"]).ifBlank { hashId("integration-", "${it["provider"]}|${it["serverUrl"]}") }
        }

        // Rows with an unchanged payload are skipped; changed or new ones go through mergeById
        // stamped with now, which wins unless a tombstone for that id is dated now or later.
        endpointPayloads.forEachIndexed { index, endpoint ->
            val id = playlistIds[index]
            val existing = asList(next["playlists"]).map { asBag(it) }.firstOrNull { str(it["id"]) == id }
            if (existing != null && stable(existing["payload"]) == stable(endpoint)) return@forEachIndexed
            val row = bag(
                "id" to id, "type" to playlistType(endpoint),
                "name" to str(endpoint["label"]).ifBlank { "Playlist" }, "payload" to endpoint, "updatedAt" to now,
            )
            next["playlists"] = mergeById(next, asList(next["playlists"]), mutableListOf(row), "playlist", null)
            ops += bag(
                "op" to "upsert", "entity" to "playlist", "id" to id, "updatedAt" to now,
                "data" to bag("type" to playlistType(endpoint), "name" to row["name"], "payload" to endpoint),
            )
        }
        epgPayloads.forEachIndexed { index, source ->
            val id = epgIds[index]
            val existing = asList(next["epgSources"]).map { asBag(it) }.firstOrNull { str(it["id"]) == id }
            if (existing != null && stable(existing["payload"]) == stable(source)) return@forEachIndexed
            val row = bag(
                "id" to id, "name" to str(source["label"]).ifBlank { "EPG" },
                "url" to str(source["url"]), "payload" to source, "updatedAt" to now,
            )
            next["epgSources"] = mergeById(next, asList(next["epgSources"]), mutableListOf(row), "epg", null)
            ops += bag(
                "op" to "upsert", "entity" to "epg", "id" to id, "updatedAt" to now,
                "data" to bag("name" to row["name"], "url" to row["url"], "payload" to source),
            )
        }
        integrationPayloads.forEachIndexed { index, media ->
            val id = integrationIds[index]
            val existing = asList(next["integrations"]).map { asBag(it) }.firstOrNull { str(it["id"]) == id }
            if (existing != null && stable(existing["payload"]) == stable(media)) return@forEachIndexed
            val row = bag(
                "id" to id, "name" to str(media["name"]).ifBlank { "Integration" },
                "kind" to str(media["provider"]).ifBlank { "plex" }, "payload" to media, "updatedAt" to now,
            )
            next["integrations"] = mergeById(next, asList(next["integrations"]), mutableListOf(row), "integration", null)
            ops += bag(
                "op" to "upsert", "entity" to "integration", "id" to id, "updatedAt" to now,
                "data" to bag("name" to row["name"], "kind" to row["kind"], "payload" to media),
            )
        }

        // This is the same map as active, since both come from next through asBag without copying,
        // so writes to profile land in next.
        val profile = profilesOf(next).first { str(it["id"]) == str(active["id"]) }
        // Ids are compared sorted, so reordering sources alone is not a change: stored [a, b] and
        // current [b, a] match. When a real change happens, the current order is stored.
        val enablementChanged =
            stable(asSorted(profile["enabledPlaylistIds"])) != stable(playlistIds.sorted()) ||
                stable(asSorted(profile["enabledEpgSourceIds"])) != stable(epgIds.sorted()) ||
                stable(asSorted(profile["enabledIntegrationIds"])) != stable(integrationIds.sorted())
        if (enablementChanged) {
            profile["enabledPlaylistIds"] = playlistIds
            profile["enabledEpgSourceIds"] = epgIds
            profile["enabledIntegrationIds"] = integrationIds
            profile["enablementUpdatedAt"] = now
        }

        val profileSettings = asBag(profile["settings"])
        val blockUpdatedAt = asBag(profileSettings["blockUpdatedAt"])
        var settingsChanged = false
        // A block is replaced and restamped only when its picked keys differ, so unchanged blocks
        // keep their older stamps and do not override newer remote edits in later merges.
        blocks.forEach { (block, keys) ->
            val projected = pick(settings, keys)
            if (stable(projected) != stable(asBag(profileSettings[block]))) {
                profileSettings[block] = projected
                blockUpdatedAt[block] = now
                settingsChanged = true
            }
        }
        profileSettings["blockUpdatedAt"] = blockUpdatedAt

        // updatedAt is blanked on both sides so only kind, playlistId and order take part in the
        // comparison.
        val groupOrders = groupOrders(settings, now).map { deepBag(asBag(it)).also { row -> row["updatedAt"] = "" } }
        val changedGroupOrders = stable(groupOrders) != stable(
            asList(profile["groupOrders"]).map { deepBag(asBag(it)).also { row -> row["updatedAt"] = "" } },
        )
        if (changedGroupOrders) {
            // A row whose order matches the previous row for the same kind and playlist keeps that
            // row's stamp; only reordered or new layouts get now.
            profile["groupOrders"] = groupOrders(settings, now).map { order ->
                val row = asBag(order)
                val old = asList(profile["groupOrders"]).map { asBag(it) }.firstOrNull {
                    str(it["kind"]) == str(row["kind"]) && str(it["playlistId"]) == str(row["playlistId"])
                }
                if (old != null && stable(old["order"]) == stable(row["order"])) row["updatedAt"] = old["updatedAt"]
                row
            }.toMutableList()
        }

        // One profile upsert covers enablement, block and group order changes together, carrying
        // the whole header through profileData().
        if (enablementChanged || settingsChanged || changedGroupOrders) {
            profile["updatedAt"] = now
            ops += bag("op" to "upsert", "entity" to "profile", "id" to str(profile["id"]), "updatedAt" to now, "data" to profileData(profile))
        }

        val desiredGroups = customGroups(settings, now).map { asBag(it) }
        val desiredIds = desiredGroups.map { str(it["id"]) }.toSet()
        // Groups in the profile but absent from the flat list are removed and given a tombstone
        // scoped to this profile, which stops merges and remote upserts from restoring them unless
        // they carry a later stamp.
        asList(profile["customGroups"]).map { asBag(it) }.filter { str(it["id"]) !in desiredIds }.forEach { group ->
            profile["customGroups"] = asList(profile["customGroups"]).filterNot { str(asBag(it)["id"]) == str(group["id"]) }.toMutableList()
            putTombstone(next, bag("entity" to "customGroup", "id" to str(group["id"]), "profileId" to str(profile["id"]), "deletedAt" to now))
            ops += bag("op" to "delete", "entity" to "customGroup", "id" to str(group["id"]), "profileId" to str(profile["id"]), "deletedAt" to now)
        }
        desiredGroups.forEach { group ->
            val existing = asList(profile["customGroups"]).map { asBag(it) }.firstOrNull { str(it["id"]) == str(group["id"]) }
            // A group counts as unchanged when both payload and name match.
            if (existing != null && stable(existing["payload"]) == stable(group["payload"]) && str(existing["name"]) == str(group["name"]))
                return@forEach
            group["updatedAt"] = now
            profile["customGroups"] = mergeById(next, asList(profile["customGroups"]), mutableListOf(group), "customGroup", str(profile["id"]))
            ops += bag("op" to "upsert", "entity" to "customGroup", "id" to str(group["id"]), "profileId" to str(profile["id"]), "updatedAt" to now, "data" to bag("kind" to group["kind"], "name" to group["name"], "payload" to group["payload"]))
        }

        // Watch rows are only added or updated here; rows no longer in the flat settings stay in
        // the profile.
        watch(settings).map { asBag(it) }.forEach { item ->
            val existing = asList(profile["watchHistory"]).map { asBag(it) }.firstOrNull { str(it["contentId"]) == str(item["contentId"]) }
            if (existing != null && stable(existing["payload"]) == stable(item["payload"])) return@forEach
            // The entry's own stamp is kept when newer than the stored row's, otherwise now is
            // used. Example: stored T3 and entry T5 keep T5; an epoch-zero entry replacing a
            // stored row gets now, while one with no stored row keeps epoch zero.
            val watchUpdatedAt = if (newer(str(item["updatedAt"]), existing?.let { str(it["updatedAt"]) })) str(item["updatedAt"]) else now
            item["updatedAt"] = watchUpdatedAt
            profile["watchHistory"] = mergeWatch(asList(profile["watchHistory"]), mutableListOf(item))
            ops += bag("op" to "upsert", "entity" to "watch", "id" to str(item["contentId"]), "profileId" to str(profile["id"]), "updatedAt" to watchUpdatedAt, "data" to bag("payload" to item["payload"]))
        }

        return Triple(next, ops, Unit)
    }

    /**
     * Adds a profile, or reuses the main profile when the document is untouched, and returns the
     * new document copy, the resulting profile id and a single profile upsert. A blank name
     * becomes the default profile name and an unknown icon id the first avatar.
     */
    private fun create(
        document: MutableMap<String, Any?>, name: String, iconId: String, now: String = now(),
    ): Triple<MutableMap<String, Any?>, String, MutableList<Any?>> {
        val safeName = name.trim().ifBlank { DEFAULT_PROFILE_NAME }
        val safeIcon = avatar(iconId).id
        // On an untouched install the main profile is renamed, so the document still holds a
        // single profile afterwards.
        if (untouched(document)) {
            val next = deepBag(document)
            val profile = asBag(asList(next["profiles"]).first())
            profile["name"] = safeName
            profile["iconId"] = safeIcon
            profile["updatedAt"] = now
            return Triple(
                next, str(profile["id"]),
                mutableListOf(bag("op" to "upsert", "entity" to "profile", "id" to str(profile["id"]), "updatedAt" to now, "data" to profileData(profile))),
            )
        }
        // A new profile enables every existing source, starts from profileDefaults and has no
        // group orders, custom groups or watch history; it is default only when the document has
        // no profiles.
        val id = newId("profile-")
        val playlistIds = asList(document["playlists"]).map { str(asBag(it)["id"]) }
        val epgIds = asList(document["epgSources"]).map { str(asBag(it)["id"]) }
        val integrationIds = asList(document["integrations"]).map { str(asBag(it)["id"]) }
        val profile = makeProfile(
            id, safeName, safeIcon, profilesOf(document).isEmpty(), now,
            playlistIds, epgIds, integrationIds,
            emptyBlocks(now, profileDefaults),
            mutableListOf(), mutableListOf(), mutableListOf(),
        )
        val next = deepBag(document)
        // asList returns the copied list itself, so add() appends directly into next.
        asList(next["profiles"]).add(profile)
        return Triple(
            next, id,
            mutableListOf(bag("op" to "upsert", "entity" to "profile", "id" to id, "updatedAt" to now, "data" to profileData(profile))),
        )
    }

    /**
     * Version 2 export: account-level fields are nested under account, while profiles and
     * tombstones sit at the top, matching what documentFromEnvelope reads back.
     */
    private fun envelope(document: Map<String, Any?>): MutableMap<String, Any?> = bag(
        "format" to FORMAT, "version" to 2, "exportedAt" to now(),
        "account" to bag(
            "name" to document["name"], "iconId" to document["iconId"],
            "updatedAt" to document["updatedAt"],
            "subtitleSettings" to document["subtitleSettings"],
            "subtitleUpdatedAt" to document["subtitleUpdatedAt"],
            "epgSchedule" to document["epgSchedule"],
            "epgScheduleUpdatedAt" to document["epgScheduleUpdatedAt"],
            "playlists" to document["playlists"], "epgSources" to document["epgSources"],
            "integrations" to document["integrations"],
        ),
        "profiles" to document["profiles"],
        "tombstones" to document["tombstones"],
    )

    // Version 1 envelopes carry flat settings and are migrated; version 2
    // carries the document itself. Anything else yields null.
    private fun documentFromEnvelope(root: Map<String, Any?>): MutableMap<String, Any?>? {
        if (str(root["format"]) != FORMAT) return null
        val version = (root["version"] as? Number)?.toInt() ?: return null
        // A version 1 envelope is migrated from its settings object; a missing one is read as an
        // empty map and yields a main profile with default values.
        if (version == 1) return migrate(asBag(root["settings"]))
        if (version != 2) return null
        val account = asBag(root["account"])
        // Missing stamps fall back to the account updatedAt, itself defaulting to now, so each
        // imported field carries a stamp for later merges.
        val updatedAt = str(account["updatedAt"]).ifBlank { now() }
        val document = empty(updatedAt)
        document["name"] = str(account["name"]).ifBlank { str(document["name"]) }
        document["iconId"] = str(account["iconId"]).ifBlank { str(document["iconId"]) }
        document["updatedAt"] = updatedAt
        document["subtitleSettings"] = mergeMaps(subtitleDefaults, asBag(account["subtitleSettings"]))
        document["subtitleUpdatedAt"] = str(account["subtitleUpdatedAt"]).ifBlank { updatedAt }
        document["epgSchedule"] = mergeMaps(epgDefaults, asBag(account["epgSchedule"]))
        document["epgScheduleUpdatedAt"] = str(account["epgScheduleUpdatedAt"]).ifBlank { updatedAt }
        // Source rows are taken as stored without normalising; profiles are rebuilt by
        // normalizeProfile.
        document["playlists"] = asList(account["playlists"])
        document["epgSources"] = asList(account["epgSources"])
        document["integrations"] = asList(account["integrations"])
        document["profiles"] = asList(root["profiles"]).map { normalizeProfile(asBag(it)) }.toMutableList()
        document["tombstones"] = asList(root["tombstones"])
        return document
    }

    /**
     * Replays sync operations in order on a copy of base. A snapshot merges like a full document,
     * a delete records a tombstone and removes the row, and an upsert writes the row when its
     * stamp passes that entity's stamp or tombstone check. An unrecognised entity changes nothing,
     * apart from the tombstone a delete still records.
     */
    private fun applyOps(base: MutableMap<String, Any?>, ops: List<Any?>): MutableMap<String, Any?> {
        var document = deepBag(base)
        ops.forEach { rawOperation ->
            val operation = asBag(rawOperation)
            if (str(operation["op"]) == "snapshot" && operation["document"] is Map<*, *>) {
                // document is reassigned because merge() returns a new map instead of changing the
                // one passed in.
                document = merge(document, asBag(operation["document"]))
                return@forEach
            }
            val entity = str(operation["entity"])
            val id = str(operation["id"])
            val profileId = operation["profileId"] as? String
            if (str(operation["op"]) == "delete") {
                // A delete without deletedAt is stamped now, making its tombstone newer than any
                // row written earlier.
                val deletedAt = str(operation["deletedAt"]).ifBlank { now() }
                putTombstone(document, bag("entity" to entity, "id" to id, "profileId" to profileId, "deletedAt" to deletedAt))
                // For customGroup the tombstone is scoped to profileId; without one, no row is
                // removed but the tombstone is still kept.
                when (entity) {
                    "playlist" -> document["playlists"] = asList(document["playlists"]).filterNot { str(asBag(it)["id"]) == id }.toMutableList()
                    "epg" -> document["epgSources"] = asList(document["epgSources"]).filterNot { str(asBag(it)["id"]) == id }.toMutableList()
                    "integration" -> document["integrations"] = asList(document["integrations"]).filterNot { str(asBag(it)["id"]) == id }.toMutableList()
                    "profile" -> document["profiles"] = asList(document["profiles"]).filterNot { str(asBag(it)["id"]) == id }.toMutableList()
                    "customGroup" -> profileId?.let { pid ->
                        profilesOf(document).firstOrNull { str(it["id"]) == pid }?.let {
                            it["customGroups"] = asList(it["customGroups"]).filterNot { group -> str(asBag(group)["id"]) == id }.toMutableList()
                        }
                    }
                }
                return@forEach
            }

            val updatedAt = str(operation["updatedAt"]).ifBlank { now() }
            val data = asBag(operation["data"])
            // Account, EPG schedule and subtitles compare against a document-level stamp; source
            // rows and groups go through tombstones and mergeById's row stamps; watch rows go
            // through mergeWatch.
            when (entity) {
                "account" -> if (newer(updatedAt, str(document["updatedAt"]))) {
                    if (data["name"] is String) document["name"] = data["name"]
                    if (data["iconId"] is String) document["iconId"] = data["iconId"]
                    document["updatedAt"] = updatedAt
                }
                "profile" -> {
                    // Profile upserts need an id and a stamp newer than any tombstone for it.
                    if (id.isBlank() || blocked(document, "profile", id, updatedAt, null)) return@forEach
                    val existing = profilesOf(document).firstOrNull { str(it["id"]) == id }
                    // An unseen profile is built from the op data with id and stamp forced from
                    // the op, and normalizeProfile fills every other field.
                    if (existing == null) asList(document["profiles"]).add(normalizeProfile(mergeMaps(data, bag("id" to id, "updatedAt" to updatedAt))))
                    else {
                        val updated = applyProfileData(existing, data, updatedAt)
                        document["profiles"] = profilesOf(document).map { if (str(it["id"]) == id) updated else it }.toMutableList()
                    }
                    // A successful upsert revives a deleted profile by removing its tombstone.
                    clearTombstone(document, "profile", id, null)
                }
                "watch" -> {
                    if (profileId == null || id.isBlank() || blocked(document, "watch", id, updatedAt, profileId)) return@forEach
                    // Watch ops for a profile not in the document are dropped; data.payload is
                    // used when present, else the whole data object.
                    profilesOf(document).firstOrNull { str(it["id"]) == profileId }?.let { profile ->
                        profile["watchHistory"] = mergeWatch(
                            asList(profile["watchHistory"]),
                            mutableListOf(bag("contentId" to id, "payload" to asBag(data["payload"] ?: data), "updatedAt" to updatedAt)),
                        )
                    }
                }
                "epgSchedule" -> if (newer(updatedAt, str(document["epgScheduleUpdatedAt"]))) {
                    document["epgSchedule"] = mergeMaps(asBag(document["epgSchedule"]), data)
                    document["epgScheduleUpdatedAt"] = updatedAt
                }
                "subtitles" -> if (newer(updatedAt, str(document["subtitleUpdatedAt"]))) {
                    document["subtitleSettings"] = mergeMaps(asBag(document["subtitleSettings"]), data)
                    document["subtitleUpdatedAt"] = updatedAt
                }
                "playlist" -> if (!blocked(document, "playlist", id, updatedAt, null)) {
                    // Missing fields get the same defaults migrate uses, and the row stamp comes
                    // from the op, so mergeById keeps whichever copy is newer.
                    val row = bag("id" to id, "type" to str(data["type"]).ifBlank { "xtream" }, "name" to str(data["name"]).ifBlank { "Playlist" }, "payload" to asBag(data["payload"] ?: data), "updatedAt" to updatedAt)
                    document["playlists"] = mergeById(document, asList(document["playlists"]), mutableListOf(row), "playlist", null)
                }
                "epg" -> if (!blocked(document, "epg", id, updatedAt, null)) {
                    val row = bag("id" to id, "name" to str(data["name"]).ifBlank { "EPG" }, "url" to str(data["url"]), "payload" to asBag(data["payload"] ?: data), "updatedAt" to updatedAt)
                    document["epgSources"] = mergeById(document, asList(document["epgSources"]), mutableListOf(row), "epg", null)
                }
                "integration" -> if (!blocked(document, "integration", id, updatedAt, null)) {
                    val row = bag("id" to id, "name" to str(data["name"]).ifBlank { "Integration" }, "kind" to str(data["kind"]).ifBlank { "plex" }, "payload" to asBag(data["payload"] ?: data), "updatedAt" to updatedAt)
                    document["integrations"] = mergeById(document, asList(document["integrations"]), mutableListOf(row), "integration", null)
                }
                "customGroup" -> if (profileId != null && id.isNotBlank()) {
                    // Group upserts for a profile not in the document are dropped; mergeById
                    // checks the profile-scoped tombstone.
                    profilesOf(document).firstOrNull { str(it["id"]) == profileId }?.let { profile ->
                        val row = bag("id" to id, "kind" to str(data["kind"]).ifBlank { "live" }, "name" to str(data["name"]).ifBlank { "Group" }, "payload" to asBag(data["payload"] ?: data), "updatedAt" to updatedAt)
                        profile["customGroups"] = mergeById(document, asList(profile["customGroups"]), mutableListOf(row), "customGroup", profileId)
                    }
                }
            }
        }
        return document
    }

    /**
     * Applies one profile upsert to a copy of an existing profile. Header fields, enablement lists
     * and each settings block move separately, each only when its own stamp in data is newer, so
     * an op built from older blocks cannot undo newer ones. Group orders merge row by row; custom
     * groups and watch history are left alone because they arrive as their own operations.
     */
    private fun applyProfileData(profile: Map<String, Any?>, data: Map<String, Any?>, updatedAt: String): MutableMap<String, Any?> {
        val next = deepBag(profile)
        if (newer(updatedAt, str(next["updatedAt"]))) {
            // Only fields of the expected JSON type are copied, so a missing or null field keeps
            // the stored value.
            if (data["name"] is String) next["name"] = data["name"]
            if (data["iconId"] is String) next["iconId"] = data["iconId"]
            if (data["isDefault"] is Boolean) next["isDefault"] = data["isDefault"]
            next["updatedAt"] = updatedAt
        }
        val enablementUpdatedAt = str(data["enablementUpdatedAt"])
        if (enablementUpdatedAt.isNotBlank() && newer(enablementUpdatedAt, str(next["enablementUpdatedAt"]))) {
            if (data["enabledPlaylistIds"] is List<*>) next["enabledPlaylistIds"] = data["enabledPlaylistIds"]
            if (data["enabledEpgSourceIds"] is List<*>) next["enabledEpgSourceIds"] = data["enabledEpgSourceIds"]
            if (data["enabledIntegrationIds"] is List<*>) next["enabledIntegrationIds"] = data["enabledIntegrationIds"]
            next["enablementUpdatedAt"] = enablementUpdatedAt
        }
        val incomingSettings = asBag(data["settings"])
        val incomingBlockUpdatedAt = asBag(incomingSettings["blockUpdatedAt"])
        val settings = asBag(next["settings"])
        val blockUpdatedAt = asBag(settings["blockUpdatedAt"])
        blocks.keys.forEach { block ->
            val incomingAt = str(incomingBlockUpdatedAt[block])
            // A block is replaced only when data carries both a newer stamp and an object for it.
            // Example: stored player stamp T4 and incoming T6 with a player object take the
            // incoming block and T6; incoming T2 is ignored.
            if (incomingAt.isNotBlank() && newer(incomingAt, str(blockUpdatedAt[block])) && incomingSettings[block] is Map<*, *>) {
                settings[block] = asBag(incomingSettings[block])
                blockUpdatedAt[block] = incomingAt
            }
        }
        settings["blockUpdatedAt"] = blockUpdatedAt
        next["settings"] = settings
        if (data["groupOrders"] is List<*>) {
            next["groupOrders"] = mergeGroupOrders(
                asList(next["groupOrders"]),
                asList(data["groupOrders"]),
            )
        }
        return next
    }

    /**
     * Merges two copies of one profile during a document merge. Unlike applyProfileData, header
     * and enablement fields are copied as they stand, nulls included, once the incoming stamp is
     * newer. A profile known only from incoming is copied whole.
     */
    private fun mergeProfile(
        document: MutableMap<String, Any?>, existing: Map<String, Any?>?, incoming: Map<String, Any?>,
    ): MutableMap<String, Any?> {
        if (existing == null) return deepBag(incoming)
        val next = deepBag(existing)
        if (newer(str(incoming["updatedAt"]), str(existing["updatedAt"]))) {
            next["name"] = incoming["name"]; next["iconId"] = incoming["iconId"]
            next["isDefault"] = incoming["isDefault"]; next["updatedAt"] = incoming["updatedAt"]
        }
        if (newer(str(incoming["enablementUpdatedAt"]), str(existing["enablementUpdatedAt"]))) {
            next["enabledPlaylistIds"] = deep(incoming["enabledPlaylistIds"])
            next["enabledEpgSourceIds"] = deep(incoming["enabledEpgSourceIds"])
            next["enabledIntegrationIds"] = deep(incoming["enabledIntegrationIds"])
            next["enablementUpdatedAt"] = incoming["enablementUpdatedAt"]
        }

        val incomingSettings = asBag(incoming["settings"])
        val existingSettings = asBag(existing["settings"])
        val settings = asBag(next["settings"])
        val incomingBlockTimes = asBag(incomingSettings["blockUpdatedAt"])
        val existingBlockTimes = asBag(existingSettings["blockUpdatedAt"])
        val blockTimes = asBag(settings["blockUpdatedAt"])
        blocks.keys.forEach { block ->
            if (newer(str(incomingBlockTimes[block]), str(existingBlockTimes[block]))) {
                settings[block] = deep(incomingSettings[block])
                blockTimes[block] = incomingBlockTimes[block]
            }
        }
        settings["blockUpdatedAt"] = blockTimes
        next["settings"] = settings

        // These lists merge by their own row stamps, so they merge even when the incoming profile
        // header is older.
        next["groupOrders"] = mergeGroupOrders(asList(existing["groupOrders"]), asList(incoming["groupOrders"]))
        // Custom groups are checked against tombstones scoped to this profile id.
        next["customGroups"] = mergeById(document, asList(existing["customGroups"]), asList(incoming["customGroups"]), "customGroup", str(existing["id"]))
        next["watchHistory"] = mergeWatch(asList(existing["watchHistory"]), asList(incoming["watchHistory"]))
        return next
    }

    /**
     * Merges row lists by id: a remote row replaces the local one only when strictly newer, and a
     * row no newer than its tombstone is never taken. Accepting a remote row clears its tombstone;
     * the final filter drops local rows still covered by one. Local order is kept, new ids are
     * appended, and duplicate local ids collapse to the last. Example: local T3, remote T5 and a
     * tombstone at T4: the remote row wins and the tombstone is removed.
     */
    private fun mergeById(
        document: MutableMap<String, Any?>, local: List<Any?>, remote: List<Any?>, entity: String, profileId: String?,
    ): MutableList<Any?> {
        val rows = local.map { asBag(it) }.associateBy { str(it["id"]) }.toMutableMap()
        remote.map { asBag(it) }.forEach { incoming ->
            val id = str(incoming["id"])
            if (blocked(document, entity, id, str(incoming["updatedAt"]), profileId)) return@forEach
            val current = rows[id]
            if (current == null || newer(str(incoming["updatedAt"]), str(current["updatedAt"]))) {
                rows[id] = incoming
                clearTombstone(document, entity, id, profileId)
            }
        }
        return rows.values.filterNot { blocked(document, entity, str(it["id"]), str(it["updatedAt"]), profileId) }.toMutableList()
    }

    /**
     * Like mergeById but keyed by contentId and without tombstones; ties keep the local row.
     */
    private fun mergeWatch(local: List<Any?>, remote: List<Any?>): MutableList<Any?> {
        val rows = local.map { asBag(it) }.associateBy { str(it["contentId"]) }.toMutableMap()
        remote.map { asBag(it) }.forEach { incoming ->
            val id = str(incoming["contentId"])
            val current = rows[id]
            if (current == null || newer(str(incoming["updatedAt"]), str(current["updatedAt"]))) rows[id] = incoming
        }
        return rows.values.toMutableList()
    }

    /**
     * Identifies one group order row; for example kind live and playlistId p1 give live|p1.
     */
    private fun mergeGroupOrdersKey(row: Map<String, Any?>): String =
        "${row["kind"]}|${row["playlistId"]}"

    /**
     * A remote row replaces the local row with the same key only when its stamp is strictly newer;
     * unmatched rows from either side are kept.
     */
    private fun mergeGroupOrders(local: List<Any?>, remote: List<Any?>): MutableList<Any?> {
        val rows = local.map { asBag(it) }.associateBy(::mergeGroupOrdersKey).toMutableMap()
        remote.map { asBag(it) }.forEach { incoming ->
            val key = mergeGroupOrdersKey(incoming)
            val current = rows[key]
            if (current == null || newer(str(incoming["updatedAt"]), str(current["updatedAt"]))) {
                rows[key] = incoming
            }
        }
        return rows.values.toMutableList()
    }

    /**
     * Reports whether a tombstone hides a row. The tombstone must match entity, id and profileId,
     * where a null profileId matches only account-level tombstones. A match blocks the row when it
     * has no stamp or was deleted at or after it: a deletion at T4 blocks rows stamped T3 or T4
     * but not T5.
     */
    private fun blocked(document: Map<String, Any?>, entity: String, id: String, updatedAt: String?, profileId: String?): Boolean {
        val stone = asList(document["tombstones"]).map { asBag(it) }.firstOrNull { str(it["entity"]) == entity && str(it["id"]) == id && (it["profileId"] as? String) == profileId } ?: return false
        // A plain string comparison, which relies on stamps sharing the fixed layout from now().
        return updatedAt.isNullOrBlank() || str(stone["deletedAt"]) >= updatedAt
    }

    /**
     * Adds a tombstone, or replaces the matching one only when the new deletedAt is later, so a
     * repeated or older delete cannot move it back.
     */
    private fun putTombstone(document: MutableMap<String, Any?>, tombstone: MutableMap<String, Any?>) {
        val rows = asList(document["tombstones"]).map { asBag(it) }.toMutableList()
        val index = rows.indexOfFirst { str(it["entity"]) == str(tombstone["entity"]) && str(it["id"]) == str(tombstone["id"]) && (it["profileId"] as? String) == (tombstone["profileId"] as? String) }
        if (index < 0) rows += tombstone else if (newer(str(tombstone["deletedAt"]), str(rows[index]["deletedAt"]))) rows[index] = tombstone
        // The tombstone list is replaced by a new list rather than edited in place.
        document["tombstones"] = rows.toMutableList()
    }

    /**
     * Removes every tombstone matching entity, id and profileId whatever its date; each caller
     * here first checks through blocked() that the row being kept is newer.
     */
    private fun clearTombstone(document: MutableMap<String, Any?>, entity: String, id: String, profileId: String?) {
        document["tombstones"] = asList(document["tombstones"]).filterNot {
            val row = asBag(it)
            str(row["entity"]) == entity && str(row["id"]) == id && (row["profileId"] as? String) == profileId
        }.toMutableList()
    }

    /**
     * Resolves the profile to project or absorb into: the requested id, else the default, else the
     * first, always among profiles no tombstone hides. Returns null only when none is visible, and
     * returns the stored map, not a copy.
     */
    private fun active(document: Map<String, Any?>, activeId: String?): MutableMap<String, Any?>? {
        val visible = profilesOf(document).filterNot {
            blocked(document, "profile", str(it["id"]), str(it["updatedAt"]), null)
        }
        return visible.firstOrNull { str(it["id"]) == activeId }
            ?: visible.firstOrNull { it["isDefault"] == true }
            ?: visible.firstOrNull()
    }

    /**
     * Rows come through asBag, so for a parsed document they are the stored maps and writes to
     * them change the document.
     */
    private fun profilesOf(document: Map<String, Any?>) =
        asList(document["profiles"]).map { asBag(it) }

    /**
     * Detects a document holding only what a fresh install seeds: one profile with the main id and
     * default name, no watch history, no custom groups beyond empty built-in lists, and no
     * playlist carrying credentials. create() and applyEnvelope use it to replace such a document
     * instead of adding to it.
     */
    private fun untouched(document: Map<String, Any?>): Boolean {
        val profiles = profilesOf(document)
        if (profiles.size != 1) return false
        val profile = profiles[0]
        if (str(profile["id"]) != MAIN_PROFILE_ID || str(profile["name"]) != DEFAULT_PROFILE_NAME) return false
        // The empty default lists that every install seeds (UserPlaylists.ensureAllDefaults) are not custom groups.
        val customGroups = asList(profile["customGroups"]).map { asBag(it) }
            .filterNot { UserPlaylists.isDefaultId(str(it["id"])) && asList(asBag(it["payload"])["items"]).isEmpty() }
        if (asList(profile["watchHistory"]).isNotEmpty() || customGroups.isNotEmpty()) return false
        val endpoints = asList(document["playlists"]).map { asBag(it) }
        if (endpoints.isEmpty()) return true
        return endpoints.none { hasCredentials(asBag(it["payload"])) }
    }

    /**
     * An endpoint counts as configured when it has a portal URL, M3U URL or MAC address, or a
     * nested playlist with a non-blank username.
     */
    private fun hasCredentials(endpoint: Map<String, Any?>): Boolean {
        if (str(endpoint["portalUrl"]).isNotBlank() || str(endpoint["m3uUrl"]).isNotBlank() || str(endpoint["macAddress"]).isNotBlank()) return true
        return asList(endpoint["playlists"]).map { asBag(it) }.any { str(it["username"]).isNotBlank() }
    }

    /**
     * Turns the flat progress lists into watch rows keyed by content id, each stamped from the
     * entry's updatedAtUtc seconds.
     */
    private fun watch(settings: Map<String, Any?>): MutableList<Any?> {
        val rows = mutableListOf<Any?>()
        fun push(id: String, payload: Map<String, Any?>, key: String) {
            // Non-numeric or missing seconds count as 0.
            val seconds = (payload[key] as? Number)?.toLong() ?: 0L
            // A seconds-only Instant prints without a fraction, so .000 is inserted to match
            // now(); zero or negative seconds get the fixed epoch-zero stamp, which any real edit
            // beats.
            val updatedAt = if (seconds > 0) Instant.ofEpochSecond(seconds).toString().replace("Z", ".000Z") else "1970-01-01T00:00:00.000Z"
            rows += bag("contentId" to id, "payload" to payload, "updatedAt" to updatedAt)
        }
        // Example: libraryId L1, playlistId P2 and streamId 42 give movie:L1:P2:42; missing fields
        // leave empty segments, as in movie:::42.
        asList(settings["vodMovieProgress"]).map { asBag(it) }.forEach { push("movie:${it["libraryId"] ?: ""}:${it["playlistId"] ?: ""}:${it["streamId"] ?: ""}", it, "updatedAtUtc") }
        asList(settings["vodEpisodeProgress"]).map { asBag(it) }.forEach { push("episode:${it["libraryId"] ?: ""}:${it["episodeId"] ?: ""}", it, "updatedAtUtc") }
        // Media rows fall back to canonicalId for a missing serverId or itemId.
        asList(settings["mediaItemProgress"]).map { asBag(it) }.forEach { push("media:${it["serverId"] ?: it["canonicalId"] ?: ""}:${it["itemId"] ?: it["canonicalId"] ?: ""}", it, "updatedAtUtc") }
        return rows
    }

    /**
     * One live group order per layout, taken from its categoryOrder, or an empty order when that
     * is not a list; every row gets the same now stamp.
     */
    private fun groupOrders(settings: Map<String, Any?>, now: String): MutableList<Any?> =
        asList(settings["liveGroupLayouts"]).map { asBag(it) }.map {
            bag("kind" to "live", "playlistId" to str(it["playlistId"]), "order" to ((it["categoryOrder"] as? List<*>) ?: emptyList<Any?>()), "updatedAt" to now)
        }.toMutableList()

    /**
     * Wraps each flat custom group as a row: blank ids get a new random id, blank names become
     * Group, and the whole object is kept as payload.
     */
    private fun customGroups(settings: Map<String, Any?>, now: String): MutableList<Any?> =
        asList(settings["userPlaylists"]).map { asBag(it) }.map {
            val scope = str(it["scope"]).ifBlank { "live" }
            bag("id" to str(it["id"]).ifBlank { newId("group-") }, "kind" to scopeToKind(scope), "name" to str(it["name"]).ifBlank { "Group" }, "payload" to it, "updatedAt" to now)
        }.toMutableList()

    /**
     * Example: scope movie becomes kind movies; a blank or unknown scope becomes live.
     */
    private fun scopeToKind(scope: String): String =
        when (scope) { "movies", "movie" -> "movies"; "series" -> "series"; else -> "live" }

    // Maps the profile model's plural "movies" kind back to the flat
    // settings' singular "movie" scope.
    private fun kindToScope(kind: String): String =
        when (kind) { "movies", "movie" -> "movie"; "series" -> "series"; else -> "live" }

    /**
     * Only m3u and stalker are kept; a blank or any other type becomes xtream.
     */
    private fun playlistType(endpoint: Map<String, Any?>): String =
        str(endpoint["type"]).ifBlank { "xtream" }.let { if (it == "m3u" || it == "stalker") it else "xtream" }

    /**
     * Builds a profile settings object from source, one block per entry in blocks, all stamped
     * with now; keys absent from source are left out.
     */
    private fun emptyBlocks(now: String, source: Map<String, Any?>): MutableMap<String, Any?> {
        val settings = bag()
        val blockTimes = bag()
        blocks.forEach { (block, keys) ->
            settings[block] = pick(source, keys)
            blockTimes[block] = now
        }
        settings["blockUpdatedAt"] = blockTimes
        return settings
    }

    /**
     * Every stamp in the new row equals now; the enablement lists are copied, while settings,
     * group orders, custom groups and watch history are stored as passed.
     */
    private fun makeProfile(
        id: String, name: String, iconId: String, isDefault: Boolean, now: String,
        enabledPlaylistIds: List<String>, enabledEpgSourceIds: List<String>,
        enabledIntegrationIds: List<String>, settings: Map<String, Any?>,
        groupOrders: List<Any?>, customGroups: List<Any?>, watchHistory: List<Any?>,
    ): MutableMap<String, Any?> = bag(
        "id" to id, "name" to name, "iconId" to iconId, "isDefault" to isDefault,
        "updatedAt" to now,
        "enabledPlaylistIds" to enabledPlaylistIds.toMutableList(),
        "enabledEpgSourceIds" to enabledEpgSourceIds.toMutableList(),
        "enabledIntegrationIds" to enabledIntegrationIds.toMutableList(),
        "enablementUpdatedAt" to now, "settings" to settings, "groupOrders" to groupOrders,
        "customGroups" to customGroups, "watchHistory" to watchHistory,
    )

    /**
     * Fills in a profile read from an import or an op: blank id, name and icon get defaults, a
     * blank updatedAt becomes now, blocks without a stamp take the profile's updatedAt, and
     * settings keys outside the named blocks are dropped.
     */
    private fun normalizeProfile(raw: Map<String, Any?>): MutableMap<String, Any?> {
        val updatedAt = str(raw["updatedAt"]).ifBlank { now() }
        val settings = asBag(raw["settings"])
        val blockTimes = asBag(settings["blockUpdatedAt"])
        val nextSettings = bag()
        val nextBlockTimes = bag()
        blocks.keys.forEach { block ->
            nextSettings[block] = asBag(settings[block])
            nextBlockTimes[block] = str(blockTimes[block]).ifBlank { updatedAt }
        }
        nextSettings["blockUpdatedAt"] = nextBlockTimes
        return makeProfile(
            str(raw["id"]).ifBlank { newId("profile-") },
            str(raw["name"]).ifBlank { DEFAULT_PROFILE_NAME },
            str(raw["iconId"]).ifBlank { avatars[0].id },
            raw["isDefault"] == true,
            updatedAt,
            asList(raw["enabledPlaylistIds"]).map { str(it) },
            asList(raw["enabledEpgSourceIds"]).map { str(it) },
            asList(raw["enabledIntegrationIds"]).map { str(it) },
            nextSettings,
            asList(raw["groupOrders"]),
            asList(raw["customGroups"]),
            asList(raw["watchHistory"]),
        )
    }

    /**
     * Fields a profile upsert carries; custom groups and watch history travel as their own
     * operations and are not included.
     */
    private fun profileData(profile: Map<String, Any?>): MutableMap<String, Any?> = bag(
        "name" to profile["name"], "iconId" to profile["iconId"],
        "isDefault" to profile["isDefault"],
        "enabledPlaylistIds" to profile["enabledPlaylistIds"],
        "enabledEpgSourceIds" to profile["enabledEpgSourceIds"],
        "enabledIntegrationIds" to profile["enabledIntegrationIds"],
        "enablementUpdatedAt" to profile["enablementUpdatedAt"], "settings" to profile["settings"],
        "groupOrders" to profile["groupOrders"],
    )

    /**
     * A new account document with the default name, first avatar, default subtitle and EPG values
     * all stamped with now, and no rows or tombstones.
     */
    private fun empty(now: String): MutableMap<String, Any?> = bag(
        "name" to DEFAULT_ACCOUNT_NAME, "iconId" to avatars[0].id, "updatedAt" to now,
        "subtitleSettings" to deepBag(subtitleDefaults), "subtitleUpdatedAt" to now,
        "epgSchedule" to deepBag(epgDefaults), "epgScheduleUpdatedAt" to now,
        "playlists" to mutableListOf<Any?>(), "epgSources" to mutableListOf<Any?>(),
        "integrations" to mutableListOf<Any?>(), "profiles" to mutableListOf<Any?>(),
        "tombstones" to mutableListOf<Any?>(),
    )

    /**
     * Copies only keys present in source, deep-copied so edits to the result never reach source; a
     * key present with a null value is copied as null.
     */
    private fun pick(source: Map<String, Any?>, keys: List<String>): MutableMap<String, Any?> {
        val out = bag()
        keys.forEach { key -> if (source.containsKey(key)) out[key] = deep(source[key]) }
        return out
    }

    /**
     * Values in extra win; both maps are deep-copied first.
     */
    private fun mergeMaps(base: Map<String, Any?>, extra: Map<String, Any?>): MutableMap<String, Any?> =
        deepBag(base).also { it.putAll(deepBag(extra)) }

    /**
     * True when incoming is non-blank and either existing is blank or incoming is strictly greater
     * as text. Example: newer(T5, T3) is true, newer(T3, T3) is false, and a blank incoming is
     * never newer.
     */
    private fun newer(incoming: String?, existing: String?): Boolean =
        !incoming.isNullOrBlank() && (existing.isNullOrBlank() || incoming > existing)

    /**
     * Ids as sorted text, for comparisons that ignore order.
     */
    private fun asSorted(value: Any?) = asList(value).map { str(it) }.sorted()

    /**
     * Fallback names; untouched() also uses the profile name to recognise a freshly seeded
     * document.
     */
    private const val DEFAULT_ACCOUNT_NAME = "Home"
    private const val DEFAULT_PROFILE_NAME = "Main"

    /**
     * Instant text omits the fraction when the milliseconds are zero; adding .000 keeps every
     * stamp written here the same length, so string order follows time order.
     */
    private fun now(): String {
        val text = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        return if (text.contains('.')) text else text.replace("Z", ".000Z")
    }

    private fun newId(prefix: String): String = prefix + UUID.randomUUID().toString()

    /**
     * A 32-bit string hash: starting from 5381, each character multiplies the running value by 33
     * through the shift and add, then adds its code; overflow wraps silently. Example: value a
     * gives 5381 times 33 plus 97, which is 177670, written as 2b606.
     */
    private fun hashId(prefix: String, value: String): String {
        var hash = 5381
        value.forEach { hash = ((hash shl 5) + hash + it.code) }
        // toUInt reads the bits as unsigned, so a wrapped negative hash still prints as hex
        // without a sign.
        return prefix + hash.toUInt().toString(16)
    }

    // Canonical text for comparing values: map keys are sorted, list order is kept.
    private fun stable(value: Any?): String = when (value) {
        // Strings are JSON-quoted, so the string 1 and the number 1 produce different text.
        null -> "null"
        is String -> JsonPrimitive(value).toString()
        is Boolean -> if (value) "true" else "false"
        is Number -> run {
            // Whole values print without a fraction, so Int 2 and Double 2.0 compare equal, while
            // 2.5 prints as 2.5; magnitudes of 1e15 and above keep the Double text.
            val d = value.toDouble(); val l = value.toLong()
            if (abs(d - l) < 1e-7 && abs(d) < 1e15) l.toString() else d.toString()
        }
        is Map<*, *> -> "{" + value.keys.map { it.toString() }.sorted()
            .joinToString(",") { key -> JsonPrimitive(key).toString() + ":" + stable(value[key]) } + "}"
        is List<*> -> "[" + value.joinToString(",") { stable(it) } + "]"
        else -> JsonPrimitive(value.toString()).toString()
    }

    // --- JSON bridge ----------------------------------------------------------

    private val parser = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Objects and arrays come back as mutable maps and lists, which asBag and asList then return
     * without copying.
     */
    fun parse(text: String): Any? = parser.parseToJsonElement(text).let(::fromElement)

    /**
     * Inverse of parse for the shapes it produces; unknown value types are written as their
     * toString text.
     */
    fun toJson(value: Any?): String =
        parser.encodeToString(JsonElement.serializer(), toElement(value))

    private fun fromElement(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonObject -> element.mapValues { fromElement(it.value) }.toMutableMap()
        is JsonArray -> element.map(::fromElement).toMutableList()
        is JsonPrimitive -> when {
            // Quoted strings stay strings even when they look numeric.
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            // Integer literals become Long, or Double when too large for Long; other numbers
            // become Double, so 12 gives a Long and 12.0 a Double.
            element.content.matches(Regex("-?\\d+")) -> element.longOrNull ?: element.doubleOrNull
            else -> element.doubleOrNull ?: element.content
        }
    }

    /**
     * Numbers other than Int, Long and Double are widened to Double and then follow the
     * whole-number rule below.
     */
    private fun toElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int, is Long -> JsonPrimitive(value)
        // Whole doubles are written as integers so that 100 does not come
        // back as 100.0.
        is Double -> JsonPrimitive(if (value % 1.0 == 0.0 && abs(value) < 1e15) value.toLong() as Number else value)
        is Float -> toElement(value.toDouble())
        is Number -> toElement(value.toDouble())
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toElement(it.value) })
        is List<*> -> JsonArray(value.map(::toElement))
        else -> JsonPrimitive(value.toString())
    }

    // Recursively copies JSON-shaped values, so writes to a copy never
    // touch the original.
    private fun deep(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to deep(it.value) }.toMutableMap()
        is List<*> -> value.map(::deep).toMutableList()
        else -> value
    }

    /**
     * deep() returns a map for a map input, so this cast holds.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deepBag(value: Map<String, Any?>): MutableMap<String, Any?> =
        deep(value) as MutableMap<String, Any?>

    /**
     * A map that is already mutable is returned itself, so writes through the result change the
     * enclosing document; a read-only map is copied, and anything else gives a fresh empty map
     * whose writes are lost.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asBag(value: Any?): MutableMap<String, Any?> = when (value) {
        is MutableMap<*, *> -> value as MutableMap<String, Any?>
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }.toMutableMap()
        else -> bag()
    }

    /**
     * Same rule as asBag for lists: mutable lists are shared, read-only ones copied, and non-lists
     * give a detached empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asList(value: Any?): MutableList<Any?> = when (value) {
        is MutableList<*> -> value as MutableList<Any?>
        is List<*> -> value.toMutableList()
        else -> mutableListOf()
    }

    /**
     * Null becomes an empty string and other values use toString, so a Long id 5 compares as 5.
     */
    private fun str(value: Any?): String = when (value) {
        null -> ""
        is String -> value
        else -> value.toString()
    }
}

/**
 * Insertion-ordered map; a repeated key keeps the later value in its first position.
 */
internal fun bag(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> =
    LinkedHashMap<String, Any?>().apply { pairs.forEach { (k, v) -> put(k, v) } }
