package com.ralrelor.tv.core.settings

import android.os.SystemClock
import android.util.Log

import com.ralrelor.tv.core.diag.PerfLog

/**
 * Cold path of [SettingsRepository.load]: runs the migration, reads the stored
 * settings row and decodes it via [decodeOrRecover], timing both steps when
 * [PerfLog] is enabled.
 */
internal suspend fun SettingsRepository.loadPresented(): AppSettings {
    // Migration runs first so the read below sees migrated data in Room.
    ensureMigrated()
    // 0L is a placeholder read only when PerfLog is enabled.
    val dbReadStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
    val raw = readKv("app_settings")
    if (PerfLog.enabled) {
        Log.d("OMPerf", "SettingsRepository.load(cold) dao.get took ${SystemClock.uptimeMillis() - dbReadStart}ms")
    }
    // A missing row is logged as chars=0 and still goes to decodeOrRecover.
    val decodeLabel = "SettingsRepository.load(cold) decode chars=${raw?.length ?: 0}"
    val decodeStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
    val settings = decodeOrRecover(raw)
    if (PerfLog.enabled) {
        Log.d("OMPerf", "$decodeLabel took ${SystemClock.uptimeMillis() - decodeStart}ms")
    }
    // Gets the decoded, possibly recovered settings, not the raw row.
    ensureAccountFile(settings)
    return settings
}
