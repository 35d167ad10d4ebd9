/*
 * Keeps a single backup password in encrypted shared preferences, writing and removing it with
 * apply. Reads treat an empty stored string as absent, and isConfigured also rejects passwords
 * made only of whitespace.
 */
package com.ralrelor.tv.core.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * On-device store for the cloud-backup password. The password is encrypted at
 * rest via the AndroidX **Security crypto** library
 * (`EncryptedSharedPreferences` + an AES256-GCM `MasterKey`).
 */
class CloudBackupPasswordStore(context: Context) {

    /**
     * The application context is kept so the store never holds on to a shorter-lived context.
     */
    private val appContext = context.applicationContext

    private val masterKey: MasterKey = MasterKey.Builder(appContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        appContext,
        PREFS,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Because empty is reported as null, setPassword("") looks the same as clearPassword to
     * callers.
     */
    fun getPassword(): String? = prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }

    fun setPassword(password: String) {
        prefs.edit().putString(KEY_PASSWORD, password).apply()
    }

    fun clearPassword() {
        prefs.edit().remove(KEY_PASSWORD).apply()
    }

    /**
     * A password of only spaces is returned by getPassword but still counts as not configured.
     */
    val isConfigured: Boolean get() = !getPassword().isNullOrBlank()

    companion object {
        private const val PREFS = "ralrelor_cloud_backup_password"
        private const val KEY_PASSWORD = "password"
    }
}
