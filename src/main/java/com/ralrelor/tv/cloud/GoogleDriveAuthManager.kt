package com.ralrelor.tv.cloud

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.ralrelor.tv.core.cloud.GoogleDriveApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Manages Google Drive connection state using the Identity Authorization API.
 * Exposes a [CloudAccountState] (connected + email); access tokens are fetched
 * silently on demand.
 *
 * Each method carries verbose diagnostic logging (logcat tag [TAG]) so Drive
 * auth issues can be traced from the OAuth responses.
 */
object GoogleDriveAuthManager {

    private const val PREFS = "ralrelor_cloud"
    private const val TAG = "OmniCloudAuth"
    private const val KEY_CONNECTED = "drive_connected"
    private const val KEY_EMAIL = "drive_account_email"

    /**
     * Grants access only to Drive files this app creates or opens, not the whole Drive.
     */
    private const val SCOPE_DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"

    data class CloudAccountState(
        val connected: Boolean = false,
        val email: String? = null,
    )

    private val _state = MutableStateFlow(CloudAccountState())
    val state: StateFlow<CloudAccountState> = _state.asStateFlow()

    /** Whether disk prefs have been folded into [_state] this process. */
    @Volatile private var loaded = false

    /** Cached access token + its fetch time, so callers don't re-authorize on every call. */
    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedAtMs: Long = 0L
    private const val TOKEN_TTL_MS = 30 * 60 * 1000L // refresh after 30 min

    /**
     * SupervisorJob keeps one failed email lookup from cancelling later ones. Dispatchers.IO suits
     * the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val driveApi: GoogleDriveApi by lazy { GoogleDriveApi() }

    fun load(context: Context) {
        // The flag is set before the prefs are read, so load runs at most once per process. After
        // that, only in-memory updates change the state.
        if (loaded) return
        loaded = true
        // A device-flow connection takes precedence, and the Identity prefs are not read at all in
        // that case.
        if (DeviceFlowDriveAuth.isConnected(context)) {
            _state.value = CloudAccountState(connected = true, email = DeviceFlowDriveAuth.email(context))
            return
        }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _state.value = CloudAccountState(
            connected = prefs.getBoolean(KEY_CONNECTED, false),
            email = prefs.getString(KEY_EMAIL, null),
        )
    }

    /** True when the user has connected and an access token can typically be obtained silently. */
    fun isConnected(context: Context): Boolean {
        load(context)
        // True if either the Identity-based state or the device flow reports a connection.
        return state.value.connected || DeviceFlowDriveAuth.isConnected(context)
    }

    fun notifyDeviceFlowConnected(context: Context, email: String?) {
        // Drops any token from an earlier Identity authorization, so it can't be served from the
        // cache.
        cachedToken = null
        cachedAtMs = 0L
        _state.value = CloudAccountState(connected = true, email = email ?: DeviceFlowDriveAuth.email(context))
    }

    // ── Connect / authorize flow ───────────────────────────────────────────────

    /**
     * Builds the Drive [AuthorizationRequest] (drive.file scope). Shared by
     * [connect] and [getAccessToken] so both request the same grant.
     */
    private fun authorizationRequest(): AuthorizationRequest {
        val scopes = listOf(Scope(SCOPE_DRIVE_FILE))
        Log.i(TAG, "Building AuthorizationRequest via Identity.AuthorizationClient; requestedScopes=${scopes.map { it.scopeUri }}")
        return AuthorizationRequest.builder()
            .setRequestedScopes(scopes)
            .build()
    }

    /** Returns a redacted "present(len, tail)" for an access token, or "null/empty". */
    private fun tokenSummary(token: String?): String =
        if (token.isNullOrEmpty()) "null/empty" else "present(len=${token.length}, tail=…${token.takeLast(4)})"

    /** Describes a throwable so ApiException status codes are visible in logs. */
    private fun describe(t: Throwable): String = when (t) {
        is ApiException ->
            "ApiException(statusCode=${t.statusCode}/${CommonStatusCodes.getStatusCodeString(t.statusCode)}, status=${t.status}, message=${t.message})"
        else -> "${t.javaClass.simpleName}: ${t.message}"
    }

