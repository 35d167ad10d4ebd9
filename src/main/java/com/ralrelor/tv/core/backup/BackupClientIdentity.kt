/*
 * Supplies the user agent, language id and hex key that the backup client identifies itself with,
 * choosing between two fixed sets. It also holds the opaque metadata marker keys and values;
 * CloudBackupListParser reads the password ones.
 */
package com.ralrelor.tv.core.backup

import com.ralrelor.tv.core.license.LicenseAppType

data class BackupClientIdentity(
    val userAgent: String,
    val langId: String,
    val keyHex: String,
) {
    companion object {
        /**
         * Key under which a backup row's password marker is looked up; its value is compared
         * against the TRUE and FALSE constants.
         */
        const val META_PASSWORD = "a9Dk4S"
        const val META_PASSWORD_TRUE = "Y7p2Nc"
        const val META_PASSWORD_FALSE = "U5w8Jr"
        const val META_COMPRESSION = "f7Qx2L"
        const val META_COMPRESSION_GZIP = "B2mR5w"
        const val META_DEFAULT = "e5Rm1T"
        const val META_DEFAULT_TRUE = "G8k4Vz"

        /**
         * Only the exact string "android-tv" selects the TV identity; any other app type falls
         * back to the phone identity.
         */
        fun current(): BackupClientIdentity =
            if (LicenseAppType.current == "android-tv") {
                BackupClientIdentity(
                    userAgent = "RalreLor-AndroidTV/1.0",
                    langId = "t25x8nG1J0",
                    keyHex = "YOUR_TV_BACKUP_KEY_HEX",
                )
            } else {
                BackupClientIdentity(
                    userAgent = "RalreLor-AndroidPhone/1.0",
                    langId = "MGUzG4iaPh",
                    keyHex = "YOUR_PHONE_BACKUP_KEY_HEX",
                )
            }
    }
}
