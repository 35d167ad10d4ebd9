/*
 * Keeps a Room-backed programme guide filled from XMLTV feeds and answers guide lookups for
 * channels, time ranges and titles. A refresh request takes the mutex with tryLock. A request that
 * loses the race is recorded in the trailing fields and returns at once, and the caller holding
 * the lock picks it up in drainRefreshWork, so only one refresh runs at a time. For each resolved
 * source, a refresh sends a conditional GET and streams the body to a temp file while hashing it
 * and capping its size. It skips feeds whose hash is unchanged, and otherwise parses the file and
 * swaps that source's rows inside one transaction. After the sources are done, retention prunes
 * programmes outside the configured window, and the settings are patched with the results.
 */
package com.ralrelor.tv.core.epg

import androidx.room.withTransaction
import com.ralrelor.tv.core.data.db.EpgChannelEntity
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.EpgSourceMetaEntity
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.SyncPhase
import com.ralrelor.tv.core.xtream.SyncProgress
import com.ralrelor.tv.core.xtream.SyncProgressReporter
import com.ralrelor.tv.core.xtream.XtreamApi
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Downloads every enabled XMLTV EPG source, stores channels and programmes in Room and
 * exposes [syncing] while a refresh is running.
 */
class EpgRepository(
    private val db: RalreLorDatabase,
    private val settingsRepository: SettingsRepository,
    private val xtream: XtreamApi = XtreamApi(),
    private val cacheDir: File,
    /** When set, refresh progress is reported to it. */
    private val progressReporter: SyncProgressReporter? = null,
) {

    /**
     * Limits shared by the query, import, download and retention paths below.
     */
    companion object {
        /**
         * A 304 response takes the path that keeps stored rows and only restamps the source
         * metadata.
         */
        private const val HTTP_NOT_MODIFIED = 304

        // Maximum number of channel ids bound into one IN(...) query.
        private const val SQL_IN_LIMIT = 900

        // Rows inserted per statement batch inside the import transaction.
        private const val INSERT_BATCH = 8_000
        /**
         * 64 MiB, counted on the bytes read from the response body as they are written to the temp
         * file, before openMaybeGzip decodes anything.
         */
        private const val MAX_FEED_BYTES = 64L * 1024 * 1024

        // Retention deletes run in bounded batches so each DELETE statement stays short.
        private const val RETENTION_DELETE_BATCH = 5_000
        /**
         * Together with the batch size, this bounds one deleteInBatches call to 2,000 × 5,000 =
         * 10,000,000 rows. Rows past that bound stay until a later retention run.
         */
        private const val RETENTION_DELETE_MAX_BATCHES = 2_000

        /**
         * Label for picker rows whose source id is empty, including orphan programme rows with a
         * null source.
         */
        private const val UNKNOWN_SOURCE = "Unknown source"

        /**
         * Returns "" for a blank portal, and listEpgSourceDescriptors drops any source whose URL
         * is blank. The username is trimmed but the password is not. Both are form-encoded in
         * UTF-8, so "a b&c" becomes "a+b%26c".
         */
        fun buildXtreamEpgUrl(portalUrl: String, username: String, password: String): String {
            if (portalUrl.isBlank()) return ""
            val base = XtreamApi().normalizePortalBase(portalUrl)
            val u = URLEncoder.encode(username.trim(), "UTF-8")
            val p = URLEncoder.encode(password, "UTF-8")
            return "$base/xmltv.php?username=$u&password=$p"
        }

        /**
         * Builds a client with a 20 s connect timeout and a 120 s read timeout. Refreshes in this
         * class take their clients from clientFor instead.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build()

        /**
         * Lowercase digit table that toHex indexes by nibble.
         */
        private val HEX = "0123456789abcdef".toCharArray()
    }

    private val dao = db.epgDao()

    // Only one EPG refresh at a time; requests arriving while one runs are queued.
    private val refreshMutex = Mutex()

    /**
     * Set by refreshAll when it cannot get the lock, and read and cleared by drainRefreshWork. It
     * is volatile because the writer does not hold the mutex.
     */
    @Volatile private var trailingRefreshAll = false

    /**
     * Holds a single queued id, so a later queued refreshSource overwrites an earlier one, and
     * only the last one runs. A queued full refresh clears it.
     */
    @Volatile private var trailingSourceId: String? = null

    private val _syncing = MutableStateFlow(false)
    /** True while a refresh is running. */
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()
    /**
     * Clients are cached by their clamped timeout, so repeated refreshes reuse one client and a
     * changed timeout setting gets a new one.
     */
    private val clientsByTimeout = ConcurrentHashMap<Int, OkHttpClient>()

    /**
     * DAO calls block, so each lookup is moved to the IO dispatcher.
     */
    suspend fun upcomingFor(channelId: String, sinceUtc: Long, limit: Int = 12): List<EpgProgramEntity> =
        withContext(Dispatchers.IO) { dao.upcomingForChannel(channelId, sinceUtc, limit) }

    suspend fun pastFor(channelId: String, beforeUtc: Long, limit: Int = 2): List<EpgProgramEntity> =
        withContext(Dispatchers.IO) { dao.pastForChannel(channelId, beforeUtc, limit) }

    /**
     * Up to two programmes per channel in [fromUtc, fromUtc + windowMs) (default 1h).
     */
    suspend fun nextHourFor(
        channelIds: List<String>,
        fromUtc: Long,
        windowMs: Long = 60 * 60 * 1000L,
    ): Map<String, List<EpgProgramEntity>> = withContext(Dispatchers.IO) {
        // Blank ids are dropped and duplicates removed so each id is bound once. An empty list
        // returns without querying.
        val ids = channelIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return@withContext emptyMap<String, List<EpgProgramEntity>>()
        // With the default window, fromUtc = 1,000,000 gives toUtc = 4,600,000.
        val toUtc = fromUtc + windowMs
        buildMap {
            // 2,000 ids run as three queries of 900, 900 and 200 ids.
            ids.chunked(SQL_IN_LIMIT).forEach { chunk ->
                for (p in dao.rangeForChannels(chunk, fromUtc, toUtc)) {
                    // Keeps the first two rows per channel in the order the DAO returns them and
                    // drops the rest. prev + p builds a new list each time.
                    val prev = get(p.channel_id)
                    if (prev == null) put(p.channel_id, listOf(p))
                    else if (prev.size < 2) put(p.channel_id, prev + p)
                }
            }
        }
    }

    suspend fun currentForChannels(channelIds: List<String>, atUtc: Long): Map<String, EpgProgramEntity> =
        withContext(Dispatchers.IO) {
            // Same id cleanup as nextHourFor. An empty input returns an empty map without a query.
            val ids = channelIds.filter { it.isNotBlank() }.distinct()
            if (ids.isEmpty()) return@withContext emptyMap<String, EpgProgramEntity>()
            // Chunk to stay under SQLite's bound-parameter limit.
            buildMap {
                ids.chunked(SQL_IN_LIMIT).forEach { chunk ->
                    for (p in dao.currentForChannels(chunk, atUtc)) {
                        // The first row returned for a channel wins, so when programmes overlap
                        // the later rows are ignored.
                        if (p.channel_id !in this) put(p.channel_id, p)
                    }
                }
            }
        }

    /** Fetch one program by primary-key id. */
    suspend fun byId(id: Long): EpgProgramEntity? =
        withContext(Dispatchers.IO) { dao.byId(id) }

    /** Search across all persisted EPG programmes. */
    suspend fun searchProgrammes(query: String, sinceUtc: Long, limit: Int = 200): List<EpgProgramEntity> =
        withContext(Dispatchers.IO) {
            // A blank query returns nothing rather than building a "%%" pattern that would match
            // every title.
            val q = query.trim()
            if (q.isEmpty()) return@withContext emptyList<EpgProgramEntity>()
            // The trimmed text is wrapped in % on both sides for a contains-style match, starting
            // at sinceUtc and capped at limit rows.
            dao.searchByTitle("%$q%", sinceUtc, limit)
        }

    /** Programmes from every EPG source except [excludeSourceId] in `[fromUtc, toUtc)`. */
    suspend fun programmesInRangeExceptSource(
        channelIds: List<String>,
        fromUtc: Long,
        toUtc: Long,
        excludeSourceId: String,
    ): Map<String, List<EpgProgramEntity>> =
        withContext(Dispatchers.IO) {
            // Same id cleanup and chunking as the other range lookups.
            val ids = channelIds.filter { it.isNotBlank() }.distinct()
            if (ids.isEmpty()) return@withContext emptyMap<String, List<EpgProgramEntity>>()
            buildMap {
                ids.chunked(SQL_IN_LIMIT).forEach { chunk ->
                    for (p in dao.rangeForChannels(chunk, fromUtc, toUtc)) {
                        // The excluded source is filtered in memory after the query, so its rows
                        // are still fetched.
                        if (p.source_id == excludeSourceId) continue
                        val list = get(p.channel_id)
                        // Mutable lists collect rows across chunks. They are sorted by start_utc
                        // afterwards because rows from several sources arrive interleaved.
                        if (list == null) put(p.channel_id, mutableListOf(p)) else list.add(p)
                    }
                }
            }.mapValues { (_, v) -> v.sortedBy { it.start_utc } }
        }

    /**
     * Atomically replace **only** the channel-scoped guide rows of [sourceId] for each provided
     * channel, leaving other sources untouched. Returns the number of programmes inserted.
     */
    suspend fun replaceChannelProgrammes(
        sourceId: String,
        byChannel: Map<String, List<EpgProgramEntity>>,
    ): Int = withContext(Dispatchers.IO) {
        // One transaction across all channels.
        var kept = 0
        // A single transaction means a throw for any channel rolls back every channel's delete and
        // insert. Readers never see a channel cleared but not refilled.
        db.withTransaction {
            for ((channelId, programs) in byChannel) {
                // The delete is scoped to this channel and this source. A channel given an empty
                // list is cleared and adds 0 to the count.
                dao.deleteForSource(channelId, sourceId)
                if (programs.isNotEmpty()) {
                    dao.insertPrograms(programs)
                    kept += programs.size
                }
            }
        }
        kept
    }

    /**
     * Refreshes every source. If another refresh is already running, a full refresh is queued
     * to run after it and an empty list is returned.
     */
    suspend fun refreshAll(): List<EpgRefreshResult> = withContext(Dispatchers.IO) {
        // tryLock never suspends. When the lock is held, a full refresh is queued, and any queued
        // single source is cleared because a full refresh covers it. The caller gets an empty
        // list, not the queued run's results.
        if (!refreshMutex.tryLock()) {
            trailingRefreshAll = true
            trailingSourceId = null
            com.ralrelor.tv.core.diag.PerfLog.event("EpgRepository.refreshAll.queued")
            return@withContext emptyList<EpgRefreshResult>()
        }
        // Only the lock holder sets syncing. The finally block resets it and unlocks even when the
        // refresh throws or is cancelled.
        _syncing.value = true
        try {
            drainRefreshWork(null)
        } finally {
            _syncing.value = false
            refreshMutex.unlock()
        }
    }

    suspend fun refreshSource(sourceId: String): EpgRefreshResult? =
        withContext(Dispatchers.IO) {
            // Same queuing as refreshAll, but only the one-slot source id is set.
            if (!refreshMutex.tryLock()) {
                // Only chase a specific sourceId if no "all feeds" refresh has been queued.
                if (!trailingRefreshAll) trailingSourceId = sourceId
                com.ralrelor.tv.core.diag.PerfLog.event(
                    "EpgRepository.refreshSource.queued", "sourceId" to sourceId,
                )
                // Null means the request was queued or that no enabled source has this id.
                return@withContext null
            }
            _syncing.value = true
            try {
                // The first result of the last pass that ran. If a queued full refresh ran after
                // this source, that is the first source's result from the full refresh.
                drainRefreshWork(sourceId).firstOrNull()
            } finally {
                _syncing.value = false
                refreshMutex.unlock()
            }
        }

    /**
     * Runs the requested refresh ([preferredSourceId], or all sources when null), then keeps
     * running refreshes that were queued meanwhile until none is left.
     */
    private suspend fun drainRefreshWork(preferredSourceId: String?): List<EpgRefreshResult> {
        // Holds the results of the latest pass only. Earlier passes' results are replaced.
        var result: List<EpgRefreshResult> = emptyList()
        var firstPass = true
        while (true) {
            // Example: refreshSource("a") holds the lock and refreshAll arrives meanwhile. Pass
            // one refreshes "a", then the flag makes pass two refresh every source.
            val runAll = trailingRefreshAll || (firstPass && preferredSourceId == null)
            // Cleared before the pass runs, so a request that arrives during the pass sets it
            // again and is seen by the exit check.
            trailingRefreshAll = false
            if (runAll) {
                trailingSourceId = null
                result = runRefreshAllInternal()
            } else {
                // A queued id takes precedence over preferredSourceId. The preferred id is used
                // only when nothing else is queued.
                val sid = trailingSourceId ?: preferredSourceId
                trailingSourceId = null
                if (sid == null) return result
                result = listOfNotNull(runRefreshSourceById(sid))
            }
            // The loop stops once no full refresh and no source id was queued during the pass.
            if (!trailingRefreshAll && trailingSourceId == null) break
            firstPass = false
        }
        return result
    }

    // Runs inside a progress session when a reporter is set.
    private suspend fun runRefreshAllInternal(): List<EpgRefreshResult> {
        // Without a reporter, the core runs directly with no progress session.
        return progressReporter?.withSession { runRefreshAllCore() } ?: runRefreshAllCore()
    }

    private suspend fun runRefreshAllCore(): List<EpgRefreshResult> {
        // The PerfLog timer is stopped on both return paths.
        val t0 = com.ralrelor.tv.core.diag.PerfLog.start("EpgRepository.refreshAll")
        val settings = settingsRepository.load()
        // Sources come in descriptor order, endpoints first and then custom feeds, and that order
        // numbers the progress labels.
        val sources = buildSources(settings)
        if (sources.isEmpty()) {
            t0.stop("sources=0")
            return emptyList()
        }

        // One client and one future cap serve every source in this run.
        val client = clientFor(settings)
        val maxStartUtcMs = futureCutoffMs(settings)
        val results = ArrayList<EpgRefreshResult>(sources.size)
        // Sources are refreshed one after another. refreshOneSource turns its own failures into
        // results, so one bad feed does not stop the others.
        sources.forEachIndexed { index, src ->
            results += refreshOneSource(src, index + 1, sources.size, maxStartUtcMs, client)
        }
        // Retention runs after every source, whether or not some of them failed.
        enforceRetention(settings)

        // The patch result is discarded and this run's results are returned.
        return settingsRepository.patch(refreshAllInternalUpdate(results)).let { results }.also {
            t0.stop("sources=${sources.size} inserted=${results.sumOf { it.programmesInserted }} skipped=${results.count { it.unchanged }}")
        }
    }

    // Runs inside a progress session when a reporter is set.
    private suspend fun runRefreshSourceById(sourceId: String): EpgRefreshResult? {
        return progressReporter?.withSession { runRefreshSourceByIdCore(sourceId) }
            ?: runRefreshSourceByIdCore(sourceId)
    }

    /**
     * Settings are reloaded, so an id that was removed or disabled since the request returns null
     * before any network call.
     */
    private suspend fun runRefreshSourceByIdCore(sourceId: String): EpgRefreshResult? {
        val settings = settingsRepository.load()
        val sources = buildSources(settings)
        val idx = sources.indexOfFirst { it.sourceId == sourceId }
        if (idx < 0) return null
        val client = clientFor(settings)
        // Index and total come from the full source list, so the label reads, for example, "EPG
        // (2/3)" here as well.
        val out = refreshOneSource(sources[idx], idx + 1, sources.size, futureCutoffMs(settings), client)
        enforceRetention(settings)
        // A single-source refresh stamps only its own source and leaves other sources' entries in
        // place.
        settingsRepository.patch(refreshSourceByIdUpdate(out))
        return out
    }

    /**
     * Downloads, parses and stores one source. Conditional request headers and a content hash
     * let unchanged feeds skip parsing and saving.
     */
    private suspend fun refreshOneSource(
        src: ResolvedSource,
        index: Int,
        total: Int,
        maxStartUtcMs: Long,
        client: OkHttpClient,
    ): EpgRefreshResult {
        // Example: the second of three sources gets "EPG (2/3)". A single source gets plain "EPG".
        val label = if (total > 1) "EPG ($index/$total)" else "EPG"
        // The previous run's metadata supplies the validators and the hash used to skip unchanged
        // feeds.
        val meta = dao.getSourceMeta(src.sourceId)

        val req = Request.Builder()
            .url(src.url)
            .header("Accept", "application/xml, application/octet-stream, */*")
            .header("User-Agent", "RalreLorTV-Android/0.1")
            .apply {
                // Blank stored validators are not sent, so the request is unconditional.
                meta?.etag?.takeIf { it.isNotBlank() }?.let { header("If-None-Match", it) }
                meta?.last_modified?.takeIf { it.isNotBlank() }?.let { header("If-Modified-Since", it) }
            }
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                when {
                    resp.code == HTTP_NOT_MODIFIED -> {
                        // Body unchanged since the last fetch: keep stored data, refresh the metadata stamp.
                        com.ralrelor.tv.core.diag.PerfLog.event(
                            "EpgRepository.skip304", "sourceId" to src.sourceId,
                        )
                        // New validators from the 304 response win, and otherwise the stored ones
                        // are kept.
                        val newEtag = resp.header("ETag") ?: meta?.etag
                        val newLm = resp.header("Last-Modified") ?: meta?.last_modified
                        // The stored hash and length are carried forward so the hash skip still
                        // works on the next full download.
                        stampMetaUnchanged(src.sourceId, newEtag, newLm, meta?.content_sha256, meta?.byte_length ?: 0L)
                        EpgRefreshResult(src.sourceId, src.url, true, 0, null, unchanged = true)
                    }
                    // Any other non-2xx status fails this source and leaves its metadata and rows
                    // as they were.
                    !resp.isSuccessful -> EpgRefreshResult(src.sourceId, src.url, false, 0, "HTTP ${resp.code}", unchanged = false)
                    else -> {
                        val body = resp.body ?: return EpgRefreshResult(src.sourceId, src.url, false, 0, "Empty body", unchanged = false)
                        val etag = resp.header("ETag")
                        val lastModified = resp.header("Last-Modified")
                        // Example: "guide.xml.gz" is read through gzip even without a
                        // Content-Encoding header.
                        val isGz = src.url.endsWith(".gz", ignoreCase = true) ||
                            (resp.header("Content-Encoding")?.equals("gzip", ignoreCase = true) == true)

                        // Makes sure the cache directory exists before the temp file is created in
                        // it.
                        if (!cacheDir.exists()) cacheDir.mkdirs()
                        // The finally block deletes the temp file on every path, including the
                        // hash skip and parse failures.
                        val tmp = File.createTempFile("epg-", ".bin", cacheDir)
                        try {
                            // Timings are taken only when PerfLog is enabled, and otherwise stay
                            // 0.
                            val tDownload = if (com.ralrelor.tv.core.diag.PerfLog.enabled)
                                android.os.SystemClock.uptimeMillis() else 0L
                            // May throw an IOException once the cap is passed. The catch below
                            // turns it into a failed result.
                            val downloaded = writeBodyToFileWithProgress(body, tmp, label)
                            if (com.ralrelor.tv.core.diag.PerfLog.enabled) {
                                android.util.Log.d(
                                    "OMPerf",
                                    "EpgRepository.download source=${src.sourceId} took ${android.os.SystemClock.uptimeMillis() - tDownload}ms",
                                )
                            }
                            // Both hash and length must match. A null stored hash, which a capped
                            // import leaves, never matches, so that feed is parsed again.
                            if (meta?.content_sha256 != null &&
                                meta.content_sha256 == downloaded.sha256 &&
                                meta.byte_length == downloaded.byteLength
                            ) {
                                com.ralrelor.tv.core.diag.PerfLog.event(
                                    "EpgRepository.skipHash", "sourceId" to src.sourceId, "bytes" to downloaded.byteLength,
                                )
                                stampMetaUnchanged(src.sourceId, etag ?: meta.etag, lastModified ?: meta.last_modified, downloaded.sha256, downloaded.byteLength)
                                // return@use leaves only the use block, so the finally block still
                                // deletes the temp file.
                                return@use EpgRefreshResult(src.sourceId, src.url, true, 0, null, unchanged = true)
                            }

                            // Parsing progress keeps percent at 0, and only itemsProcessed
                            // advances through the callback.
                            progressReporter?.update(
                                SyncProgress(phase = SyncPhase.Parsing, label = label, percent = 0, itemsProcessed = 0),
                            )
                            val tParse = if (com.ralrelor.tv.core.diag.PerfLog.enabled)
                                android.os.SystemClock.uptimeMillis() else 0L
                            // maxStartUtcMs tells the parser where the future cap lies.
                            // parsed.cutAtCap reports whether it was reached.
                            val parsed = openMaybeGzip(tmp, isGz).use { stream ->
                                XmltvParser.parseFull(
                                    stream,
                                    src.sourceId,
                                    src.priority,
                                    maxStartUtcMs,
                                ) { parsedCount ->
                                    progressReporter?.update(
                                        SyncProgress(
                                            phase = SyncPhase.Parsing,
                                            label = label,
                                            percent = 0,
                                            itemsProcessed = parsedCount,
                                        ),
                                    )
                                }
                            }
                            if (com.ralrelor.tv.core.diag.PerfLog.enabled) {
                                android.util.Log.d(
                                    "OMPerf",
                                    "EpgRepository.parse source=${src.sourceId} took ${android.os.SystemClock.uptimeMillis() - tParse}ms",
                                )
                            }
                            // An empty parse keeps the stored rows but records the new hash, so
                            // the same download is skipped next time. The result succeeds with 0
                            // inserted.
                            if (parsed.programmes.isEmpty() && parsed.channels.isEmpty()) {
                                stampMetaUnchanged(src.sourceId, etag, lastModified, downloaded.sha256, downloaded.byteLength)
                                EpgRefreshResult(src.sourceId, src.url, true, 0, null, unchanged = false)
                            } else {
                                val saveLabel = "EpgRepository.save source=${src.sourceId} channels=${parsed.channels.size} programmes=${parsed.programmes.size}"
                                val tSave = if (com.ralrelor.tv.core.diag.PerfLog.enabled)
                                    android.os.SystemClock.uptimeMillis() else 0L
                                // Channels and programmes of this source are swapped atomically,
                                // and the metadata is written after the transaction commits.
                                replaceSourceTransactional(src.sourceId, parsed.channels, parsed.programmes, label)
                                if (com.ralrelor.tv.core.diag.PerfLog.enabled) {
                                    android.util.Log.d(
                                        "OMPerf",
                                        "$saveLabel took ${android.os.SystemClock.uptimeMillis() - tSave}ms",
                                    )
                                }
                                // A feed cut at the future cap keeps no validators, so the next
                                // refresh reads it again and takes in the days that have come
                                // inside the window.
                                dao.upsertSourceMeta(
                                    EpgSourceMetaEntity(
                                        source_id = src.sourceId,
                                        etag = etag.takeUnless { parsed.cutAtCap },
                                        last_modified = lastModified.takeUnless { parsed.cutAtCap },
                                        content_sha256 = downloaded.sha256.takeUnless { parsed.cutAtCap },
                                        byte_length = downloaded.byteLength,
                                        last_ok_utc = System.currentTimeMillis() / 1000,
                                    ),
                                )
                                // The reported count covers programmes only, not channels.
                                EpgRefreshResult(src.sourceId, src.url, true, parsed.programmes.size, null, unchanged = false)
                            }
                        } finally {
                            tmp.delete()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Network and stream errors, including the size cap, end as a failed result with the
            // message.
            EpgRefreshResult(src.sourceId, src.url, false, 0, e.message ?: "I/O error", unchanged = false)
        } catch (e: Exception) {
            // Any other exception, such as a parser error, is reported by its message or its class
            // name.
            EpgRefreshResult(src.sourceId, src.url, false, 0, e.message ?: e.javaClass.simpleName, unchanged = false)
        }
    }

    /**
     * Writes the whole metadata row, so any argument passed as null replaces the stored value.
     * last_ok_utc is in seconds.
     */
    private suspend fun stampMetaUnchanged(
        sourceId: String,
        etag: String?,
        lastModified: String?,
        contentSha256: String?,
        byteLength: Long,
    ) {
        dao.upsertSourceMeta(
            EpgSourceMetaEntity(
                source_id = sourceId,
                etag = etag,
                last_modified = lastModified,
                content_sha256 = contentSha256,
                byte_length = byteLength,
                last_ok_utc = System.currentTimeMillis() / 1000,
            ),
        )
    }

    /**
     * Atomically swap a source's channels + programmes inside a single Room transaction.
     *
     * Returning from this method means the new data is fully visible; any reader observing
     * either sees the entire old state or the entire new state — never an empty in-between.
     */
    private suspend fun replaceSourceTransactional(
        sourceId: String,
        channels: List<EpgChannelEntity>,
        programmes: List<EpgProgramEntity>,
        progressLabel: String,
    ) {
        // Progress counts channels and programmes together as one total.
        val totalRows = channels.size + programmes.size
        var savedRows = 0
        var lastSavePct = -1
        fun reportSave(n: Int) {
            // Example: 3,000 of 16,000 rows gives 18%. With no rows, progress goes straight to
            // 100%.
            val pct = if (totalRows > 0) ((n.toLong() * 100) / totalRows).toInt().coerceIn(0, 100) else 100
            // An update is sent only when the whole percent changes.
            if (pct != lastSavePct) {
                lastSavePct = pct
                progressReporter?.update(
                    SyncProgress(
                        phase = SyncPhase.Saving,
                        label = progressLabel,
                        percent = pct,
                        itemsProcessed = n,
                        itemsTotal = totalRows,
                    ),
                )
            }
        }

        reportSave(0)
        // Runs before the transaction opens, and its failure is ignored.
        applyImportPragmas()
        db.withTransaction {
            // Channels are deleted and reinserted, then programmes are deleted and reinserted. A
            // throw at any point rolls back both, so the old data stays.
            dao.deleteChannelsForSource(sourceId)
            // 20,000 channels insert as batches of 8,000, 8,000 and 4,000, with a progress report
            // after each batch.
            for (batch in channels.chunked(INSERT_BATCH)) {
                dao.insertChannels(batch)
                savedRows += batch.size
                reportSave(savedRows)
            }
            dao.deleteAllForSource(sourceId)
            for (batch in programmes.chunked(INSERT_BATCH)) {
                dao.insertPrograms(batch)
                savedRows += batch.size
                reportSave(savedRows)
            }
        }
    }

    /**
     * Sets synchronous=NORMAL on the writable connection before a bulk import.
     * Best-effort: a failure here must never block the import itself.
     */
    private fun applyImportPragmas() {
        try {
            // Any Throwable is swallowed, so the import continues under the existing setting.
            db.openHelper.writableDatabase.execSQL("PRAGMA synchronous=NORMAL")
        } catch (_: Throwable) {
        }
    }

    /**
     * Length and lowercase hex SHA-256 of the raw bytes written to the temp file.
     */
    private data class DownloadedBody(val byteLength: Long, val sha256: String)

    /**
     * Stream the HTTP body straight to disk, computing a SHA-256 in-flight and failing once it
     * exceeds [MAX_FEED_BYTES]. Emits determinate download progress when `Content-Length` is
     * present (throttled to whole-percent ticks so we don't flood the UI), otherwise every 256 KiB.
     */
    private fun writeBodyToFileWithProgress(
        body: ResponseBody,
        dest: File,
        progressLabel: String,
    ): DownloadedBody {
        /**
         * A contentLength of -1, meaning the length is unknown, becomes null and selects
         * byte-count progress.
         */
        val totalBytes = body.contentLength().takeIf { it >= 0 }
        progressReporter?.update(
            SyncProgress(
                phase = SyncPhase.Downloading,
                label = progressLabel,
                percent = 0,
                bytesDownloaded = 0L,
                bytesTotal = totalBytes,
            ),
        )
        val md = MessageDigest.getInstance("SHA-256")
        /**
         * Starts at 0, so the first determinate update is sent at 1%.
         */
        var lastPct = 0
        var bytesSinceTick = 0L
        body.byteStream().use { input ->
            dest.outputStream().use { output ->
                val buf = ByteArray(65_536)
                var total = 0L
                var n: Int
                // read returns -1 at end of stream. Each chunk is written and hashed before the
                // size check.
                while (input.read(buf).also { n = it } >= 0) {
                    output.write(buf, 0, n)
                    md.update(buf, 0, n)
                    total += n
                    // The check runs after the chunk is written, so the temp file can hold up to
                    // one buffer past 64 MiB when the exception is thrown.
                    if (total > MAX_FEED_BYTES) {
                        throw IOException("EPG feed exceeds 64 MiB limit")
                    }
                    progressReporter?.let { _ ->
                        if (totalBytes != null && totalBytes > 0) {
                            // Example: 5 MiB of 20 MiB gives 25%. The clamp keeps the value at 100
                            // when more bytes arrive than Content-Length announced.
                            val pct = ((total * 100) / totalBytes).toInt().coerceIn(0, 100)
                            if (pct > lastPct) {
                                lastPct = pct
                                progressReporter.update(
                                    SyncProgress(
                                        phase = SyncPhase.Downloading,
                                        label = progressLabel,
                                        percent = pct,
                                        bytesDownloaded = total,
                                        bytesTotal = totalBytes,
                                    ),
                                )
                            }
                        } else {
                            // No Content-Length (chunked transfer) — still show growing byte count.
                            bytesSinceTick += n
                            // 262,144 bytes, which is every four full 64 KiB reads.
                            if (bytesSinceTick >= 256 * 1024) {
                                bytesSinceTick = 0L
                                progressReporter.update(
                                    SyncProgress(
                                        phase = SyncPhase.Downloading,
                                        label = progressLabel,
                                        percent = 0,
                                        bytesDownloaded = total,
                                        bytesTotal = null,
                                    ),
                                )
                            }
                        }
                    }
                }
                // The digest covers the whole body and becomes 64 lowercase hex characters.
                return DownloadedBody(byteLength = total, sha256 = md.digest().toHex())
            }
        }
    }

    /**
     * The caller closes the returned stream through use.
     */
    private fun openMaybeGzip(file: File, gz: Boolean): InputStream {
        val fis = FileInputStream(file)
        return if (gz) GZIPInputStream(fis) else fis
    }

    /**
     * Example: byte 0xAB (−85 as a signed byte) masks to 171, giving 'a' then 'b'. The mask keeps
     * negative bytes in the 0–255 range.
     */
    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    private suspend fun enforceRetention(settings: AppSettings) {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // Past days are clamped to 0–3650, and future days to 1–30, the same clamp
            // futureCutoffMs uses.
            val pastDays = settings.epgRetentionDaysPast.coerceIn(0, 3650)
            // Example: 7 past days gives a floor of now - 604,800,000 ms. 0 days prunes everything
            // that ended before now.
            val pastFloor = now - (pastDays * 24L * 3_600_000L)
            // futureCeil is computed from a fresh now, so it can be slightly later than the cap
            // the parser used.
            val futureDays = settings.epgRetentionDaysFuture.coerceIn(1, 30)
            val futureCeil = now + (futureDays * 24L * 3_600_000L)

            // Prune programmes outside the retention window in bounded batches.
            deleteInBatches { dao.deleteOlderThanBatch(pastFloor, RETENTION_DELETE_BATCH) }
            // purge programmes beyond the future cutoff
            deleteInBatches { dao.deleteNewerThanBatch(futureCeil, RETENTION_DELETE_BATCH) }
        }
    }

    /**
     * Run [batch] repeatedly until a run deletes fewer than [RETENTION_DELETE_BATCH] rows (done) or
     * we hit [RETENTION_DELETE_MAX_BATCHES]. A failing run counts as zero deleted rows.
     */
    private suspend fun deleteInBatches(batch: suspend () -> Int) {
        repeat(RETENTION_DELETE_MAX_BATCHES) {
            // A failed batch counts as 0 rows, which ends the loop for that direction.
            val deleted = runCatching { batch() }.getOrDefault(0)
            if (deleted < RETENTION_DELETE_BATCH) return
            // Yield between batches so a long delete loop never monopolises the coroutine thread.
            yield()
        }
    }

    /**
     * Example: 7 days gives now + 604,800,000 ms. Values outside 1–30 are clamped first.
     */
    private fun futureCutoffMs(settings: AppSettings): Long {
        val days = settings.epgRetentionDaysFuture.coerceIn(1, 30)
        return System.currentTimeMillis() + days * 24L * 3_600_000L
    }

    private fun buildSources(settings: AppSettings): List<ResolvedSource> =
        listEpgSourceDescriptors(settings).map { descriptor ->
            ResolvedSource(
                sourceId = descriptor.sourceId,
                url = descriptor.url,
                priority = descriptor.priority,
            )
        }

    private fun clientFor(settings: AppSettings): OkHttpClient {
        // Example: a setting of 5 s becomes 10 s and 900 s becomes 600 s. The connect timeout
        // stays fixed at 20 s.
        val timeoutSeconds = settings.epgDownloadTimeoutSeconds.coerceIn(10, 600)
        return clientsByTimeout.getOrPut(timeoutSeconds) {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .build()
        }
    }

    suspend fun listChannelPickerEntries(): List<EpgChannelPickerEntry> =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            val descriptors = listEpgSourceDescriptors(settings)
            val labelById = descriptors.associate { it.sourceId to it.label }
            val priorityById = descriptors.associate { it.sourceId to it.priority }
            // Rows come from the channel table. Blank display names become null, so sorting falls
            // back to the id.
            val namedRows = dao.listEpgChannels().map { row ->
                EpgChannelPickerEntry(
                    id = row.channel_id,
                    displayName = row.display_name?.takeIf { it.isNotBlank() },
                    sourceId = row.source_id,
                    sourceLabel = sourceLabelFor(row.source_id, labelById),
                    priority = priorityById[row.source_id] ?: 0,
                )
            }
            // Rows for channels that have programmes but no channel row. A null source becomes "",
            // which labels as "Unknown source".
            val orphanRows = dao.listOrphanProgrammeChannels().map { row ->
                val sid = row.source_id ?: ""
                EpgChannelPickerEntry(
                    id = row.channel_id,
                    displayName = null,
                    sourceId = sid,
                    sourceLabel = sourceLabelFor(sid, labelById),
                    priority = priorityById[sid] ?: 0,
                )
            }
            (namedRows + orphanRows)
                .sortedWith(
                    compareByDescending<EpgChannelPickerEntry> { it.priority }
                        .thenBy { it.displayName?.lowercase() ?: it.id.lowercase() }
                        .thenBy { it.id },
                )
        }

    /**
     * Configured labels win, and otherwise a fixed label or the raw id is used.
     */
    private fun sourceLabelFor(sourceId: String, labelById: Map<String, String>): String =
        labelById[sourceId]
            ?: when (sourceId) {
                "ralrelor" -> "RalreLor"
                "" -> UNKNOWN_SOURCE
                else -> sourceId
            }

    /**
     * Drives both refresh source resolution and the picker labels and priorities, so the two
     * always agree on source ids.
     */
    fun listEpgSourceDescriptors(settings: AppSettings): List<EpgSourceDescriptor> {
        val out = mutableListOf<EpgSourceDescriptor>()
        settings.endpoints.forEach { ep ->
            if (!ep.epgEnabled) return@forEach
            // Uses the playlist chosen for EPG, else the first playlist. An endpoint with no
            // playlists is skipped.
            val pl = ep.playlists.firstOrNull { it.id == ep.epgPlaylistId } ?: ep.playlists.firstOrNull() ?: return@forEach
            // An explicit EPG URL wins over the Xtream URL built from the portal and the playlist
            // credentials.
            val url = ep.epgUrl.ifBlank { buildXtreamEpgUrl(ep.portalUrl, pl.username, pl.password) }
            if (url.isBlank()) return@forEach
            // The id includes the playlist id, so switching the playlist starts a source with
            // fresh metadata.
            val sourceId = "endpoint:${ep.id}:${pl.id}"
            val label = ep.label.takeIf { it.isNotBlank() }
                ?: ep.portalUrl.takeIf { it.isNotBlank() }
                ?: ep.id
            out += EpgSourceDescriptor(
                sourceId = sourceId,
                label = label,
                url = url,
                kind = "server",
                priority = ep.epgPriority,
            )
        }
        settings.epgCustomSources.forEach { cs ->
            if (!cs.enabled || cs.url.isBlank()) return@forEach
            // A custom feed with a blank id falls back to its URL, giving "custom:" followed by
            // the URL.
            val id = cs.id.ifBlank { cs.url }
            out += EpgSourceDescriptor(
                sourceId = "custom:$id",
                label = cs.label.takeIf { it.isNotBlank() } ?: "Custom feed",
                url = cs.url,
                kind = "custom",
                priority = cs.priority,
            )
        }
        return out
    }

    /**
     * Carries only what a refresh needs. The label is looked up again for the picker.
     */
    private data class ResolvedSource(val sourceId: String, val url: String, val priority: Int)
}
