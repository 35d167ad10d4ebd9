package com.ralrelor.tv.cloud

import android.content.Context
import android.util.Log
import com.ralrelor.tv.R
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Links this TV to Google Drive without a phone-side app.
 *
 * It uses Google's **OAuth 2.0 device authorization grant** (the "TV and Limited-Input Devices"
 * flow): the TV shows a short code + https://www.google.com/device, the user approves on any
 * phone/laptop browser, and this app polls Google until it hands over a long-lived refresh token.
 * No redirect URI, no local server, no deep-link callback. The scope is the least-privilege
 * `drive.file`.
 *
 * The OAuth client id + secret are read from the string resources `drive_tv_oauth_client_id` /
 * `drive_tv_oauth_client_secret`.
 *
 * Network is plain HttpURLConnection; every network call blocks, so call it off the main thread.
 */
object DeviceFlowDriveAuth {

    private const val TAG = "OmniCloudTvAuth"
    // The Google hosts can be pointed elsewhere with the ralrelor.google.oauth.url / ralrelor.google.api.url properties.
    private val OAUTH_URL get() = System.getProperty("ralrelor.google.oauth.url") ?: "https://oauth2.googleapis.com"
    private val API_URL get() = System.getProperty("ralrelor.google.api.url") ?: "https://www.googleapis.com"
    private val DEVICE_CODE_URL get() = "$OAUTH_URL/device/code"
    private val TOKEN_URL get() = "$OAUTH_URL/token"
    private val REVOKE_URL get() = "$OAUTH_URL/revoke"
    private val ABOUT_URL get() = "$API_URL/drive/v3/about?fields=user(emailAddress)"
    private const val GRANT_DEVICE = "urn:ietf:params:oauth:grant-type:device_code"
    // Least-privilege Drive scope.
    private const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    private const val PREFS = "ralrelor_cloud"
    private const val KEY_REFRESH = "drive_tv_refresh_token"
    private const val KEY_EMAIL = "drive_tv_email"

    private fun clientId(context: Context): String =
        context.getString(R.string.drive_tv_oauth_client_id).trim()

    private fun clientSecret(context: Context): String =
        context.getString(R.string.drive_tv_oauth_client_secret).trim()

    /** True once a real client id is set (not blank and not a `REPLACE_` placeholder). */
    fun isConfigured(context: Context): Boolean {
        val id = clientId(context)
        // A blank id, or one left as a `REPLACE_` placeholder, counts as not configured.
        return id.isNotBlank() && !id.startsWith("REPLACE_")
    }

    /** Data the UI shows while waiting: where to go and what to type. */
    data class Challenge(
        val deviceCode: String,
        val userCode: String,
        val verificationUrl: String,
        val intervalSec: Int,
        val expiresInSec: Int,
    )

    sealed interface PollResult {
        /** Linked. [email] is the signed-in Google account, or null when it couldn't be fetched. */
        data class Success(val email: String?) : PollResult
        /** User hasn't approved yet — keep polling at the challenge interval. */
        object Pending : PollResult
        /** Polled too fast; back off then keep polling. */
        object SlowDown : PollResult
        /** Terminal failure (denied, expired, bad client) — stop and show [message]. */
        data class Failed(val message: String) : PollResult
    }

    // -- state --------------------------------------------------------------

    fun isConnected(context: Context): Boolean = refreshToken(context) != null
    fun email(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)

    /**
     * Uses the application context, so every caller shares the same private preferences file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun refreshToken(context: Context): String? =
        prefs(context).getString(KEY_REFRESH, null)

    // -- sign-in ------------------------------------------------------------

    /** Step 1: ask Google for a device/user code pair. Call off the main thread. */
    fun requestChallenge(context: Context): Result<Challenge> = runCatching {
        val (code, body) = postForm(DEVICE_CODE_URL, mapOf("client_id" to clientId(context), "scope" to SCOPE))
        val json = JSONObject(body)
        // The body is parsed before the status check so `error_description` can be used in the
        // message. A non-JSON body throws here, and runCatching turns that into a failed Result.
        if (code !in 200..299) {
            error(json.optString("error_description").ifBlank { "device/code failed (HTTP $code)" })
        }
        Challenge(
            deviceCode = json.getString("device_code"),
            userCode = json.getString("user_code"),
            // Accept either `verification_url` or `verification_uri`.
            verificationUrl = json.optString("verification_url")
                .ifBlank { json.optString("verification_uri") }
                .ifBlank { "https://www.google.com/device" },
            intervalSec = json.optInt("interval", 5).coerceAtLeast(1),
            expiresInSec = json.optInt("expires_in", 1800),
        )
    }.onFailure { t -> Log.e(TAG, "requestChallenge failed", t) }

