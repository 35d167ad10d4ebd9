/*
 * Publishes the user's "My List" movie and series entries to the Android TV home screen, both as
 * Watch Next watchlist rows and as a preview channel. publish is the entry point: it gathers
 * entries from AppSettings, then deletes and rewrites the Watch Next rows tagged with a
 * provider-id prefix, then finds or creates the preview channel, clears its programs and
 * republishes up to 50. The channel id and a flag that turns off preview channels are kept in
 * private SharedPreferences. Once a launcher drops a newly created channel, later calls still
 * publish Watch Next but skip all channel work.
 */
package com.ralrelor.tv.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.UserPlaylists

/**
 * Publishes the "My List" row to the Android TV home screen in two ways:
 *
 *   1. As Watch Next programs (watchlist entries).
 *   2. As a per-app preview channel with one preview program per entry.
 *
 * Every operation is best-effort and logs failures rather than throwing.
 */
object HomeChannelPublisher {

    private const val TAG = "HomeChannel"
    private const val PREFS = "home_channel_prefs"
    private const val KEY_CHANNEL_ID = "my_list_channel_id"
    /**
     * Once this is true, resolveOrCreateChannel returns null at its first check on every later
     * call, so no channel lookup or creation happens again.
     */
    private const val KEY_PREVIEW_UNSUPPORTED = "preview_channels_unsupported"
    private const val CHANNEL_TITLE = "My List"
    private const val INTERNAL_CHANNEL_ID = "ralrelor_my_list"
    /**
     * Every Watch Next row this object writes carries this prefix in its internal provider id, so
     * clearOurWatchNext can tell its own rows apart from those of other apps.
     */
    private const val WATCH_NEXT_PROVIDER_PREFIX = "mylist:"
    /**
     * Applies separately to Watch Next rows and to preview programs; with 80 entries, only the 50
     * newest are published to each.
     */
    private const val MAX_PROGRAMS = 50

    /**
     * Snapshot of a my-list entry as we need it for publishing.
     */
    private data class MyListEntry(
        val kind: String,
        val libraryId: String,
        val itemId: Long,
        val name: String,
        val icon: String?,
        val addedAtUtc: Long,
    )

    /**
     * Rebuild both the Watch Next entries and the My List preview channel contents from
     * the current settings snapshot. Safe to call repeatedly — we clear before writing.
     */
    fun publish(context: Context, settings: AppSettings) {
        /**
         * Watch Next and preview channels in TvContractCompat need API 26, so older devices get
         * nothing.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        /**
         * Any exception from the steps below is caught here and logged, so callers never see a
         * throw.
         */
        runCatching { publishInternal(context, settings) }
            .onFailure { Log.w(TAG, "publish failed: ${it.message}") }
    }

    private fun publishInternal(context: Context, settings: AppSettings) {
        val entries = collectMyListItems(settings)
        val helper = PreviewChannelHelper(context)

        // Watch Next runs before the channel is resolved, so it still happens when preview
        // channels are flagged unsupported or channel creation fails.
        publishWatchNext(context, helper, entries)

        val channelId = resolveOrCreateChannel(context, helper)
        if (channelId == null) {
            Log.w(TAG, "could not resolve/create channel")
            return
        }
        // All programs on the channel are deleted before republishing, so repeated calls do not
        // pile up duplicates; a failed delete is ignored and publishing goes on.
        runCatching {
            context.contentResolver.delete(
                TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
                null, null,
            )
        }
        // Each program is published inside its own runCatching, so one bad entry does not stop the
        // rest.
        entries.take(MAX_PROGRAMS).forEach { entry ->
            runCatching {
                helper.publishPreviewProgram(buildProgram(context, channelId, entry))
            }.onFailure { Log.w(TAG, "program publish failed for ${entry.name}: ${it.message}") }
        }
        // Ask the launcher to surface the row.
        runCatching {
            androidx.tvprovider.media.tv.TvContractCompat
                .requestChannelBrowsable(context, channelId)
        }
        Log.d(TAG, "published My List channel id=$channelId with ${entries.size} item(s)")
    }

    // ----- Watch Next Programs (home-screen row) -----

