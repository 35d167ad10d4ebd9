package com.ralrelor.tv.core.backup

import com.ralrelor.tv.core.license.DeviceIdentity
import com.ralrelor.tv.core.license.LicenseAppType
import com.ralrelor.tv.core.license.LicensePortal
import kotlinx.serialization.json.Json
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
import org.json.JSONObject

/**
 * Push side of the cloud backup service: registers the device's push token, asks for a config
 * push waiting for this device and acknowledges it once applied. Keyed by MAC + motherboard UUID
 * like [CloudBackupApi]. Blocking OkHttp calls — call off the main thread.
 */
class PushApi(
    private val client: OkHttpClient = CloudBackupApi.defaultClient(),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /** True when the server stored [token] for this device. */
    fun registerToken(identity: DeviceIdentity, token: String): Boolean =
        post(LicensePortal.registerPushTokenUrl(), identity) {
            put("token", token)
            put("platform", "android")
        }?.bool("ok") == true

    /** The push waiting for this device, or null when there is none or the call failed. */
    fun checkPending(identity: DeviceIdentity): PendingSync? {
        val root = post(LicensePortal.pendingSyncUrl(), identity) { put("action", "check") } ?: return null
        if (!root.bool("ok")) return null
        val pending = root["pending"] as? JsonObject ?: return null
        val messageId = pending.long("message_id") ?: return null
        return PendingSync(
            messageId = messageId,
            backupId = pending.long("backup_id"),
            kind = pending["kind"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }

    /** Marks [messageId] as applied on this device. */
    fun ack(identity: DeviceIdentity, messageId: Long): Boolean =
        post(LicensePortal.pendingSyncUrl(), identity) {
            put("action", "ack")
            put("message_id", messageId)
        }?.bool("ok") == true

    private fun post(url: String, identity: DeviceIdentity, extra: JSONObject.() -> Unit): JsonObject? {
        val body = JSONObject().apply {
            put("mac", identity.mac)
            put("motherboard_uuid", identity.motherboardUuid)
            LicenseAppType.current?.let { put("app_type", it) }
            extra()
        }
        val clientIdentity = BackupClientIdentity.current()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", clientIdentity.userAgent)
            .header("langid", clientIdentity.langId)
            .post(body.toString().toRequestBody(mediaType))
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful || text.isBlank()) null
                else json.parseToJsonElement(text).jsonObject
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun JsonObject.bool(key: String): Boolean =
        runCatching { this[key]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false

    private fun JsonObject.long(key: String): Long? =
        runCatching { this[key]?.jsonPrimitive?.let { it.longOrNull ?: it.contentOrNull?.trim()?.toLongOrNull() } }.getOrNull()
}