    /** Logs the full AuthorizationResult so we can see exactly what the response contained. */
    private fun logResult(where: String, res: AuthorizationResult) {
        val hasResolution = res.hasResolution()
        val token = tokenSummary(res.accessToken)
        val scopes = res.grantedScopes
        val serverAuthCode = if (res.serverAuthCode.isNullOrEmpty()) "null" else "present"
        Log.i(TAG, "$where -> AuthorizationResult: hasResolution=$hasResolution, " +
                "accessToken=$token, grantedScopes=$scopes, serverAuthCode=$serverAuthCode")
    }

    /**
     * Starts the Drive authorization flow. If consent is required, the resolution
     * PendingIntent is handed to [launchResolution]; the caller must launch it for
     * *result* and route the returned code to [onResolutionResult]. The callback
     * reports success/failure with a human-readable message.
     */
    fun connect(
        context: Context,
        launchResolution: (IntentSenderRequest) -> Unit,
        onResult: (success: Boolean, message: String?) -> Unit,
    ) {
        Log.i(TAG, "connect(): starting interactive authorize() flow")
        val request = authorizationRequest()

        Identity.getAuthorizationClient(context)
            .authorize(request)
            .addOnSuccessListener { res ->
                logResult("connect()", res)
                val pending = res.pendingIntent
                if (res.hasResolution() && pending != null) {
                    // User must consent — hand the PendingIntent to the UI layer.
                    Log.i(TAG, "connect(): consent required — launching resolution PendingIntent")
                    // A failure to launch the sender is reported through onResult instead of
                    // escaping the success listener.
                    runCatching {
                        launchResolution(IntentSenderRequest.Builder(pending.intentSender).build())
                    }.onFailure {
                        Log.e(TAG, "connect(): failed to launch resolution intent: ${describe(it)}", it)
                        onResult(false, it.message)
                    }
                } else {
                    // Already authorized (e.g. scopes were pre-granted).
                    Log.i(TAG, "connect(): already authorized (no consent needed)")
                    onAuthorized(context, res)
                    // The email lookup in onAuthorized runs in the background, so this reports the
                    // previous email, which may be null or stale. Observe state for the final
                    // value.
                    onResult(true, _state.value.email)
                }
            }
            .addOnFailureListener {
                Log.e(TAG, "connect(): authorize() failed: ${describe(it)}", it)
                onResult(false, it.message ?: "Google sign-in failed")
            }
    }

    /**
     * Call from the ActivityResult callback after the consent UI returns. Parses
     * the AuthorizationResult from the returned intent and finalizes the connection.
     */
    fun onResolutionResult(
        context: Context,
        data: Intent?,
        onResult: (success: Boolean, message: String?) -> Unit,
    ) {
        Log.i(TAG, "onResolutionResult(): parsing consent result, data=${if (data == null) "null" else "present"}")
        // A cancelled or failed consent makes this throw, and the exception is routed to
        // onFailure.
        runCatching {
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
        }.onSuccess { res ->
            logResult("onResolutionResult()", res)
            onAuthorized(context, res)
            onResult(true, _state.value.email)
        }.onFailure {
            Log.e(TAG, "onResolutionResult(): consent failed: ${describe(it)}", it)
            onResult(false, it.message ?: "Google sign-in was cancelled")
        }
    }

