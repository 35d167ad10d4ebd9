package com.ralrelor.tv.core.settings

/**
 * Group (category) icons per scope ("live", "movie", "series"), stored in
 * [AppSettings.groupIcons] under (scope, playlist id, library id, category id). A group without a
 * stored icon gets an automatic one: a topic icon from its name, else the flag of the country its
 * channels' EPG ids name, else the scope's fallback.
 */
object GroupIcons {

    /** A catalogue group as a sync sees it. */
    data class CatalogueGroup(
        val categoryId: Long,
        val categoryName: String,
        val epgChannelIds: List<String?> = emptyList(),
    )

    /** A group whose icon is reset to its automatic one. */
    data class Candidate(
        val scope: String,
        val playlistId: String,
        val libraryId: String,
        val categoryId: Long,
        val epgChannelIds: List<String?> = emptyList(),
        val name: String,
    )

    /** One icon offered for a group. */
    data class Choice(val icon: String)

    private val FALLBACK_BY_SCOPE = mapOf(
        "live" to "📺",
        "movie" to "🎞️",
        "series" to "🍿",
    )

    // First match wins, so the more specific words come first.
    private val ICON_BY_KEYWORD = listOf(
        "sport" to "⚽",
        "news" to "📰",
        "kid" to "🧸",
        "cartoon" to "🧸",
        "music" to "🎵",
        "docu" to "🌍",
        "movie" to "🎬",
        "film" to "🎬",
        "cinema" to "🎬",
        "religio" to "⛪",
        "adult" to "🔞",
    )

    /** Drops entries without ids or icon; of two entries for one group the later wins. */
    fun normalize(icons: List<GroupIconEntry>): List<GroupIconEntry> =
        icons.filter { it.scope.isNotBlank() && it.playlistId.isNotBlank() && it.icon.isNotBlank() }
            .associateBy { key(it.scope, it.playlistId, it.libraryId, it.categoryId) }
            .values
            .toList()

