/*
 * Stateless helpers that read and rewrite the user playlist list held in AppSettings. Default
 * playlists get per-account ids made from a scope prefix and an account id. ensureAllDefaults
 * first gives each playlist an owner account, suffixes bare default ids and collapses duplicates,
 * then makes sure each account has one default per scope, seeding new ones from legacy bookmark
 * lists. forScope and reorderInScope resolve the owner through effectiveAccountId, so an account
 * that copies customizations from another sees that account's playlists. Ordering is always
 * sortOrder, then creation time, then name.
 */
package com.ralrelor.tv.core.settings

/** Prefix used for per-account default ids: `<prefix>:<accountId>`. */
private val DEFAULT_PREFIX_BY_SCOPE = mapOf(
    "live" to UserPlaylists.FAVOURITES_DEFAULT_ID,
    "movie" to UserPlaylists.MY_LIST_DEFAULT_MOVIE_ID,
    "series" to UserPlaylists.MY_LIST_DEFAULT_SERIES_ID,
)

/**
 * Pure helpers for the "My Playlists / My Lists" feature. Stateless.
 */
object UserPlaylists {

    const val MY_LIST_DEFAULT_MOVIE_ID = "my-list-default-movie"
    const val MY_LIST_DEFAULT_SERIES_ID = "my-list-default-series"
    const val FAVOURITES_DEFAULT_ID = "favourites-default"

    // These legacy ids are the same strings as the bare default ids; assignOwnerAccounts rewrites
    // that bare form into the account-suffixed form.
    const val LEGACY_MY_LIST_DEFAULT_MOVIE_ID = MY_LIST_DEFAULT_MOVIE_ID
    const val LEGACY_MY_LIST_DEFAULT_SERIES_ID = MY_LIST_DEFAULT_SERIES_ID
    const val LEGACY_FAVOURITES_DEFAULT_ID = FAVOURITES_DEFAULT_ID

    // Example: ("movie", "acc1") gives "my-list-default-movie:acc1"; an unknown scope such as "x"
    // gives "favourites-default:acc1".
    fun defaultIdFor(scope: String, accountId: String): String =
        "${DEFAULT_PREFIX_BY_SCOPE[scope] ?: FAVOURITES_DEFAULT_ID}:$accountId"

    // Accepts both the bare form and any "<prefix>:<account>" form, so "favourites-default:acc1"
    // is a default id but "favourites-default-2" is not.
    fun isDefaultId(id: String): Boolean =
        id == MY_LIST_DEFAULT_MOVIE_ID ||
            id == MY_LIST_DEFAULT_SERIES_ID ||
            id == FAVOURITES_DEFAULT_ID ||
            DEFAULT_PREFIX_BY_SCOPE.values.any { id.startsWith("$it:") }

    // A null accountId turns off owner filtering and returns the scope's playlists for every
    // account; disabled playlists are dropped unless includeDisabled is set.
    fun forScope(
        settings: AppSettings,
        scope: String,
        accountId: String? = null,
        includeDisabled: Boolean = false,
    ): List<UserPlaylist> {
        // effectiveAccountId never returns null for a non-null id, so a given accountId always
        // filters by owner, possibly a redirected one.
        val effectiveOwner = accountId?.let { effectiveAccountId(settings, it) }
        return settings.userPlaylists
            .filter {
                it.scope == scope &&
                    (includeDisabled || it.enabled) &&
                    (effectiveOwner == null || it.ownerAccountId == effectiveOwner)
            }
            .sortedWith(
                compareBy<UserPlaylist> { it.sortOrder }
                    .thenBy { it.createdAtUtc }
                    .thenBy { it.name }
            )
    }

    /**
     * True when [playlist] already contains an item with the given identity. An item's identity is
     * `(kind, libraryId, accountPlaylistId, itemId)`.
     */
    fun isInPlaylist(
        playlist: UserPlaylist,
        kind: String,
        libraryId: String,
        accountPlaylistId: String,
        itemId: Long,
    ): Boolean =
        playlist.items.any {
            // Name, icon and category are not part of identity, so a renamed entry still counts as
            // present.
            it.kind == kind &&
                it.libraryId == libraryId &&
                it.playlistId == accountPlaylistId &&
                it.itemId == itemId
        }

    // Follows copyCustomizationsFrom only one step: if A copies from B and B from C, the result is
    // B. Unknown accounts, accounts without a source, and sources that no longer exist all return
    // the input id unchanged.
    fun effectiveAccountId(settings: AppSettings, accountId: String?): String? {
        if (accountId == null) return null
        // Accounts are the playlist entries of every endpoint together.
        val allEntries = settings.endpoints.flatMap { it.playlists }
        val account = allEntries.find { it.id == accountId } ?: return accountId
        val cfrom = account.copyCustomizationsFrom ?: return accountId
        // Only redirect when the source account still exists.
        return allEntries.find { it.id == cfrom }?.id ?: accountId
    }

