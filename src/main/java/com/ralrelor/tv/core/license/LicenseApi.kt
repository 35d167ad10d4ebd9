/*
 * Three public calls share one private post. Each passes its URL and a lambda that adds
 * call-specific fields after the device keys. post sends the JSON on the IO dispatcher and returns
 * the reply as a JsonObject. The caller then maps that object into its result type through the
 * lenient accessors at the bottom. No state outlives a call except the HTTP client, so the calls
 * may run in any order.
 */
package com.ralrelor.tv.core.license

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Licence portal client: issue a token, unregister the device, register it by Google identity.
 * Each call POSTs JSON keyed by the device's MAC + motherboard UUID. A failed call (network,
 * or a reply that is not a JSON object) is a failed [Result]; the portal's own refusals come back
 * as results with ok = false.
 */
class LicenseApi(
    private val client: OkHttpClient = defaultClient(),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The empty lambda adds nothing, so the body holds only the device keys and, when set,
     * app_type. permissions keeps only primitive array entries that have text: ["a", {"x":1},
     * null] gives ["a"]. A missing or non-array value gives an empty list.
     */
    suspend fun issueLicense(device: DeviceIdentity): Result<LicenseIssueResult> =
        post(LicensePortal.issueUrl(), device) { }.map { root ->
            LicenseIssueResult(
                ok = root.bool("ok"),
                token = root.str("token"),
                licenseType = root.str("license_type"),
                appType = root.str("app_type"),
                permissions = (root["permissions"] as? JsonArray)
                    ?.mapNotNull { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                    .orEmpty(),
                temporary = root.bool("temporary"),
                temporaryDaysRemaining = root.primitive("temporary_days_remaining")?.intOrNull,
                expiresAt = root.primitive("expires_at")?.longOrNull,
                mac = root.str("mac"),
                motherboardUuid = root.str("motherboard_uuid"),
                error = root.str("error"),
                message = root.str("message"),
            )
        }

    suspend fun unregisterDevice(device: DeviceIdentity, token: String): Result<DeviceUnregisterResult> =
        post(LicensePortal.deviceUnregisterApiUrl(), device) { put("token", token) }.map { root ->
            DeviceUnregisterResult(
                ok = root.bool("ok"),
                error = root.str("error"),
                message = root.str("message"),
            )
        }

    suspend fun registerWithGoogle(
        device: DeviceIdentity,
        accessToken: String?,
        idToken: String?,
    ): Result<GoogleDeviceRegisterResult> =
        post(LicensePortal.googleDeviceRegisterApiUrl(), device) {
            // Null or blank tokens are left out, not sent as empty strings. With both blank, the
            // body carries only the device keys.
            if (!accessToken.isNullOrBlank()) put("access_token", accessToken)
            if (!idToken.isNullOrBlank()) put("id_token", idToken)
        }.map { root ->
            GoogleDeviceRegisterResult(
                ok = root.bool("ok"),
                email = root.str("email"),
                createdUser = root.bool("created_user"),
                alreadyOwned = root.bool("already_owned"),
                licenseType = root.str("license_type"),
                error = root.str("error"),
                message = root.str("message"),
            )
        }

    /**
     * The HTTP status is never checked. Any reply whose body is a JSON object counts as success,
     * which is how the portal's refusals reach the caller as results with ok = false.
     */
    private suspend fun post(
        url: String,
        device: DeviceIdentity,
        extra: JSONObject.() -> Unit,
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().apply {
                put("mac", device.mac)
                put("motherboard_uuid", device.motherboardUuid)
                // app_type is written only when LicenseAppType.current is non-null.
                LicenseAppType.current?.let { put("app_type", it) }
                // extra runs last, so a key it puts replaces a device key of the same name.
                extra()
            }
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(body.toString().toRequestBody(mediaType))
                .build()
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A blank body is reported with its HTTP code, since there is nothing to parse.
                if (text.isBlank()) throw IOException("Empty response (HTTP ${resp.code}).")
                // Malformed JSON and valid JSON that is not an object, such as an array, both
                // throw here. Both are rethrown as IOException carrying the status.
                runCatching { json.parseToJsonElement(text).jsonObject }
                    .getOrElse { throw IOException("Non-JSON response (HTTP ${resp.code}).") }
            }
        }
    }

    /**
     * jsonPrimitive throws for objects and arrays; runCatching turns those, like a missing key,
     * into null.
     */
    private fun JsonObject.primitive(key: String) =
        runCatching { this[key]?.jsonPrimitive }.getOrNull()

    private fun JsonObject.str(key: String): String? = primitive(key)?.contentOrNull

    /**
     * A missing, null or non-boolean value reads as false, so ok stays false unless the portal
     * states true.
     */
    private fun JsonObject.bool(key: String): Boolean = primitive(key)?.booleanOrNull ?: false

    companion object {
        /**
         * Connect waits up to 20 s and reads up to 30 s; the other timeouts keep OkHttp's
         * defaults.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
