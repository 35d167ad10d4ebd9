package com.ralrelor.tv.core.settings

/** Raw stored settings entry, or null if absent. */
internal suspend fun SettingsRepository.readPatchRaw(): String? =
    readKv("app_settings")