    /**
     * Rewrites the manual sort order for a scoped list using the caller's current visible id order.
     * Ids not present in [orderedIds] keep their previous relative order after the explicit prefix.
     */
    fun reorderInScope(
        settings: AppSettings,
        accountId: String?,
        scope: String,
        orderedIds: List<String>,
    ): List<UserPlaylist> {
        // A null accountId leaves the list untouched; otherwise the owner may be the account
        // customizations are copied from.
        val owner = effectiveAccountId(settings, accountId) ?: return settings.userPlaylists
        val scoped = settings.userPlaylists.filter {
            it.scope == scope && it.ownerAccountId == owner
        }
        if (scoped.isEmpty()) return settings.userPlaylists
        val byId = scoped.associateBy { it.id }
        // Explicit ids come first in caller order, skipping unknown or repeated ids, then the rest
        // in their current sort order. Example: scoped a, b, c with orderedIds [c, x, c] gives [c,
        // a, b].
        val ordered = buildList {
            orderedIds.forEach { id ->
                if (byId.containsKey(id) && !contains(id)) {
                    add(id)
                }
            }
            scoped.sortedWith(
                compareBy<UserPlaylist> { it.sortOrder }
                    .thenBy { it.createdAtUtc }
                    .thenBy { it.name },
            ).forEach { item ->
                if (!contains(item.id)) add(item.id)
            }
        }
        // Each position becomes the new sortOrder, so the scoped playlists are renumbered 0, 1, 2
        // and so on, including defaults that held -1.
        val orderIndex = ordered.withIndex().associate { it.value to it.index }
        // Only sortOrder values change; the list keeps its element order and playlists of other
        // scopes or owners are returned as they were.
        return settings.userPlaylists.map { playlist ->
            if (
                playlist.scope == scope &&
                playlist.ownerAccountId == owner &&
                orderIndex.containsKey(playlist.id)
            ) {
                playlist.copy(sortOrder = orderIndex.getValue(playlist.id))
            } else {
                playlist
            }
        }
    }

    /** List-only variant of [reorderInScope] that ignores account ownership. */
    fun reorderInScope(
        playlists: List<UserPlaylist>,
        scope: String,
        orderedIds: List<String>,
    ): List<UserPlaylist> {
        // Every playlist of the scope is numbered in one sequence whatever its owner.
        val scoped = playlists.filter { it.scope == scope }
        if (scoped.isEmpty()) return playlists
        val byId = scoped.associateBy { it.id }
        val ordered = buildList {
            orderedIds.forEach { id ->
                if (byId.containsKey(id) && !contains(id)) add(id)
            }
            scoped
                .sortedWith(
                    compareBy<UserPlaylist> { it.sortOrder }
                        .thenBy { it.createdAtUtc }
                        .thenBy { it.name },
                )
                .forEach { item ->
                    if (!contains(item.id)) add(item.id)
                }
        }
        val orderIndex = ordered.withIndex().associate { it.value to it.index }
        return playlists.map { playlist ->
            if (playlist.scope == scope && orderIndex.containsKey(playlist.id)) {
                playlist.copy(sortOrder = orderIndex.getValue(playlist.id))
            } else {
                playlist
            }
        }
    }

    // Brings stored playlists into the per-account form; the original settings object is returned
    // when the result equals the current list.
    fun ensureAllDefaults(settings: AppSettings): AppSettings {
        val accountIds = settings.endpoints
            .flatMap { it.playlists }
            .map { it.id }
            .toSet()
        // With no accounts no owner can be assigned, so nothing is changed.
        if (accountIds.isEmpty()) return settings
        // toSet keeps insertion order, so the fallback is the first account of the first endpoint
        // that has one.
        val primary = settings.lastPlaylistId?.takeIf { it in accountIds } ?: accountIds.first()
        val withOwners = assignOwnerAccounts(settings.userPlaylists, accountIds, primary)
        val ensured = ensureDefaultsForEachAccount(
            playlists = withOwners,
            accountIds = accountIds,
            primary = primary,
            legacyFavourites = settings.favouriteChannels,
            legacyVodMyList = settings.vodMyList,
            legacySeriesMyList = settings.seriesMyList,
        )
        return if (ensured != settings.userPlaylists) settings.copy(userPlaylists = ensured) else settings
    }

