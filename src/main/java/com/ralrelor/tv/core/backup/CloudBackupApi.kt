/*
 * Talks to the backup and account-sync endpoints through blocking OkHttp POSTs. Each call builds a
 * JSON body from the device's mac and motherboard UUID, plus an app type when one is set. It adds
 * User-Agent and langid headers from BackupClientIdentity.current() and posts to a LicensePortal
 * URL. list, download and upload handle responses the same way: a blank body, non-JSON text, a
 * false or missing ok flag and a thrown exception each become a typed Error with a code and a
 * message. mapErrorMessage supplies the message when the server sends none. syncAccount returns
 * the raw body or null instead, and every call blocks the calling thread.
 */
package com.ralrelor.tv.core.backup

import android.util.Base64
import com.ralrelor.tv.core.license.DeviceIdentity
import com.ralrelor.tv.core.license.LicenseAppType
import com.ralrelor.tv.core.license.LicensePortal
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud backup/restore client. POSTs JSON requests to the backup endpoint
 * keyed by the device's MAC + motherboard UUID.
 */
class CloudBackupApi(
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * Used only through parseToJsonElement, so responses are read as a loose tree rather than
     * bound to classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Lists all backups stored for this device.
     *
     * Returns [CloudBackupListResult.Error] with a user-facing reason on
     * failure; individual malformed entries are skipped rather than failing
     * the whole list.
     */
    fun list(device: DeviceIdentity): CloudBackupListResult {
        val body = JSONObject().apply {
            put("mac", device.mac)
            put("motherboard_uuid", device.motherboardUuid)
            put("action", "list")
            // app_type is left out entirely when LicenseAppType.current is null, rather than being
            // sent as null.
            LicenseAppType.current?.let { put("app_type", it) }
        }
        // Identity is read fresh for each request, so header changes take effect on the next call
        // without rebuilding this client.
        val identity = BackupClientIdentity.current()
        val request = Request.Builder()
            .url(LicensePortal.backupUrl())
            .header("Accept", "application/json")
            .header("User-Agent", identity.userAgent)
            .header("langid", identity.langId)
            .post(body.toString().toRequestBody(mediaType))
            .build()

        // The inner returns leave the function from inside the inline use block, so the response
        // is still closed on every early exit.
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) {
                    return CloudBackupListResult.Error("empty", "Empty response (HTTP ${resp.code}).")
                }
                val root = try {
                    json.parseToJsonElement(text).jsonObject
                } catch (e: Exception) {
                    return CloudBackupListResult.Error("non_json", "Non-JSON response (HTTP ${resp.code}).")
                }
                // bool yields false for a missing or non-boolean ok, so a response without the
                // flag counts as a failure.
                if (!root.bool("ok")) {
                    val err = root.str("error") ?: "server_error"
                    // The server's message wins; otherwise the code is mapped, e.g. "server_error"
                    // becomes "server error".
                    return CloudBackupListResult.Error(err, root.str("message") ?: mapErrorMessage(err))
                }
                val items = root["backups"] as? JsonArray
                    ?: return CloudBackupListResult.Error("invalid_list", "Server returned an invalid backup list.")

                // A malformed entry only drops itself: parseItem failures and non-object elements
                // become null and are filtered out, so [good, 42, good] gives two backups.
                val backups = items.mapNotNull { el ->
                    runCatching { CloudBackupListParser.parseItem(el.jsonObject) }.getOrNull()
                }
                CloudBackupListResult.Ok(backups)
            }
        } catch (e: Exception) {
            // Reached by transport failures and by any exception not caught above, all reported
            // under the network code.
            CloudBackupListResult.Error("network", e.message ?: "Network error")
        }
    }

    /**
     * Downloads a backup. With [backupId] = null the server picks the backup;
     * with a specific [backupId] it downloads that exact backup from the list.
     * Returns [CloudBackupResult.Ok] with the decoded payload, or
     * [CloudBackupResult.Error] with a user-facing reason on failure.
     */
    fun download(device: DeviceIdentity, backupId: Long? = null): CloudBackupResult {
        val body = JSONObject().apply {
            put("mac", device.mac)
            put("motherboard_uuid", device.motherboardUuid)
            put("action", "download")
            LicenseAppType.current?.let { put("app_type", it) }
            // Without backup_id the server chooses which backup to return.
            if (backupId != null) put("backup_id", backupId)
            // The download body always asks for backup_version 2.
            put("backup_version", 2)
        }
        val requestBody = body.toString()
        val identity = BackupClientIdentity.current()

        val request = Request.Builder()
            .url(LicensePortal.backupUrl())
            .header("Accept", "application/json")
            .header("User-Agent", identity.userAgent)
            .header("langid", identity.langId)
            .post(requestBody.toRequestBody(mediaType))
            .build()

        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) {
                    return CloudBackupResult.Error("empty", "Empty response (HTTP ${resp.code}).")
                }
                val root = try {
                    json.parseToJsonElement(text).jsonObject
                } catch (e: Exception) {
                    return CloudBackupResult.Error("non_json", "Non-JSON response (HTTP ${resp.code}).")
                }
                // The same ok/error handling as list, returning CloudBackupResult instead.
                if (!root.bool("ok")) {
                    val err = root.str("error") ?: "server_error"
                    return CloudBackupResult.Error(err, root.str("message") ?: mapErrorMessage(err))
                }

                val payloadB64 = root.str("payload")
                    ?: return CloudBackupResult.Error("empty_payload", "Server returned no backup payload.")
                val payload = try {
                    // Base64.DEFAULT accepts line-wrapped input, and invalid Base64 throws
                    // IllegalArgumentException, which becomes the decode error.
                    Base64.decode(payloadB64, Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    return CloudBackupResult.Error("decode", "Could not decode backup payload: ${e.message}")
                }

                // Client-wrapped backup: unwrap it with this build's key.
                val finalPayload = if (root.str("e5Rm1T") == "G8k4Vz") {
                    try {
                        SettingsBackupCodec.decryptClientWrapped(payload, identity.keyHex)
                    } catch (e: Exception) {
                        return CloudBackupResult.Error(
                            "client_decrypt_failed",
                            e.message ?: "Could not decrypt this client backup.",
                        )
                    }
                } else {
                    payload
                }

                // passwordProtected is true only when a9Dk4S equals its fixed marker; a missing
                // field gives false.
                val responseRaw = root.str("a9Dk4S") == "Y7p2Nc"
                // compression is "gzip" when f7Qx2L equals its marker, and "gzip+aes256gcm" in
                // every other case, including when the field is missing.
                val responseFormat = if (root.str("f7Qx2L") == "B2mR5w")
                    "gzip" else "gzip+aes256gcm"
                // sizeBytes is measured after any unwrapping, so it is the length of the bytes
                // actually returned.
                return CloudBackupResult.Ok(
                    bytes = finalPayload,
                    passwordProtected = responseRaw,
                    compression = responseFormat,
                    updatedAt = root.str("updated_at"),
                    sizeBytes = finalPayload.size.toLong(),
                    // Echoed backup id; null when the response has none.
                    backupId = root["backup_id"]?.jsonPrimitive?.longOrNull,
                )
            }
        } catch (e: Exception) {
            CloudBackupResult.Error("network", e.message ?: "Network error")
        }
    }

    /**
     * Uploads an encrypted payload. [label] is an optional free-text name
     * stored with the backup server-side. MAC + UUID always accompany it.
     */
    fun upload(
        device: DeviceIdentity,
        payload: ByteArray,
        passwordHash: String? = null,
        label: String? = null,
    ): CloudBackupUploadResult {
        // The limit applies to the raw bytes before Base64. The encoded body is about a third
        // larger, so a payload of exactly 1 MiB passes and is sent as roughly 1.33 MiB of text.
        if (payload.size > MAX_PAYLOAD_BYTES) {
            return CloudBackupUploadResult.Error(
                "payload_too_large",
                "Backup is too large (${formatBytes(payload.size.toLong())}). " +
                    "The cloud sync limit is ${formatBytes(MAX_PAYLOAD_BYTES.toLong())}.",
            )
        }
        val body = JSONObject().apply {
            put("mac", device.mac)
            put("motherboard_uuid", device.motherboardUuid)
            put("action", "upload")
            // NO_WRAP keeps the Base64 on one line inside the JSON string.
            put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
            // A null or blank hash is omitted, and the Ok result then reports passwordProtected as
            // false.
            if (!passwordHash.isNullOrBlank()) put("password_hash", passwordHash)
            LicenseAppType.current?.let { put("app_type", it) }
            // A blank label is omitted, the same as null.
            if (!label.isNullOrBlank()) put("label", label)
        }
        val identity = BackupClientIdentity.current()

        val request = Request.Builder()
            .url(LicensePortal.backupUrl())
            .header("Accept", "application/json")
            .header("User-Agent", identity.userAgent)
            .header("langid", identity.langId)
            .post(body.toString().toRequestBody(mediaType))
            .build()

        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) {
                    return CloudBackupUploadResult.Error("empty", "Empty response (HTTP ${resp.code}).")
                }
                val root = try {
                    json.parseToJsonElement(text).jsonObject
                } catch (e: Exception) {
                    return CloudBackupUploadResult.Error("non_json", "Non-JSON response (HTTP ${resp.code}).")
                }
                if (!root.bool("ok")) {
                    val err = root.str("error") ?: "server_error"
                    return CloudBackupUploadResult.Error(err, root.str("message") ?: mapErrorMessage(err))
                }
                // If the server gives no numeric size_bytes, the local payload length is reported
                // instead.
                CloudBackupUploadResult.Ok(
                    updatedAt = root.str("updated_at"),
                    sizeBytes = root["size_bytes"]?.jsonPrimitive?.longOrNull ?: payload.size.toLong(),
                    passwordProtected = !passwordHash.isNullOrBlank(),
                )
            }
        } catch (e: Exception) {
            CloudBackupUploadResult.Error("network", e.message ?: "Network error")
        }
    }

    /**
     * Returns null for a missing key or a JSON null. A number or boolean comes back as its text.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Missing, null or non-boolean values all read as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull ?: false

    /** User-facing copy for a backup error code. */
    private fun mapErrorMessage(code: String): String = when (code) {
        "not_premium" -> "An active premium (paid) license is required for cloud backup."
        "no_backup" -> "No cloud backup found for this account yet."
        "client_identity_mismatch" -> "This app build is not recognized by the cloud backup service."
        "payload_too_large" -> "Backup is too large — the cloud sync limit is " +
            formatBytes(MAX_PAYLOAD_BYTES.toLong()) + "."
        else -> code.replace('_', ' ')
    }

    /**
     * POSTs one batch of account-settings ops to the account sync endpoint
     * at the device's current local revision. Returns the server's raw
     * response body on a 2xx non-blank response, or `null` on a non-2xx
     * status, a blank body or a thrown exception.
     *
     * Blocking OkHttp call — call off the main thread.
     */
    fun syncAccount(device: DeviceIdentity, revision: Int, opsJson: String): String? {
        // opsJson must be JSON array text. JSONArray throws on anything else, and because this
        // happens before the try, that exception reaches the caller instead of becoming null.
        val body = JSONObject().apply {
            put("mac", device.mac)
            put("motherboard_uuid", device.motherboardUuid)
            // The revision is sent as given. Any conflict is reported only inside the returned
            // body, which this method does not inspect.
            put("revision", revision)
            put("ops", JSONArray(opsJson))
            LicenseAppType.current?.let { put("app_type", it) }
        }
        val identity = BackupClientIdentity.current()
        val request = Request.Builder()
            .url(LicensePortal.accountSyncUrl())
            .header("Accept", "application/json")
            .header("User-Agent", identity.userAgent)
            .header("langid", identity.langId)
            .post(body.toString().toRequestBody(mediaType))
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any non-2xx status gives null, even if the body has content.
                if (!resp.isSuccessful || text.isBlank()) null
                else text
            }
        } catch (e: Exception) {
            // Network failures are not distinguished from server rejections; both yield null.
            null
        }
    }

    /** Formats a byte count as MB/KB/B for the oversize error copy. */
    private fun formatBytes(bytes: Long): String = when {
        // Whole values drop decimals. 1_048_576 gives "1 MB", while 1_572_864 gives 1.5 and prints
        // as "1.50 MB".
        bytes >= 1024 * 1024 -> {
            val mb = bytes.toDouble() / (1024 * 1024)
            (if (mb % 1.0 == 0.0) mb.toLong().toString() else "%.2f".format(mb)) + " MB"
        }
        // 1536 gives 1.5 and prints as "1.5 KB"; 2048 prints as "2 KB". Below 1024 the plain count
        // is shown, as in "900 B".
        bytes >= 1024 -> {
            val kb = bytes.toDouble() / 1024
            (if (kb % 1.0 == 0.0) kb.toLong().toString() else "%.1f".format(kb)) + " KB"
        }
        else -> "$bytes B"
    }

    /**
     * The size limit is public so callers can check a payload before calling upload.
     */
    companion object {
        /** Cloud backup size limit, bytes (1 MiB). */
        const val MAX_PAYLOAD_BYTES: Int = 1_048_576

        /**
         * The default client waits 30 seconds to connect and up to 120 seconds between reads. A
         * client passed to the constructor replaces these timeouts.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }
}
