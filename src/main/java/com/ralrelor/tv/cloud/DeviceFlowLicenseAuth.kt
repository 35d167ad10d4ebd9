package com.ralrelor.tv.cloud

import android.content.Context
import android.util.Log
import com.ralrelor.tv.R
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * TV-side sign-in for the Android **Google TV / Android TV** OAuth client.
 *
 * Uses the OAuth 2.0 **Device Flow** directly against Google's endpoints
 * with HttpURLConnection.
 *
 * Flow:
 *   1. [requestChallenge] — POST /device/code → user_code + verification URL.
 *   2. The user approves on their phone/laptop browser.
 *   3. [poll] — POST /token until Google returns the tokens.
 *   4. [fetchEmail] — GET userinfo for a friendly account label.
 */
object DeviceFlowLicenseAuth {

    private const val TAG = "OmniLicenseTvAuth"
    // The Google hosts can be pointed elsewhere with the ralrelor.google.oauth.url / ralrelor.google.openid.url properties.
    private val OAUTH_URL get() = System.getProperty("ralrelor.google.oauth.url") ?: "https://oauth2.googleapis.com"
    private val DEVICE_CODE_URL get() = "$OAUTH_URL/device/code"
    private val TOKEN_URL get() = "$OAUTH_URL/token"
    private val USERINFO_URL get() = (System.getProperty("ralrelor.google.openid.url") ?: "https://openidconnect.googleapis.com") + "/userinfo"
    private const val SCOPE = "openid email profile"
    private const val GRANT_DEVICE = "urn:ietf:params:oauth:grant-type:device_code"

    private fun clientId(context: Context) =
        context.getString(R.string.drive_tv_oauth_client_id).trim()
    private fun clientSecret(context: Context) =
        context.getString(R.string.drive_tv_oauth_client_secret).trim()

    /** True once a real client id has been filled in (not blank, not a `REPLACE_` placeholder). */
    fun isConfigured(context: Context): Boolean =
        clientId(context).let { it.isNotBlank() && !it.startsWith("REPLACE_") }

    data class Challenge(
        val deviceCode: String,
        /** Short code the user types on their signed-in browser, e.g. `WDJB-MJHT`. */
        val userCode: String,
        /** Where the user goes, e.g. `https://www.google.com/device`. */
        val verificationUrl: String,
        val intervalSec: Int,
        val expiresInSec: Int,
    )

    sealed interface PollResult {
        data class Success(val accessToken: String, val idToken: String?, val email: String?) : PollResult
        object Pending : PollResult       // keep polling at the current interval
        object SlowDown : PollResult      // server asked to poll less often
        data class Failed(val message: String) : PollResult // terminal
    }

    /** Request a code + verification target for the user to open on their phone. */
    fun requestChallenge(context: Context): Result<Challenge> = runCatching {
        val (code, body) = postForm(
            DEVICE_CODE_URL,
            mapOf("client_id" to clientId(context), "scope" to SCOPE),
        )
        // An empty or non-JSON body throws here, and runCatching turns that into a failed Result.
        val obj = JSONObject(body)
        if (code !in 200..299) {
            error(obj.optString("error_description").ifBlank { "device/code failed (HTTP $code)" })
        }
        Challenge(
            deviceCode = obj.getString("device_code"),
            userCode = obj.getString("user_code"),
            verificationUrl = obj.optString("verification_url")
                .ifBlank { obj.optString("verification_uri") }
                .ifBlank { "https://www.google.com/device" },
            intervalSec = obj.optInt("interval", 5).coerceAtLeast(1),
            expiresInSec = obj.optInt("expires_in", 1800),
        )
    }.onFailure { Log.e(TAG, "requestChallenge failed", it) }

    /** Single poll attempt. The UI loop calls this at [Challenge.intervalSec]. */
    fun poll(context: Context, deviceCode: String): PollResult = try {
        val (code, body) = postForm(
            TOKEN_URL,
            mapOf(
                "client_id" to clientId(context),
                "client_secret" to clientSecret(context),
                "device_code" to deviceCode,
                "grant_type" to GRANT_DEVICE,
            ),
        )
        // An empty or non-JSON body leaves obj null, which falls through to the generic "Sign-in
        // failed (HTTP code)" result.
        val obj = runCatching { JSONObject(body) }.getOrNull()
        // A 2xx reply without access_token is treated as an error reply, not as success.
        if (code in 200..299 && obj != null && obj.has("access_token")) {
            val accessToken = obj.getString("access_token")
            val idToken = obj.optString("id_token").takeIf { it.isNotBlank() }
            // A failed or non-2xx userinfo call yields a null email and never fails the sign-in
            // itself.
            val email = fetchEmail(accessToken)
            Log.i(TAG, "poll: authorized account=${email ?: "unknown"}, hasIdToken=${idToken != null}")
            PollResult.Success(accessToken, idToken, email)
        } else {
            // Only authorization_pending and slow_down keep the loop alive; every other error,
            // including an unparsed body, ends the flow.
            when (obj?.optString("error").orEmpty()) {
                "authorization_pending" -> PollResult.Pending
                "slow_down" -> PollResult.SlowDown
                "access_denied" -> PollResult.Failed("You declined access on your phone.")
                "expired_token" -> PollResult.Failed("The code expired — please try again.")
                else -> PollResult.Failed(
                    obj?.optString("error_description")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("error").orEmpty().ifBlank { "Sign-in failed (HTTP $code)." },
                )
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "poll failed", e)
        // Any exception, including a transient network error, is reported as terminal Failed
        // rather than Pending.
        PollResult.Failed(e.message ?: "Network error while signing in.")
    }

    /** Resolve the signed-in account's email via the OIDC userinfo endpoint. */
    private fun fetchEmail(accessToken: String): String? = runCatching {
        val conn = (URL(USERINFO_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            // A non-2xx status returns null without reading any body.
            if (conn.responseCode !in 200..299) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                .optString("email").takeIf { it.isNotBlank() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /** POST an `application/x-www-form-urlencoded` body and return `(statusCode, bodyText)`. */
    @Throws(IOException::class)
    private fun postForm(url: String, params: Map<String, String>): Pair<Int, String> {
        // Keys and values are form-encoded, so the scope "openid email profile" is sent as
        // openid+email+profile.
        val body = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }.toByteArray(Charsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx replies carry the OAuth error JSON on the error stream, which callers need
            // in order to tell pending from terminal states; when there is no error stream, the
            // input stream is tried instead.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            // An unreadable body is treated as empty.
            val text = try {
                stream?.bufferedReader()?.use { it.readText() }
            } catch (e: IOException) {
                null
            }.orEmpty()
            return code to text
        } finally {
            conn.disconnect()
        }
    }
}