    private fun publishWatchNext(
        context: Context,
        helper: PreviewChannelHelper,
        entries: List<MyListEntry>,
    ) {
        clearOurWatchNext(context)
        // Entry i gets baseMs minus i milliseconds, e.g. the third entry gets baseMs - 2, so the
        // newest entry has the latest engagement time and the launcher can keep the list order.
        val baseMs = System.currentTimeMillis()
        var added = 0
        entries.take(MAX_PROGRAMS).forEachIndexed { index, entry ->
            val type = if (entry.kind == "series")
                TvContractCompat.PreviewPrograms.TYPE_TV_SERIES
            else
                TvContractCompat.PreviewPrograms.TYPE_MOVIE
            val builder = WatchNextProgram.Builder()
                .setType(type)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST)
                .setTitle(entry.name)
                .setInternalProviderId(
                    WATCH_NEXT_PROVIDER_PREFIX + entry.kind + ":" + entry.libraryId + ":" + entry.itemId,
                )
                // Slightly decreasing times preserve the list order.
                .setLastEngagementTimeUtcMillis(baseMs - index)
                .setIntentUri(Uri.parse(VodDeepLink.intentUriString(context, entry.kind, entry.libraryId, entry.itemId)))
            // A null or blank icon leaves the row without poster art instead of parsing an empty
            // Uri.
            entry.icon?.takeIf { it.isNotBlank() }?.let {
                builder
                    .setPosterArtUri(Uri.parse(it))
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_MOVIE_POSTER)
            }
            // added counts only successful publishes, so the log below can show a number smaller
            // than the entry count.
            runCatching { helper.publishWatchNextProgram(builder.build()) }
                .onSuccess { added++ }
                .onFailure { Log.w(TAG, "watch-next publish failed for ${entry.name}: ${it.message}") }
        }
        Log.d(TAG, "watch-next published $added/${entries.size} watchlist item(s)")
    }

    /** Remove only the rows we published (prefix on internal_provider_id) — leave the rest. */
    private fun clearOurWatchNext(context: Context) {
        runCatching {
            val projection = arrayOf(
                TvContractCompat.WatchNextPrograms._ID,
                TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            )
            context.contentResolver.query(
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                projection, null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with a null provider id cannot be ours and are skipped.
                    val providerId = cursor.getString(1) ?: continue
                    if (providerId.startsWith(WATCH_NEXT_PROVIDER_PREFIX)) {
                        val id = cursor.getLong(0)
                        // Each delete is wrapped on its own, so one failed row does not stop the
                        // scan.
                        runCatching {
                            context.contentResolver.delete(
                                TvContractCompat.buildWatchNextProgramUri(id), null, null,
                            )
                        }
                    }
                }
            }
        }
    }

    // ----- Regular preview channel (Browsable Channels row) -----

    /**
     * Collects the movie and series entries of the enabled My List playlists,
     * newest first and without duplicates.
     */
    private fun collectMyListItems(settings: AppSettings): List<MyListEntry> {
        // A playlist counts only if it is enabled, scoped to movies or series, and either has the
        // default id or is named "My List" in any letter case.
        val relevant = settings.userPlaylists.filter { playlist ->
            playlist.enabled &&
                (playlist.scope == "movie" || playlist.scope == "series") &&
                (UserPlaylists.isDefaultId(playlist.id) || playlist.name.equals("My List", ignoreCase = true))
        }
        // Sorting comes before distinctBy, and distinctBy keeps the first match. If one movie was
        // added at 100 in one playlist and at 200 in another, the copy stamped 200 survives.
        return relevant
            .flatMap { it.items }
            .filter { it.kind == "movie" || it.kind == "series" }
            .map {
                MyListEntry(
                    kind = it.kind,
                    libraryId = it.libraryId,
                    itemId = it.itemId,
                    name = it.name,
                    icon = it.icon,
                    addedAtUtc = it.addedAtUtc,
                )
            }
            .sortedByDescending { it.addedAtUtc }
            .distinctBy { Triple(it.kind, it.libraryId, it.itemId) }
    }

    /**
     * Returns the id of our preview channel, reusing an existing one (and removing
     * duplicates) or creating a new one. Returns null when preview channels are
     * unavailable on this launcher.
     */
    private fun resolveOrCreateChannel(context: Context, helper: PreviewChannelHelper): Long? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PREVIEW_UNSUPPORTED, false)) {
            return null
        }

        // A failed listing is treated as an empty list, which leads to creating a new channel.
        val listed = runCatching { helper.allChannels }.getOrNull() ?: emptyList()
        val existing = listed.filter { isOurChannel(it) }
        Log.d(TAG, "resolve: totalChannels=${listed.size} ours=${existing.size} stored=${prefs.getLong(KEY_CHANNEL_ID, -1L)}")

        if (existing.isNotEmpty()) {
            // The first matching channel in listing order is kept, and every other match is
            // deleted so only one My List row remains.
            val keep = existing.first()
            existing.drop(1).forEach { stale ->
                runCatching { helper.deletePreviewChannel(stale.id) }
                    .onSuccess { Log.d(TAG, "removed duplicate channel id=${stale.id}") }
            }
            prefs.edit().putLong(KEY_CHANNEL_ID, keep.id).apply()
            return keep.id
        }

        val newChannel = PreviewChannel.Builder()
            .setDisplayName(CHANNEL_TITLE)
            .setInternalProviderId(INTERNAL_CHANNEL_ID)
            .setLogo(appLogo(context))
            .setAppLinkIntentUri(Uri.parse(launchIntentUriString(context)))
            .build()
        // Null here means publishChannel threw.
        val newId = runCatching { helper.publishChannel(newChannel) }.getOrNull()
        if (newId == null) {
            return null
        }

        // Verify the launcher actually retained the channel; if not, stop publishing
        // preview channels from now on.
        val rereadable = runCatching { helper.allChannels }.getOrNull() ?: emptyList()
        // The channel list is read again to confirm that the new id is there. If it is missing,
        // the unsupported flag is set and the orphan is deleted.
        val survived = rereadable.any { it.id == newId }
        if (!survived) {
            Log.d(TAG, "launcher did not retain channel id=$newId; disabling preview-channel publishing")
            prefs.edit().putBoolean(KEY_PREVIEW_UNSUPPORTED, true).apply()
            runCatching { helper.deletePreviewChannel(newId) }
            return null
        }
        prefs.edit().putLong(KEY_CHANNEL_ID, newId).apply()
        Log.d(TAG, "created channel id=$newId")
        return newId
    }

    private fun isOurChannel(channel: PreviewChannel): Boolean {
        // The first check matches the internal provider id set at creation. The fallback also
        // accepts channels without that id if the title matches and the app link contains the
        // package string.
        if (channel.internalProviderId == INTERNAL_CHANNEL_ID) return true
        // Fall back to matching on the display name plus an app-link intent uri
        // that points at our package.
        val uri = channel.appLinkIntentUri?.toString().orEmpty()
        return channel.displayName?.toString() == CHANNEL_TITLE &&
            uri.contains("com.ralrelor.tv")
    }

    private fun buildProgram(
        context: Context,
        channelId: Long,
        entry: MyListEntry,
    ): PreviewProgram {
        val type = if (entry.kind == "series")
            TvContractCompat.PreviewPrograms.TYPE_TV_SERIES
        else
            TvContractCompat.PreviewPrograms.TYPE_MOVIE
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(type)
            .setTitle(entry.name)
            .setInternalProviderId("${entry.kind}:${entry.libraryId}:${entry.itemId}")
            .setIntentUri(Uri.parse(VodDeepLink.intentUriString(context, entry.kind, entry.libraryId, entry.itemId)))
        entry.icon?.takeIf { it.isNotBlank() }?.let {
            builder
                .setPosterArtUri(Uri.parse(it))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_MOVIE_POSTER)
        }
        return builder.build()
    }

    private fun appLogo(context: Context): Bitmap {
        // The app icon is drawn into a 96x96 bitmap to serve as the channel logo.
        return context.packageManager.getApplicationIcon(context.packageName).toBitmap(96, 96)
    }

    /**
     * The resulting intent URI opens MainActivity in a new task. Its class name includes the
     * com.ralrelor.tv string that the fallback in isOurChannel searches for.
     */
    private fun launchIntentUriString(context: Context): String =
        Intent(Intent.ACTION_MAIN)
            .setClassName(context, "com.ralrelor.tv.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .toUri(Intent.URI_INTENT_SCHEME)
}