    /** Step 2: poll the token endpoint once for [deviceCode]. Call off the main thread, in a loop
     *  with the challenge's interval. On success the refresh + access tokens are cached. */
    fun poll(context: Context, deviceCode: String): PollResult {
        // Every outcome, including network and parse exceptions, is mapped to a PollResult, so the
        // polling loop never sees an exception.
        return try {
            val (code, body) = postForm(
                TOKEN_URL,
                mapOf(
                    "client_id" to clientId(context),
                    "client_secret" to clientSecret(context),
                    "device_code" to deviceCode,
                    "grant_type" to GRANT_DEVICE,
                ),
            )
            // postForm can return "" or a non-JSON body, so a parse failure becomes null and ends
            // up as a Failed message that carries the HTTP status.
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (code in 200..299 && json != null && json.has("access_token")) {
                cacheAccess(json)
                // A success without a refresh_token leaves any stored refresh token untouched.
                // isConnected reads only that stored value.
                json.optString("refresh_token").takeIf { it.isNotBlank() }?.let { saveRefreshToken(context, it) }
                val email = fetchEmail(json.getString("access_token"))
                email?.let { saveEmail(context, it) }
                Log.i(TAG, "poll: authorized account=${email ?: "unknown"}")
                PollResult.Success(email)
            } else {
                // An absent or blank `error` field becomes "", which falls to the else branch and
                // is reported as terminal.
                when (val error = json?.optString("error").orEmpty()) {
                    "authorization_pending" -> PollResult.Pending
                    "slow_down" -> PollResult.SlowDown
                    "access_denied" -> PollResult.Failed("You declined access on your phone.")
                    "expired_token" -> PollResult.Failed("The code expired — please try again.")
                    else -> PollResult.Failed(
                        json?.optString("error_description")?.ifBlank { null }
                            ?: error.ifBlank { "Sign-in failed (HTTP $code)." },
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "poll failed", e)
            // The exception message can be null, so a generic text is used instead.
            PollResult.Failed(e.message ?: "Network error while signing in.")
        }
    }

    // -- access tokens ------------------------------------------------------

    @Volatile private var accessToken: String? = null
    /**
     * A value of 0 marks "no valid cached token".
     */
    @Volatile private var accessTokenExpiryMs: Long = 0L

    /**
     * Returns a valid `drive` access token, refreshing it from the stored refresh token when the
     * cached one is missing or about to expire. Returns null when not connected or the refresh
     * fails; when Google rejects the refresh (HTTP 400/401) the local link is cleared too. Call off
     * the main thread; blocks on the token endpoint when a refresh is needed.
     */
    fun getAccessToken(context: Context): String? {
        // Serves the cached token only while it is before the early expiry. A null token, or the
        // zero expiry left by clearTokens, falls through to a refresh.
        accessToken?.let { tok -> if (System.currentTimeMillis() < accessTokenExpiryMs) return tok }
        val rt = refreshToken(context) ?: return null
        return try {
            val (code, body) = postForm(
                TOKEN_URL,
                mapOf(
                    "client_id" to clientId(context),
                    "client_secret" to clientSecret(context),
                    "refresh_token" to rt,
                    "grant_type" to "refresh_token",
                ),
            )
            if (code in 200..299) {
                val json = JSONObject(body)
                cacheAccess(json)
                json.getString("access_token")
            } else {
                // Only 400/401 unlink the device, because those mean Google rejected the refresh
                // token. Other statuses return null but keep the stored link, so a later call can
                // retry.
                if (code == 400 || code == 401) {
                    Log.w(TAG, "getAccessToken: refresh rejected (HTTP $code) — clearing link")
                    clearTokens(context)
                }
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAccessToken: refresh failed", e)
            null
        }
    }

    // -- disconnect ---------------------------------------------------------

    /** Revokes the grant at Google (best-effort) and forgets the local link. */
    fun disconnect(context: Context) {
        refreshToken(context)?.let { rt ->
            runCatching { postForm(REVOKE_URL, mapOf("token" to rt)) }
                .onFailure { t -> Log.w(TAG, "disconnect: revoke failed (ignored)", t) }
        }
        // The local link is cleared even when the revoke call fails or throws.
        clearTokens(context)
    }

    // -- internals ----------------------------------------------------------

    private fun cacheAccess(json: JSONObject) {
        accessToken = json.getString("access_token")
        // Treats the token as expired 60 s before Google says it does, with a 30 s floor. For
        // example, expires_in 3600 gives 3540 s, and expires_in 60 gives 0, which is raised to 30
        // s.
        val ttl = (json.optInt("expires_in", 3600) - 60).coerceAtLeast(30)
        accessTokenExpiryMs = System.currentTimeMillis() + ttl * 1000L
    }

    private fun saveRefreshToken(context: Context, rt: String) {
        prefs(context).edit().putString(KEY_REFRESH, rt).apply()
    }

    private fun saveEmail(context: Context, email: String) {
        prefs(context).edit().putString(KEY_EMAIL, email).apply()
    }

    private fun clearTokens(context: Context) {
        accessToken = null
        accessTokenExpiryMs = 0L
        // Clears both the in-memory access token and the persisted refresh token and e-mail, so
        // isConnected and email read as signed out. apply() writes to disk asynchronously.
        prefs(context).edit().remove(KEY_REFRESH).remove(KEY_EMAIL).apply()
    }

    /** Best-effort: the signed-in account's e-mail address. Returns null on any failure. */
    private fun fetchEmail(accessToken: String): String? = runCatching {
        val conn = (URL(ABOUT_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $accessToken")
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            // A non-2xx answer means no e-mail address; the finally block still closes the
            // connection.
            if (conn.responseCode !in 200..299) return@runCatching null
            val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            JSONObject(body).optJSONObject("user")?.optString("emailAddress")?.takeIf { it.isNotBlank() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * POSTs an application/x-www-form-urlencoded body and returns (statusCode, responseText).
     * Reads the error stream for non-2xx so callers can introspect the OAuth `error` field
     * (`authorization_pending`, etc.) instead of throwing. A body that can't be read yields "".
     */
    private fun postForm(urlStr: String, params: Map<String, String>): Pair<Int, String> {
        // Keys and values are encoded separately, so the scope URL is sent as
        // https%3A%2F%2Fwww.googleapis.com%2F... and cannot break the & / = structure.
        val body = params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream, because that is where the OAuth
            // error JSON (`authorization_pending`, `slow_down`, ...) arrives.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = try {
                stream?.bufferedReader()?.use(BufferedReader::readText)
            } catch (e: IOException) {
                null
            }.orEmpty()
            return code to text
        } finally {
            conn.disconnect()
        }
    }
}