    private fun onAuthorized(context: Context, res: AuthorizationResult) {
        // Cached with the current time so getAccessToken can reuse it for up to TOKEN_TTL_MS.
        cachedToken = res.accessToken
        cachedAtMs = System.currentTimeMillis()
        Log.i(TAG, "onAuthorized(): caching token=${tokenSummary(res.accessToken)}, grantedScopes=${res.grantedScopes}")
        val appCtx = context.applicationContext

        // Flip the connected flag immediately so UI updates the moment consent
        // succeeded, then resolve the account email in the background.
        persist(appCtx, true, _state.value.email)
        // Keeps the previous email until the background lookup replaces it.
        _state.value = _state.value.copy(connected = true)

        val token = res.accessToken
        // Without a token the email lookup is skipped. The state stays connected with whatever
        // email it already had.
        if (token != null) {
            scope.launch {
                // Log the token info, then look up the account email.
                val tinfo = driveApi.tokenInfo(token)
                Log.i(TAG, "onAuthorized(): tokeninfo=$tinfo")

                Log.i(TAG, "onAuthorized(): probing Drive userinfo (GET about/email) to confirm token works")
                // A failed lookup is only logged. The connected flag set above stays true.
                runCatching { driveApi.accountEmail(token) }
                    .onFailure { Log.e(TAG, "onAuthorized(): accountEmail lookup failed: ${describe(it)}", it) }
                    .getOrNull()?.let { email ->
                        Log.i(TAG, "onAuthorized(): token verified, account=$email")
                        persist(appCtx, true, email)
                        _state.value = CloudAccountState(connected = true, email = email)
                    }
            }
        }
    }

    // ── Token access ───────────────────────────────────────────────────────────

    /**
     * Returns a current Drive access token, refreshing silently if the cached one
     * is stale or missing. Returns null when the user must (re)consent interactively.
     * Blocks up to 30 s on the auth client; call from a background thread.
     */
    fun getAccessToken(context: Context): String? {
        // While device flow is connected, the Identity client and the cached token are never
        // consulted.
        if (DeviceFlowDriveAuth.isConnected(context)) {
            return DeviceFlowDriveAuth.getAccessToken(context)
        }
        val now = System.currentTimeMillis()
        cachedToken?.let {
            // For example, a token cached at T=0 is reused until T=1,800,000 ms. After that a
            // silent refresh is attempted.
            if (now - cachedAtMs < TOKEN_TTL_MS) {
                Log.d(TAG, "getAccessToken(): returning cached token=${tokenSummary(it)}")
                return it
            }
        }
        Log.i(TAG, "getAccessToken(): cache miss/stale — requesting silent token refresh")
        return try {
            // Same request (same setRequestedScopes) as [connect].
            val request = authorizationRequest()
            // Tasks.await throws on timeout, on task failure, and when called on the main thread.
            // The catch below turns all of these into null instead of propagating them.
            val res = Tasks.await(
                Identity.getAuthorizationClient(context.applicationContext).authorize(request),
                30, TimeUnit.SECONDS,
            )
            logResult("getAccessToken()", res)
            // The cache is left as it was. Its TTL has already expired, so it won't be served
            // again.
            if (res.hasResolution()) {
                Log.w(TAG, "getAccessToken(): interactive consent required — user must reconnect")
                null // interactive consent required — user must reconnect
            } else {
                // A null accessToken is cached as null, so the next call attempts another refresh.
                cachedToken = res.accessToken
                cachedAtMs = System.currentTimeMillis()
                Log.i(TAG, "getAccessToken(): refreshed token=${tokenSummary(res.accessToken)}")
                res.accessToken
            }
        } catch (t: Exception) {
            Log.e(TAG, "getAccessToken(): silent refresh failed: ${describe(t)}", t)
            null
        }
    }

    // ── Disconnect ─────────────────────────────────────────────────────────────

    fun disconnect(context: Context) {
        cachedToken = null
        cachedAtMs = 0L
        // Device-flow state must also be cleared, or isConnected and getAccessToken would still
        // report a connection.
        DeviceFlowDriveAuth.disconnect(context)
        val appCtx = context.applicationContext
        persist(appCtx, false, null)
        _state.value = CloudAccountState(connected = false, email = null)
    }

    private fun persist(context: Context, connected: Boolean, email: String?) {
        // apply() updates the in-memory prefs at once and writes to disk asynchronously. A null
        // email removes the key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_CONNECTED, connected)
            .putString(KEY_EMAIL, email)
            .apply()
    }
}