    /**
     * (playlist id, library id) under which [scope]'s icons of [playlistId] (or the last used
     * playlist) are stored; null when the playlist is unknown or the scope is not one of the three.
     */
    fun storageIds(settings: AppSettings, playlistId: String?, scope: String): Pair<String, String>? {
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId) ?: return null
        return when (scope) {
            "live" -> playlist.id to endpoint.id
            "movie", "series" -> playlist.id to SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id)
            else -> null
        }
    }

    fun lookup(
        icons: List<GroupIconEntry>,
        scope: String,
        playlistId: String,
        libraryId: String,
        categoryId: Long,
    ): String? = icons.lastOrNull {
        it.scope == scope && it.playlistId == playlistId && it.libraryId == libraryId && it.categoryId == categoryId
    }?.icon

    /** Puts [entry] in place of the stored icon of its group. */
    fun setIcon(icons: List<GroupIconEntry>, entry: GroupIconEntry): List<GroupIconEntry> =
        icons.filterNot {
            key(it.scope, it.playlistId, it.libraryId, it.categoryId) ==
                key(entry.scope, entry.playlistId, entry.libraryId, entry.categoryId)
        } + entry

    /** Replaces the candidate's stored icon with its automatic one. */
    fun resetToDefault(icons: List<GroupIconEntry>, candidate: Candidate): List<GroupIconEntry> =
        setIcon(
            icons,
            GroupIconEntry(
                scope = candidate.scope,
                playlistId = candidate.playlistId,
                libraryId = candidate.libraryId,
                categoryId = candidate.categoryId,
                icon = automaticIcon(candidate.scope, candidate.name, candidate.epgChannelIds),
            ),
        )

    /** Per playlist id: category id to stored icon, for [scope]. */
    fun indexFor(
        settings: AppSettings,
        playlistIds: Collection<String>,
        scope: String,
    ): Map<String, Map<Long, String>> = playlistIds.distinct().associateWith { playlistId ->
        val (storageKey, libraryId) = storageIds(settings, playlistId, scope) ?: return@associateWith emptyMap()
        settings.groupIcons
            .filter { it.scope == scope && it.playlistId == storageKey && it.libraryId == libraryId }
            .associate { it.categoryId to it.icon }
    }

    /** Icons offered for a group of [scope]: the scope's fallback, then the topic icons. */
    fun choices(scope: String): List<Choice> =
        (listOfNotNull(FALLBACK_BY_SCOPE[scope]) + ICON_BY_KEYWORD.map { it.second }).distinct().map(::Choice)

    fun isAutomaticFallback(scope: String, icon: String): Boolean = FALLBACK_BY_SCOPE[scope] == icon

    /** Topic icon named by a group title ("UK | Sports" gives ⚽), or null. */
    fun iconFromGroupName(name: String): String? {
        val lower = name.lowercase()
        return ICON_BY_KEYWORD.firstOrNull { (word, _) -> lower.contains(word) }?.second
    }

    /** True for a flag: two regional-indicator symbols. */
    fun isFlagEmoji(icon: String): Boolean {
        val points = icon.codePoints().toArray()
        return points.size == 2 && points.all { it in 0x1F1E6..0x1F1FF }
    }

    /**
     * Gives every group of [catalogue] in (playlistId, libraryId) an automatic icon where it has
     * none, has the fallback, or has a flag although its name names a topic; with [prune], icons
     * of groups no longer in [groups] are dropped. Returns true when the settings were changed.
     */
    suspend fun applyStored(
        settingsRepository: SettingsRepository,
        catalogue: String,
        playlistId: String,
        libraryId: String,
        groups: List<CatalogueGroup>,
        prune: Boolean,
    ): Boolean {
        val current = settingsRepository.load().groupIcons
        if (assign(current, catalogue, playlistId, libraryId, groups, prune) == current) return false
        settingsRepository.patch { s ->
            s.copy(groupIcons = assign(s.groupIcons, catalogue, playlistId, libraryId, groups, prune))
        }
        return true
    }

    private fun assign(
        icons: List<GroupIconEntry>,
        scope: String,
        playlistId: String,
        libraryId: String,
        groups: List<CatalogueGroup>,
        prune: Boolean,
    ): List<GroupIconEntry> {
        val groupIds = groups.map { it.categoryId }.toSet()
        var next = if (prune) {
            icons.filterNot {
                it.scope == scope && it.playlistId == playlistId && it.libraryId == libraryId &&
                    it.categoryId !in groupIds
            }
        } else {
            icons
        }
        for (group in groups) {
            val stored = lookup(next, scope, playlistId, libraryId, group.categoryId)
            val keep = stored != null && !isAutomaticFallback(scope, stored) &&
                !(isFlagEmoji(stored) && iconFromGroupName(group.categoryName) != null)
            if (keep) continue
            val icon = automaticIcon(scope, group.categoryName, group.epgChannelIds)
            if (icon != stored) {
                next = setIcon(next, GroupIconEntry(scope, playlistId, libraryId, group.categoryId, icon))
            }
        }
        return next
    }

    private fun automaticIcon(scope: String, name: String, epgChannelIds: List<String?>): String =
        iconFromGroupName(name) ?: flagFromEpgIds(epgChannelIds) ?: FALLBACK_BY_SCOPE[scope] ?: "📺"

    /** Flag of the country most EPG ids end in ("bbcone.uk" counts for GB), or null. */
    private fun flagFromEpgIds(epgChannelIds: List<String?>): String? {
        val country = epgChannelIds
            .mapNotNull { id -> id?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.length == 2 && it.all(Char::isLetter) } }
            .groupingBy { if (it == "uk") "gb" else it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key ?: return null
        return country.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    private fun key(scope: String, playlistId: String, libraryId: String, categoryId: Long) =
        "$scope|$playlistId|$libraryId|$categoryId"
}
