package com.ralrelor.tv.core.settings

import android.util.Log

import com.ralrelor.tv.core.data.db.SettingsKvEntity

/**
 * Normalizes and writes [settingsToSave]: optionally absorbs the account data,
 * updates the in-memory cache and flow, backs up the replaced row, writes the
 * primary row and then the sidecar file.
 */
internal suspend fun SettingsRepository.saveSettings(
    settingsToSave: AppSettings,
    absorbAccountFile: Boolean,
) {
    val normalized = SettingsNormalizer.normalize(settingsToSave)
    // An unchanged save causes no flow emission, backup or write.
    if (normalized == cachedSettings) return

    val encoded = AppSettingsJson.json.encodeToString(AppSettings.serializer(), normalized)
    // A failed account absorb is only logged; the settings are still saved.
    if (absorbAccountFile) {
        runCatching { rememberAccount(encoded) }.onFailure { t ->
            Log.e("SettingsRepository", "Account absorb failed; settings were still saved", t)
        }
    }

    // Cache and flow update before dao.put, so readers see the new value; the cache reverts if the write throws.
    val previousCached = cachedSettings
    cachedSettings = normalized
    _settingsFlow.value = normalized

    // Backup-before-overwrite: keep the row about to be replaced, but only if
    // it is non-blank, differs from the new blob and still decodes.
    val current = readKv("app_settings")
    // An identical row is skipped so the older backup is not overwritten with the same blob.
    if (!current.isNullOrBlank() && current != encoded && decodesCleanly(current)) {
        runCatching { dao.put(SettingsKvEntity("app_settings_backup", current)) }
            .onFailure { Log.w("SettingsRepository", "Failed to write settings backup slot", it) }
    }
    // Primary row first, sidecar file second.
    try {
        dao.put(SettingsKvEntity("app_settings", encoded))
    } catch (t: Throwable) {
        cachedSettings = previousCached
        throw t
    }
    // Sidecar failure is only logged; the primary row is already written.
    runCatching { writeSidecar(encoded) }
        .onFailure { t -> Log.w("SettingsRepository", "Failed to write settings sidecar file", t) }
    // Reached only if the primary put did not throw.
    migrated = true
}
