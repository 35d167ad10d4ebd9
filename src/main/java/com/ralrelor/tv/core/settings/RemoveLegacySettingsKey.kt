/*
 * Removes the legacy raw-JSON settings entry from a DataStore preferences edit in progress.
 */
package com.ralrelor.tv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun SettingsRepository.removeLegacySettingsKey(preferences: MutablePreferences) {
    preferences.remove(SettingsRepository.LEGACY_KEY_APP_SETTINGS_JSON)
}
