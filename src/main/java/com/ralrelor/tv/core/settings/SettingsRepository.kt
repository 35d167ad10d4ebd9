package com.ralrelor.tv.core.settings

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.room.InvalidationTracker
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.data.db.SettingsKvEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Legacy settings store; only used by the one-shot migration into Room.
private val Context.legacySettingsDataStore by preferencesDataStore(name = "ralrelor_settings")

class SettingsRepository(
    private val context: Context,
    /**
     * The app's Room database. Settings are one row in its
     * [com.ralrelor.tv.core.data.db.SettingsKvEntity] key-value table.
     *
     * This should be the same [RalreLorDatabase] instance the rest of the app
     * uses: [observeAppSettings] relies on Room's invalidation tracker, which
     * only sees writes made through the instance that owns it.
     */
    db: RalreLorDatabase = RalreLorDatabase.get(context)
) {
    /**
     * The application context is kept so the repository does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Serialises save so the backup, account, sidecar and primary writes of two saves cannot
     * interleave.
     */
    private val saveLock = Mutex()
    /**
     * Serialises the cold read in [load], so concurrent first-time callers
     * share one fetch and decode instead of each running their own.
     */
    private val loadLock = Mutex()
    /** Serialises [patch] so each read-modify-write sees the previous patch's result. */
    private val patchLock = Mutex()
    internal val dao = db.settingsKvDao()

    /** The database used for the raw `settings_kv` reads and the invalidation tracker. */
    internal val database: RalreLorDatabase = db

    /**
     * Volatile so the unlocked fast paths in load and cachedOrNull see values written on IO
     * threads.
     */
    @Volatile
    internal var cachedSettings: AppSettings? = null

    /** Tracks whether the one-time legacy DataStore -> Room migration ran. */
    @Volatile
    internal var migrated: Boolean = false

    /** Tracks whether the legacy account row in Room has been deleted. */
    @Volatile
    private var roomAccountDiscarded: Boolean = false

    /** Settings loaded or saved through this instance; `null` until the first load. */
    internal val _settingsFlow = MutableStateFlow<AppSettings?>(null)

    /** Latest loaded or saved settings; `null` until the first [load]. */
    val settingsStateFlow: StateFlow<AppSettings?> = _settingsFlow.asStateFlow()

    /** Scope that keeps the shared [settingsFlow] upstream alive. */
    private val flowScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    /**
     * Never-null settings as they change: values loaded or saved through this
     * instance, merged with decoded re-reads of the Room row whenever
     * [observeAppSettings] reports a change. Shared with a 5 s keep-alive and
     * a replay of 1, so concurrent collectors reuse one upstream.
     */
    val settingsFlow: kotlinx.coroutines.flow.Flow<AppSettings> =
        kotlinx.coroutines.flow.merge(
            settingsStateFlow.filterNotNull(),
            observeAppSettings().mapLatest { decodeOrRecover(it) }
        ).distinctUntilChanged()
        .shareIn(flowScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

    /**
     * Loads the settings (migrating legacy storage on the first cold load),
     * cached for the process lifetime.
     */
    suspend fun load(): AppSettings {
        cachedSettings?.let { return it }
        // Serialise the cold miss so concurrent first-time callers share one
        // read. Re-check inside the lock: an earlier holder may already have
        // populated the cache.
        return loadLock.withLock {
            cachedSettings?.let { return@withLock it }
            // Only the cold path is timed; cache hits return before this point.
            val cold = com.ralrelor.tv.core.diag.PerfLog.start("SettingsRepository.load(cold)")
            val settings = withContext(Dispatchers.IO) {
                ensureMigrated()
                // A blank row is treated as absent and goes through recovery.
                val raw = dao.get(KEY_APP_SETTINGS)?.takeIf { it.isNotBlank() }
                decodeOrRecover(raw)
            }
            cachedSettings = settings
            _settingsFlow.value = settings
            cold.stop(
                "endpoints=${settings.endpoints.size} recents=${settings.recentChannels.size} " +
                    "userPlaylists=${settings.userPlaylists.size}"
            )
            settings
        }
    }

    /**
     * Return settings only when a previous call has already loaded them.
     * Null means "unknown", not "fresh install".
     */
    fun cachedOrNull(): AppSettings? = cachedSettings

    /** Best-effort check whether settings are persisted in Room or in the sidecar file. */
    suspend fun hasStoredSettings(): Boolean {
        cachedSettings?.let { return true }
        val perf = com.ralrelor.tv.core.diag.PerfLog.start("SettingsRepository.hasStoredSettings")
        return withContext(Dispatchers.IO) {
            ensureMigrated()
            val dbRaw = readKv(KEY_APP_SETTINGS)
            if (!dbRaw.isNullOrBlank()) {
                perf.stop("source=dao")
                return@withContext true
            }
            val sidecarExists = runCatching {
                // An empty sidecar file does not count as stored settings.
                sidecarFile().exists() && sidecarFile().length() > 0L
            }.getOrDefault(false)
            perf.stop("source=sidecar=$sidecarExists")
            sidecarExists
        }
    }

    suspend fun isSetupWizardCompleted(): Boolean = withContext(Dispatchers.IO) {
        // Only the exact string "true" counts; a missing row means not completed.
        dao.get(KEY_SETUP_WIZARD_COMPLETED) == "true"
    }

    /**
     * Durable completion marker, written to its own `settings_kv` row.
     * Writing it again is harmless.
     */
    suspend fun markSetupWizardCompleted() {
        withContext(Dispatchers.IO) {
            dao.put(SettingsKvEntity(KEY_SETUP_WIZARD_COMPLETED, "true"))
        }
    }

    /**
     * True when any usable playlist source exists: Xtream with a portal URL
     * and a non-blank username, a non-blank M3U URL, or a Stalker portal URL
     * with a MAC address.
     */
    suspend fun hasConfiguredSource(): Boolean {
        val settings = load()
        return settings.endpoints.any { endpoint ->
            when (PlaylistType.fromStorageId(endpoint.type)) {
                PlaylistType.XTREAM ->
                    endpoint.portalUrl.isNotBlank() && endpoint.playlists.any { it.username.isNotBlank() }
                PlaylistType.M3U -> endpoint.m3uUrl.isNotBlank()
                PlaylistType.STALKER ->
                    endpoint.portalUrl.isNotBlank() && endpoint.macAddress.isNotBlank()
            }
        }
    }

    /**
     * True when the setup wizard has not been completed and no playlist
     * source is configured yet.
     */
    suspend fun shouldShowSetupWizard(): Boolean {
        // The marker is checked first so load() is skipped once setup is done.
        if (isSetupWizardCompleted()) return false
        return !hasConfiguredSource()
    }

    /**
     * Persists [settings] under the save lock, then refreshes the in-memory
     * cache and [settingsStateFlow] so callers reading right after the save
     * see the new value. With [absorb] the encoded settings are folded into
     * the account document.
     */
    suspend fun save(settings: AppSettings, absorb: Boolean = true) {
        saveLock.withLock {
            withContext(Dispatchers.IO) {
                ensureMigrated()
                // Normalizing once before encoding means the stored blob and the cached value match.
                val normalized = SettingsNormalizer.normalize(settings)
                val encoded = AppSettingsJson.json.encodeToString(AppSettings.serializer(), normalized)
                // Keep the prior blob as a recoverable backup slot before
                // overwriting the primary row. Best-effort: a failure here
                // must not abort the save.
                runCatching {
                    // The prior value is read before the primary row is replaced. Otherwise the
                    // backup slot would receive the new blob instead of the old one.
                    val prior = dao.get(KEY_APP_SETTINGS)
                    if (!prior.isNullOrBlank()) {
                        dao.put(SettingsKvEntity(KEY_APP_SETTINGS_BACKUP, prior))
                    }
                }
                // The account update is best-effort; the settings save goes on.
                val absorbed = runCatching {
                    // absorb folds the encoded settings into the account document. Without it, the
                    // account file is only seeded when missing.
                    if (absorb) rememberAccount(encoded) else ensureAccountFile(normalized)
                }
                if (absorbed.isFailure) {
                    Log.w(TAG, "Settings account-state update failed; canonical settings save continuing", absorbed.exceptionOrNull())
                }
                // Mirror to the plain JSON sidecar; a failure must not abort the save.
                runCatching { writeSidecar(encoded) }.onFailure { error ->
                    Log.w(TAG, "Settings JSON sidecar write failed; Room row still committed", error)
                }
                // The whole settings document is one row keyed by "app_settings".
                dao.put(
                    SettingsKvEntity(KEY_APP_SETTINGS, encoded)
                )
                // Refresh the cache and flow directly instead of waiting for
                // the invalidation tracker.
                cachedSettings = normalized
                // The cache and flow are updated only after the primary put returns. If that put
                // throws, they keep the previous value.
                _settingsFlow.value = cachedSettings
            }
        }
    }

    /**
     * Guarded read-modify-write: reads the current settings and persists
     * [transform]'s result, but refuses to overwrite a non-empty settings row
     * whose JSON cannot be decoded, leaving the raw value in place for
     * recovery.
     */
    suspend fun patch(transform: (AppSettings) -> AppSettings): Unit = patchLock.withLock {
        // A portal URL, a user playlist or a non-blank username marks a
        // configured document; only otherwise is the raw row checked for
        // corruption before it is overwritten.
        val current = load()
        val looksConfigured = current.endpoints.any { it.portalUrl.isNotBlank() } ||
            current.userPlaylists.isNotEmpty() ||
            current.endpoints.any { endpoint -> endpoint.playlists.any { it.username.isNotBlank() } }
        // When every recovery tier fails, load() returns normalized defaults. An
        // unconfigured-looking document may therefore be hiding an undecodable row, so only then
        // is the raw row read again before it is overwritten.
        if (!looksConfigured) {
            val currentRaw = withContext(Dispatchers.IO) {
                ensureMigrated()
                dao.get(KEY_APP_SETTINGS)?.takeIf { it.isNotBlank() }
            }
            if (currentRaw != null && !decodesCleanly(currentRaw)) {
                Log.e(
                    TAG,
                    "Refusing to patch settings: current row is non-empty but un-decodable. " +
                        "This is likely a corrupt save or a stale Auto Backup restore — the raw blob " +
                        "(${currentRaw.length} chars) has been left in place for recovery and the " +
                        "in-flight patch has been dropped."
                )
                return
            }
        }
        // The patched document is folded into the active profile, so the account sync keeps it.
        save(transform(current))
    }

    /**
     * Decodes a raw settings row into normalized [AppSettings]. A non-blank
     * row that fails to decode is logged and recovered from, each tier
     * accepted only if it decodes:
     *
     *  1. The `settings_kv` backup slot.
     *  2. The plain-JSON sidecar file, which is written back to the primary
     *     row on recovery.
     *  3. Normalized defaults, only when every tier fails.
     */
    internal suspend fun decodeOrRecover(s: String?): AppSettings {
        if (!s.isNullOrBlank()) {
            tryDecode(s)?.let { return it }
            Log.e(
                TAG,
                "Primary settings row failed to decode (${s.length} chars) — falling back " +
                    "to the backup slot."
            )
        }
        // A blank or missing primary row also reaches this point, so an empty row is still
        // recovered from the backup slot or the sidecar.
        val backup = runCatching { readKv(KEY_APP_SETTINGS_BACKUP) }.getOrNull()
        if (!backup.isNullOrBlank()) {
            tryDecode(backup)?.let {
                Log.w(TAG, "Recovered settings from the backup slot.")
                // The backup slot is not written back to the primary row; the next save replaces
                // the primary.
                return it
            }
            Log.e(TAG, "Backup slot also failed to decode — falling back to the sidecar file.")
        }
        val sidecar = runCatching { readSidecar() }.getOrNull()
        if (!sidecar.isNullOrBlank()) {
            tryDecode(sidecar)?.let {
                Log.w(TAG, "Recovered settings from the sidecar file — re-seeding the primary row.")
                // Re-seeding is best-effort; the recovered settings are returned even if the put
                // fails.
                runCatching { dao.put(SettingsKvEntity(KEY_APP_SETTINGS, sidecar)) }
                return it
            }
            Log.e(TAG, "Sidecar file also failed to decode — returning normalized defaults.")
        }
        // Every source was empty or undecodable.
        return SettingsNormalizer.normalize(AppSettings())
    }

    /** Decode + normalize, or null when the blob does not parse. */
    private fun tryDecode(s: String): AppSettings? = try {
        SettingsNormalizer.normalize(AppSettingsJson.json.decodeFromString(AppSettings.serializer(), s))
    } catch (e: Exception) {
        Log.w(TAG, "Settings JSON decode failed: ${e.message}")
        null
    }

    /**
     * True when [s] decodes under [AppSettingsJson.json]. Pure in-memory
     * decode. Used by [patch]'s guard.
     */
    internal fun decodesCleanly(s: String): Boolean = try {
        AppSettingsJson.json.decodeFromString(AppSettings.serializer(), s)
        true
    } catch (e: Exception) {
        false
    }

    // ------------------------------------------------------------------
    // Settings plain-JSON sidecar file: a copy of the settings document
    // kept outside the database, read back when the Room row is empty or
    // corrupt.
    //
    // Written atomically (write to `<name>.tmp`, then rename) so a crash
    // mid-write does not leave a truncated file.
    // ------------------------------------------------------------------

    private fun sidecarFile(): File = File(appContext.filesDir, SIDECAR_FILENAME)

    private fun sidecarTmpFile(): File = File(appContext.filesDir, "$SIDECAR_FILENAME.tmp")

    internal suspend fun writeSidecar(encoded: String) = withContext(Dispatchers.IO) {
        val destination = sidecarFile()
        val tmp = sidecarTmpFile()
        tmp.writeText(encoded, Charsets.UTF_8)
        // renameTo can return false, for example when the target cannot be replaced. In that case
        // the temp file is copied over the destination and then removed.
        if (!tmp.renameTo(destination)) {
            tmp.copyTo(destination, overwrite = true)
            tmp.delete()
        }
    }

    private suspend fun readSidecar(): String? = withContext(Dispatchers.IO) {
        val file = sidecarFile()
        // An empty file is treated the same as a missing one.
        if (!file.exists() || file.length() == 0L) null else file.readText(Charsets.UTF_8)
    }

    /**
     * One-time seeding of the Room settings row. Room wins when it has a
     * row; otherwise the sidecar file is used, and only when that is missing
     * too the legacy DataStore slot.
     */
    internal suspend fun ensureMigrated() {
        // This check runs without a lock, so concurrent first calls may each run the steps below.
        if (migrated) return

        // 1) Room already holds settings.
        val dbRow = readKv(KEY_APP_SETTINGS)
        if (!dbRow.isNullOrBlank()) {
            migrated = true
            return
        }
        // 2) The Room row is empty: re-seed it from the sidecar file.
        val sidecarRow = runCatching { readSidecar() }.getOrNull()
        if (!sidecarRow.isNullOrBlank()) {
            // A failed re-seed still marks the migration done; later reads fall back to the
            // sidecar through decodeOrRecover.
            runCatching { dao.put(SettingsKvEntity(KEY_APP_SETTINGS, sidecarRow)) }
            migrated = true
            Log.w(TAG, "Re-seeded settings row from sidecar (DB row was empty).")
            return
        }

        // 3) Neither Room nor the sidecar has data: copy the legacy DataStore
        //    slot into Room, then clear it from the DataStore.
        val legacyJson = runCatching {
            appContext.legacySettingsDataStore.data.first()[LEGACY_KEY_APP_SETTINGS_JSON]
        }.getOrNull()
        if (legacyJson.isNullOrBlank()) {
            migrated = true
            return
        }
        // If this put throws, migrated stays false and the whole migration is retried on the next
        // call.
        dao.put(SettingsKvEntity(KEY_APP_SETTINGS, legacyJson))
        // The DataStore slot is cleared only after Room holds the copy. A failed clear is ignored,
        // because step 1 wins on later runs.
        runCatching {
            appContext.legacySettingsDataStore.edit { it.remove(LEGACY_KEY_APP_SETTINGS_JSON) }
        }
        migrated = true
    }

    internal fun ensureAccountFile(settings: AppSettings) {
        // An existing account document is never overwritten here.
        if (readAccount() != null) return
        val current = AppSettingsJson.json.encodeToString(AppSettings.serializer(), settings)
        writeAccount(AccountProfiles.ensure(null, current))
    }

    internal fun rememberAccount(settingsJson: String) {
        val account = AccountProfiles.ensure(readAccount(), settingsJson)
        val remembered = AccountProfiles.absorbSettings(account, settingsJson)
        // The file is rewritten only when absorbing changed the document.
        if (remembered != account) writeAccount(remembered)
    }

    suspend fun peekProfiles(): Pair<List<AccountProfiles.Summary>, String?> = withContext(Dispatchers.IO) {
        val account = readAccount()
        if (!account.isNullOrBlank()) return@withContext AccountProfiles.peek(account)
        // No account document yet: build one from the current settings and write it.
        val settings = load()
        val current = AppSettingsJson.json.encodeToString(AppSettings.serializer(), settings)
        val ensured = AccountProfiles.ensure(null, current)
        writeAccount(ensured)
        AccountProfiles.peek(ensured)
    }

    suspend fun accountStateJson(): String = withContext(Dispatchers.IO) {
        val settings = load()
        val current = AppSettingsJson.json.encodeToString(AppSettings.serializer(), settings)
        // The ensured document is returned but not written; peekProfiles is what persists a
        // freshly built one.
        AccountProfiles.ensure(readAccount(), current)
    }

    suspend fun profileSummaries(): List<AccountProfiles.Summary> = withContext(Dispatchers.IO) {
        AccountProfiles.summaries(accountStateJson())
    }

    suspend fun activeProfileId(): String? = withContext(Dispatchers.IO) {
        AccountProfiles.activeId(accountStateJson())
    }

    suspend fun switchProfile(profileId: String): AppSettings = withContext(Dispatchers.IO) {
        val current = load()
        val currentJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), current)
        val account = AccountProfiles.ensure(readAccount(), currentJson)
        val switchedAccount = AccountProfiles.switchProfile(account, currentJson, profileId)
        // The account file is written before the settings save, so the profile switch is recorded
        // even if the save fails. The second element of the pair is the settings JSON of the
        // target profile.
        writeAccount(switchedAccount.first)
        // If the target profile's settings JSON does not decode, the current settings are kept.
        val switched = tryDecode(switchedAccount.second) ?: current
        save(switched, absorb = false)
        switched
    }

    suspend fun createProfile(name: String, iconId: String): AppSettings = withContext(Dispatchers.IO) {
        val current = load()
        val currentJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), current)
        val account = AccountProfiles.ensure(readAccount(), currentJson)
        val created = AccountProfiles.createProfile(account, currentJson, name, iconId)
        writeAccount(created.first)
        val entered = tryDecode(created.second) ?: current
        save(entered, absorb = false)
        entered
    }

    suspend fun importAccountEnvelope(envelopeJson: String): AppSettings = withContext(Dispatchers.IO) {
        val current = load()
        val currentJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), current)
        val account = AccountProfiles.ensure(readAccount(), currentJson)
        val restored = AccountProfiles.applyEnvelope(account, currentJson, envelopeJson)
        writeAccount(restored.first)
        val settings = tryDecode(restored.second) ?: current
        save(settings, absorb = false)
        settings
    }

    /** Writes [stateJson] as the account document, then saves [settings]. */
    suspend fun replaceAccountState(stateJson: String, settings: AppSettings) {
        withContext(Dispatchers.IO) {
            // The account document is replaced before the settings save, outside the save lock.
            writeAccount(stateJson)
            save(settings, absorb = false)
        }
    }

    /**
     * Reads the raw value for [key] from the `settings_kv` table in chunks of
     * [KV_READ_CHUNK] characters, so no single cursor row grows too large.
     * Returns `null` when the key is unset.
     */
    internal fun readKv(key: String): String? {
        val db = database.openHelper.readableDatabase
        // One transaction keeps the length and the chunk reads on the same row version.
        db.beginTransactionNonExclusive()
        try {
            val length = db.query(
                "SELECT length(v) FROM $SETTINGS_TABLE WHERE k = ?",
                arrayOf(key)
            ).use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0)) return null
                cursor.getLong(0)
            }
            // An existing but zero-length value returns "" rather than null, so callers can tell "row
            // present but empty" from "no row".
            if (length <= 0L) return ""
            // The capacity is clamped before toInt so a huge length() cannot wrap to a negative
            // capacity.
            val out = StringBuilder(length.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            // SQLite's substr is 1-based, so offsets run from 1 to length inclusive. With a
            // 300,000-character value and 131,072-character chunks, the reads start at 1, 131073 and
            // 262145, and the last one fetches 37,856 characters.
            var offset = 1L
            while (offset <= length) {
                val count = minOf(KV_READ_CHUNK, length - offset + 1L).toInt()
                db.query(
                    "SELECT substr(v, ?, ?) FROM $SETTINGS_TABLE WHERE k = ?",
                    arrayOf(offset.toString(), count.toString(), key)
                ).use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) out.append(cursor.getString(0))
                }
                offset += count
            }
            return out.toString()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Emits the raw `app_settings` row on subscription and again whenever
     * Room's invalidation tracker reports a change to `settings_kv`,
     * skipping unchanged values.
     */
    private fun observeAppSettings(): kotlinx.coroutines.flow.Flow<String?> =
        kotlinx.coroutines.flow.callbackFlow {
            // Any write to the table fires this observer, including the backup slot and the setup
            // marker. The re-read value is then dropped by distinctUntilChanged when the settings
            // row itself did not change.
            val observer = object : InvalidationTracker.Observer(SETTINGS_TABLE) {
                override fun onInvalidated(tables: Set<String>) {
                    trySend(Unit)
                }
            }
            database.invalidationTracker.addObserver(observer)
            // The initial signal makes the row emit once on subscription, before any invalidation.
            trySend(Unit)
            awaitClose { database.invalidationTracker.removeObserver(observer) }
        }
        .mapLatest {
            // mapLatest cancels an in-flight read when a newer invalidation arrives.
            readKv(KEY_APP_SETTINGS)
        }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    private fun readAccount(): String? {
        val file = accountFile()
        if (file.exists() && file.length() > 0L) {
            // The file-backed account is authoritative; drop the Room row.
            discardRoomAccountRow()
            return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        }
        // Move an account document still stored in Room over to the file.
        val inRoom = try {
            readKv(KEY_ACCOUNT_DOCUMENT)
        } catch (e: Exception) {
            // Leave the unreadable row in place and fail soft.
            Log.e(TAG, "Account row could not be read; leaving it until a file exists", e)
            // Returning before discardRoomAccountRow keeps the unreadable row.
            return null
        }
        // The file is written before the Room row is deleted. A crash in between leaves the row to
        // be moved again on the next read.
        if (!inRoom.isNullOrBlank()) writeAccount(inRoom)
        // This also runs when the row is blank or missing, which clears any empty leftover row.
        discardRoomAccountRow()
        return inRoom?.takeIf(String::isNotBlank)
    }

    private fun writeAccount(json: String) {
        val file = accountFile()
        val tmp = File(file.parentFile, "$ACCOUNT_FILENAME.tmp")
        tmp.writeText(json, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true); tmp.delete()
        }
    }

    private fun discardRoomAccountRow() {
        if (roomAccountDiscarded) return
        val cleared = runCatching {
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM $SETTINGS_TABLE WHERE k = ?",
                arrayOf(KEY_ACCOUNT_DOCUMENT)
            )
        }.isSuccess
        // The flag is set only when the DELETE succeeds, so a failed delete is retried on later
        // reads.
        if (cleared) roomAccountDiscarded = true
    }

    private fun accountFile(): File = File(appContext.filesDir, ACCOUNT_FILENAME)

    companion object {
        private const val TAG = "SettingsRepository"
        // Raw SQL and the invalidation observer use this name directly, so it has to name the
        // table behind SettingsKvEntity.
        private const val SETTINGS_TABLE = "settings_kv"
        /** Characters fetched per query in [readKv]. */
        private const val KV_READ_CHUNK = 128L * 1024L
        /** Tracks whether first-run setup has been finished. */
        private const val KEY_SETUP_WIZARD_COMPLETED = "setup_wizard_completed"
        /** The single `settings_kv` row key holding the entire [AppSettings] JSON. */
        private const val KEY_APP_SETTINGS = "app_settings"
        /** Prior settings blob kept as a backup slot — see [decodeOrRecover]'s recovery path. */
        private const val KEY_APP_SETTINGS_BACKUP = "app_settings_backup"
        /** Room row of the account document, moved to the account file when found. */
        private const val KEY_ACCOUNT_DOCUMENT = "account_document"
        /** Plain-JSON sidecar file (see the "Settings plain-JSON sidecar" section above). */
        private const val SIDECAR_FILENAME = "omni-mate-settings.json"
        private const val ACCOUNT_FILENAME = "omni-mate-account.json"
        /** Legacy raw-JSON slot in the Jetpack DataStore; [ensureMigrated] reads it once and seeds the Room row. */
        internal val LEGACY_KEY_APP_SETTINGS_JSON = stringPreferencesKey("app_settings_json")
    }
}
