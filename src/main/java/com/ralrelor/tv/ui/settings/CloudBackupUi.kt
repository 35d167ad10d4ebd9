/*
 * Turns a cloud backup summary into display text: a device title and a localized timestamp. The
 * title falls back from the device label to a known app-type label, then to the raw app type. The
 * timestamp prefers the update time over the creation time.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.backup.CloudBackupSummary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val CLOUD_APP_TYPE_LABELS =
    mapOf(
        "desktop-windows" to "Windows desktop",
        "desktop-mac" to "Mac desktop",
        "desktop-linux" to "Linux desktop",
        "android-tv" to "Android TV",
        "android-phone" to "Android phone",
        "ios" to "iOS",
    )

fun cloudBackupDeviceTitle(item: CloudBackupSummary): String {
    // A label that is blank after trimming counts as missing.
    item.deviceLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val appType = item.appType?.trim().orEmpty()
    if (appType.isNotEmpty()) {
        // An unmapped type such as "smart-tv" is shown as "smart tv".
        return CLOUD_APP_TYPE_LABELS[appType] ?: appType.replace('-', ' ')
    }
    return "Unknown device"
}

fun cloudBackupRowTimestamp(item: CloudBackupSummary): String {
    // If both times are null, the formatter returns "Unknown date".
    return formatCloudBackupTimestamp(item.updatedAt ?: item.createdAt)
}

fun formatCloudBackupTimestamp(iso: String?): String {
    if (iso.isNullOrBlank()) return "Unknown date"
    // Timestamps are stored in UTC; fractional seconds are dropped before parsing.
    val parsed =
        runCatching {
            val t = iso.trim()
            if (t.contains('T')) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(t.substringBefore('.'))
            } else {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(t)
            }
        }.getOrNull() ?: return iso.trim()
    // Output uses the default locale and time zone, with a medium date and a short time.
    return SimpleDateFormat.getDateTimeInstance(
        SimpleDateFormat.MEDIUM,
        SimpleDateFormat.SHORT,
    ).format(Date(parsed.time))
}
