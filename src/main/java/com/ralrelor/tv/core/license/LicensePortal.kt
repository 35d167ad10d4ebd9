/*
 * Builds license-portal endpoint URLs from a base reread on every call from a JVM system property,
 * with a built-in default. Issue, unregister and Google-registration routes use that base, while
 * backup, account-sync, push-token and pending-sync routes use a second property that falls back
 * to it. Page URLs add query parameters, with app type only when one is set.
 */
package com.ralrelor.tv.core.license

import android.net.Uri

object LicensePortal {

    const val DEFAULT_BASE = "https://portal.example/lic"

    fun baseUrl(): String {
        // Trailing slashes are trimmed so that joining with "/license.php" yields a single slash;
        // a base ending in "/lic/" still gives ".../lic/license.php".
        return (System.getProperty("ralrelor.license.url") ?: DEFAULT_BASE).trimEnd('/')
    }

    /** Base of the backup, account-sync and push routes: the portal's unless set apart. */
    private fun backupBaseUrl(): String = (System.getProperty("ralrelor.backup.url") ?: baseUrl()).trimEnd('/')

    fun issueUrl(): String = "${baseUrl()}/license.php"

    fun backupUrl(): String = "${backupBaseUrl()}/backup_player_settings.php"

    fun accountSyncUrl(): String = "${backupBaseUrl()}/account_sync.php"

    fun registerPushTokenUrl(): String = "${backupBaseUrl()}/register_push_token.php"

    fun pendingSyncUrl(): String = "${backupBaseUrl()}/pending_sync.php"

    fun deviceUnregisterApiUrl(): String = "${baseUrl()}/device_unregister_api.php"

    fun googleDeviceRegisterApiUrl(): String = "${baseUrl()}/google_device_register_api.php"

    /**
     * Uri.Builder encodes each query value, so an unusual UUID cannot break the query string.
     */
    fun upgradePageUrl(motherboardUuid: String): String =
        Uri.parse("${baseUrl()}/license_new.php").buildUpon()
            .appendQueryParameter("motherboard_uuid", motherboardUuid)
            .appendQueryParameter("upgrade", "1")
            .appendQueryParameter("from", "app")
            .also { builder ->
                LicenseAppType.current?.let { builder.appendQueryParameter("app_type", it) }
            }
            .build()
            .toString()

    fun googleRegisterPageUrl(motherboardUuid: String): String =
        Uri.parse("${baseUrl()}/google_register_device.php").buildUpon()
            .appendQueryParameter("motherboard_uuid", motherboardUuid)
            .also { b ->
                LicenseAppType.current?.let { b.appendQueryParameter("app_type", it) }
            }
            .build()
            .toString()
}
