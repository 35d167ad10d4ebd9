/*
 * Persists one license token with its type, expiry, cache time and device identifiers in a
 * Preferences DataStore, and reads them back as a CachedLicense. save writes every key in one
 * edit, load fills missing keys with defaults, and clear empties the whole store.
 */
package com.ralrelor.tv.core.license

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class LicenseCache(private val context: Context) {

    private val keyToken = stringPreferencesKey("token")
    private val keyType = stringPreferencesKey("license_type")
    private val keyTemporary = stringPreferencesKey("temporary")
    private val keyExpiresAt = longPreferencesKey("expires_at")
    private val keyCachedAt = longPreferencesKey("cached_at")
    private val keyTempDays = longPreferencesKey("temp_days")
    private val keyMac = stringPreferencesKey("mac")
    private val keyMotherboardUuid = stringPreferencesKey("motherboard_uuid")

    /**
     * Returns null only when no token is stored, so a cleared or never-saved cache reads as
     * absent; any other missing key falls back to a default.
     */
    suspend fun load(): CachedLicense? {
        val prefs = context.licenseDataStore.data.first()
        val token = prefs[keyToken] ?: return null
        val type = prefs[keyType] ?: "temporary"
        val temporary = prefs[keyTemporary] == "1"
        // save writes 0 when the payload has no exp, and this filter turns that back into null.
        val expiresAt = prefs[keyExpiresAt]?.takeIf { it > 0L }
        val cachedAt = prefs[keyCachedAt] ?: 0L
        val tempDays = prefs[keyTempDays]?.toInt()?.takeIf { it >= 0 }
        val mac = prefs[keyMac] ?: ""
        val motherboardUuid = prefs[keyMotherboardUuid] ?: ""
        return CachedLicense(
            token = token,
            licenseType = type,
            temporary = temporary,
            expiresAt = expiresAt,
            cachedAt = cachedAt,
            temporaryDaysRemaining = tempDays,
            mac = mac,
            motherboardUuid = motherboardUuid
        )
    }

    suspend fun save(token: String, device: DeviceIdentity, payload: LicenseJwtVerify.Payload?) {
        // The match ignores case, so "Temporary" also sets the flag.
        val isTemp = payload?.licenseType?.equals("temporary", true) == true
        context.licenseDataStore.edit { prefs ->
            prefs[keyToken] = token
            prefs[keyType] = payload?.licenseType ?: "temporary"
            prefs[keyTemporary] = if (isTemp) "1" else "0"
            prefs[keyExpiresAt] = payload?.exp ?: 0L
            // Stored in whole seconds rather than milliseconds, so 5,500 ms becomes 5.
            prefs[keyCachedAt] = System.currentTimeMillis() / 1000
            // a negative value is read back as no temporary-day count
            prefs[keyTempDays] = -1L
            // Payload identifiers take precedence; the device's own values are used only when the
            // payload is null or lacks that field.
            prefs[keyMac] = payload?.mac ?: device.mac
            prefs[keyMotherboardUuid] = payload?.motherboardUuid ?: device.motherboardUuid
        }
    }

    suspend fun clear() {
        context.licenseDataStore.edit { it.clear() }
    }
}
