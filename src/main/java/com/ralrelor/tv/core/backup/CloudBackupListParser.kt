/*
 * Turns one JSON row from a backup listing into a CloudBackupSummary, accepting numbers sent as
 * strings or decimals and treating blank text as absent. parseItem rejects rows without a positive
 * id and gets the protection flag from parsePasswordProtected, which prefers the metadata marker
 * over the plain boolean field.
 */
package com.ralrelor.tv.core.backup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object CloudBackupListParser {

    fun parseItem(row: JsonObject): CloudBackupSummary? {
        val id = row.long("id") ?: return null
        // A missing, unparseable, zero or negative id makes the row unusable, so null is returned
        // instead of a partial summary.
        if (id < 1L) return null
        // Blank text fields become null, and a negative or missing size becomes 0, so -5 and an
        // absent size both yield 0L.
        return CloudBackupSummary(
            id = id,
            deviceLicenseId = row.long("device_license_id"),
            deviceLabel = row["device_label"]?.jsonPrimitive?.contentOrNull.optionalString(),
            appType = row["app_type"]?.jsonPrimitive?.contentOrNull.optionalString(),
            label = row["label"]?.jsonPrimitive?.contentOrNull.optionalString(),
            sizeBytes = row.long("size_bytes")?.takeIf { it >= 0 } ?: 0L,
            passwordProtected = parsePasswordProtected(row),
            origin = row["origin"]?.jsonPrimitive?.contentOrNull.optionalString(),
            createdAt = row["created_at"]?.jsonPrimitive?.contentOrNull.optionalString(),
            updatedAt = row["updated_at"]?.jsonPrimitive?.contentOrNull.optionalString(),
        )
    }

    fun parsePasswordProtected(row: JsonObject): Boolean {
        // The metadata marker takes precedence over the plain boolean field.
        when (row[BackupClientIdentity.META_PASSWORD]?.jsonPrimitive?.contentOrNull) {
            BackupClientIdentity.META_PASSWORD_TRUE -> return true
            BackupClientIdentity.META_PASSWORD_FALSE -> return false
        }
        // Any other marker value, or no marker, falls through to this field; a missing or
        // non-boolean value counts as false.
        return row["password_protected"]?.jsonPrimitive?.booleanOrNull == true
    }

    /**
     * Tries an integer, then trimmed text, then a decimal truncated toward zero, so "42.9" gives
     * 42; blank, NaN or infinite values give null.
     */
    private fun JsonObject.long(key: String): Long? {
        val el = this[key]?.jsonPrimitive ?: return null
        el.longOrNull?.let { return it }
        val s = el.contentOrNull ?: return null
        if (s.isBlank()) return null
        s.trim().toLongOrNull()?.let { return it }
        val d = s.trim().toDoubleOrNull() ?: return null
        if (d.isInfinite() || d.isNaN()) return null
        return d.toLong()
    }

    /**
     * Maps null, empty or whitespace-only text to null and trims the rest.
     */
    private fun String?.optionalString(): String? =
        this?.trim().orEmpty().takeIf { it.isNotEmpty() }
}