    // Owner is the stored owner when it names a known account, else the first item whose
    // playlistId is a known account, else primary. Example: id "favourites-default", empty owner,
    // items from "acc2" becomes "favourites-default:acc2" owned by acc2. The new id follows the
    // playlist's scope, not which bare id it had.
    private fun assignOwnerAccounts(
        playlists: List<UserPlaylist>,
        accountIds: Set<String>,
        primary: String,
    ): List<UserPlaylist> {
        val mapped = playlists.map { playlist ->
            val owner = playlist.ownerAccountId.takeIf { it.isNotEmpty() && it in accountIds }
                ?: playlist.items.firstOrNull { it.playlistId in accountIds }?.playlistId
                ?: primary
            val newId = when (playlist.id) {
                MY_LIST_DEFAULT_MOVIE_ID,
                MY_LIST_DEFAULT_SERIES_ID,
                FAVOURITES_DEFAULT_ID -> defaultIdFor(playlist.scope, owner)
                else -> playlist.id
            }
            playlist.copy(id = newId, ownerAccountId = owner)
        }
        // Collapse duplicate ids, keeping the entry with the most items.
        val byId = LinkedHashMap<String, UserPlaylist>(mapped.size)
        // On equal item counts the first playlist wins, and a replaced entry keeps the list
        // position of the first one with that id.
        mapped.forEach { playlist ->
            val existing = byId[playlist.id]
            if (existing == null || playlist.items.size > existing.items.size) {
                byId[playlist.id] = playlist
            }
        }
        return byId.values.toList()
    }

    // For each account and each of the scopes live, movie and series, an existing default is
    // repaired in place, otherwise a new one is created.
    private fun ensureDefaultsForEachAccount(
        playlists: List<UserPlaylist>,
        accountIds: Set<String>,
        primary: String,
        legacyFavourites: List<ChannelBookmarkSnapshot>,
        legacyVodMyList: List<ChannelBookmarkSnapshot>,
        legacySeriesMyList: List<ChannelBookmarkSnapshot>,
    ): List<UserPlaylist> {
        // Legacy bookmarks whose playlistId is not a known account go to the primary account.
        val favsByAccount = legacyFavourites.groupBy { ch ->
            ch.playlistId.takeIf { it in accountIds } ?: primary
        }
        val vodByAccount = legacyVodMyList.groupBy { it.playlistId.takeIf { pid -> pid in accountIds } ?: primary }
        val seriesByAccount = legacySeriesMyList.groupBy { it.playlistId.takeIf { pid -> pid in accountIds } ?: primary }

        val next = playlists.toMutableList()
        accountIds.forEach { accountId ->
            listOf("live", "movie", "series").forEach { scope ->
                val id = defaultIdFor(scope, accountId)
                val existingIdx = next.indexOfFirst { it.id == id }
                if (existingIdx >= 0) {
                    val existing = next[existingIdx]
                    // Repairs a default whose scope or owner does not match its id, or whose name
                    // is blank; a blank name becomes "Favourites" for live and "My List"
                    // otherwise.
                    val fixedName = if (
                        existing.scope != scope ||
                        existing.name.trim().isEmpty() ||
                        existing.ownerAccountId != accountId
                    ) {
                        existing.copy(
                            name = existing.name.trim().ifEmpty {
                                if (scope == "live") "Favourites" else "My List"
                            },
                            scope = scope,
                            ownerAccountId = accountId,
                        )
                    } else {
                        existing
                    }
                    next[existingIdx] = fixedName
                } else {
                    val seedItems = when (scope) {
                        "live" -> favsByAccount[accountId].orEmpty().toItems("live")
                        "movie" -> vodByAccount[accountId].orEmpty().toItems("movie")
                        else -> seriesByAccount[accountId].orEmpty().toItems("series")
                    }
                    // New defaults go to the front of the list with sortOrder -1, so they sort
                    // ahead of any playlist renumbered from 0.
                    next.add(
                        0,
                        UserPlaylist(
                            id = id,
                            name = if (scope == "live") "Favourites" else "My List",
                            scope = scope,
                            sortOrder = -1,
                            createdAtUtc = System.currentTimeMillis(),
                            enabled = true,
                            ownerAccountId = accountId,
                            items = seedItems,
                        ),
                    )
                }
            }
        }
        return next
    }

    // Timestamps run up to just before now: three bookmarks get now-3, now-2, now-1, so sorting by
    // add time keeps the legacy order.
    private fun List<ChannelBookmarkSnapshot>.toItems(kind: String): List<UserPlaylistItem> {
        val now = System.currentTimeMillis()
        return this.mapIndexed { idx, bm ->
            UserPlaylistItem(
                kind = kind,
                playlistId = bm.playlistId,
                libraryId = bm.libraryId,
                itemId = bm.streamId,
                name = bm.name,
                icon = bm.stream_icon,
                categoryId = bm.category_id,
                addedAtUtc = now - (this.size - idx),
            )
        }
    }
}
