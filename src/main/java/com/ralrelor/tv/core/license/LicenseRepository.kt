/*
 * Decides whether this device holds a usable license by combining a locally cached signed token
 * with calls to the license portal, and publishes the outcome to LicenseGate. A token from the
 * portal is verified against the bundled public key, saved through LicenseCache, then re-read and
 * verified again before it becomes a status. Startup evaluation sets the gate twice: first a
 * provisional status from the cache, then a final one after the network answer. Revoked or
 * suspended answers clear the cache, and a network failure falls back to the cached token only if
 * it still verifies locally.
 */
package com.ralrelor.tv.core.license

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralrelor.tv.core.diag.PerfLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * High-level license API: request tokens, verify cache locally, and run the kill-list gate.
 *
 * Performance notes: [evaluateOnStartup] runs on [Dispatchers.IO], verifies a cached token
 * locally first, then performs one network call to the issue-license API.
 */
class LicenseRepository(
    context: Context,
    private val api: LicenseApi = LicenseApi()
) {
    private val appContext = context.applicationContext
    private val cache = LicenseCache(appContext)
    /**
     * Caches the PEM read from assets; marked volatile so the unsynchronized fast-path read in
     * publicKeyPem sees a value written by another thread.
     */
    @Volatile
    private var cachedPublicKeyPem: String? = null

    fun deviceIdentity(): DeviceIdentity = DeviceIdentityProvider.get(appContext)

    fun publicKeyPem(): String {
        // Fast path: after the first successful read, no lock is taken.
        cachedPublicKeyPem?.let { return it }
        // Double-checked locking: the null check is repeated under the lock so two racing callers
        // read the asset only once. If the asset cannot be opened, the exception propagates and
        // nothing is cached, so the next call tries again.
        return synchronized(this) {
            cachedPublicKeyPem ?: appContext.assets.open("license/public.pem").use {
                it.readBytes().toString(Charsets.UTF_8)
            }.also { cachedPublicKeyPem = it }
        }
    }

    /**
     * Calls the portal, verifies any token it receives locally against the bundled public key,
     * and caches it. Temporary-license fields from the token are merged into the result.
     */
    suspend fun issueLicense(): LicenseIssueResult {
        val device = deviceIdentity()
        // Any failure of the API call becomes error "network". checkLicense relies on that exact
        // string to decide whether to fall back to the cache.
        val networkResult = api.issueLicense(device)
            .getOrElse {
                return LicenseIssueResult(ok = false, error = "network", message = it.message)
            }
        // A non-ok answer, such as a revoked or suspended device, is passed through unchanged for
        // the caller to classify.
        if (!networkResult.ok) return networkResult

        // A blank or missing token also returns the portal's answer as is. Nothing is verified or
        // saved in that case.
        val token = networkResult.token?.takeIf { it.isNotBlank() } ?: return networkResult
        val verify = LicenseJwtVerify.verify(token, publicKeyPem(), device)
        // The payload is kept only when verification passed, so fields from a forged or expired
        // token never override the portal's fields.
        val payload = verify.payload?.takeIf { verify.valid }
        // The token is saved even when verification failed. In that case the payload is null, and
        // later local checks re-verify it and report it as invalid.
        cache.save(token, device, payload)

        val nowUtc = System.currentTimeMillis() / 1000
        // Verified payload values win over the portal's own fields. temporary is true only when a
        // verified payload says "temporary" in any letter case; without a verified payload it is
        // false even if the portal set it.
        return networkResult.copy(
            licenseType = payload?.licenseType ?: networkResult.licenseType,
            appType = payload?.appType ?: networkResult.appType,
            permissions = payload?.permissions ?: networkResult.permissions,
            temporary = payload?.licenseType?.equals("temporary", ignoreCase = true) == true,
            temporaryDaysRemaining = payload?.exp?.let { daysUntil(it, nowUtc) } ?: networkResult.temporaryDaysRemaining,
            expiresAt = payload?.exp ?: networkResult.expiresAt
        )
    }

    /**
     * Full client-side license check: issue a token and verify it locally.
     * Network failures fall back to the locally verified cached token.
     */
    suspend fun checkLicense(): LicenseCheckResult {
        val issued = issueLicense()
        if (issued.ok) {
            // An ok answer with no token means the portal knows the device but issued nothing.
            // This is reported as not approved.
            val token = issued.token
            if (token.isNullOrBlank()) {
                return LicenseCheckResult(
                    ok = true,
                    valid = false,
                    error = "device_not_approved",
                    licenseType = issued.licenseType ?: "none"
                )
            }
            // Validity is judged by re-reading and verifying the cache that issueLicense just
            // saved, not the in-memory token. If the cache cannot be loaded, valid ends up false.
            val cached = verifyCachedLocally()
            val payload = cached?.result?.payload
            val nowUtc = System.currentTimeMillis() / 1000
            val valid = cached?.result?.valid == true
            val licenseType = payload?.licenseType ?: issued.licenseType
            // licenseType may be null here; the nullable equals then yields false rather than
            // throwing.
            val temporary = licenseType.equals("temporary", ignoreCase = true)
            return LicenseCheckResult(
                ok = true,
                valid = valid,
                licenseType = licenseType,
                appType = payload?.appType ?: issued.appType,
                permissions = payload?.permissions ?: issued.permissions,
                temporary = temporary,
                temporaryDaysRemaining = payload?.exp?.let { daysUntil(it, nowUtc) } ?: issued.temporaryDaysRemaining,
                expiresAt = payload?.exp ?: issued.expiresAt
            )
        }
        // Only a transport failure may fall back to the cache. Portal rejections such as
        // revocation skip this branch.
        if (issued.error == "network") {
            val cached = verifyCachedLocally()
            val payload = cached?.result?.payload
            // The cached token must both verify and carry a payload; otherwise control drops to
            // the invalid result below.
            if (cached?.result?.valid == true && payload != null) {
                val nowUtc = System.currentTimeMillis() / 1000
                return LicenseCheckResult(
                    ok = true,
                    valid = true,
                    licenseType = payload.licenseType,
                    appType = payload.appType,
                    permissions = payload.permissions,
                    temporary = payload.licenseType.equals("temporary", ignoreCase = true),
                    temporaryDaysRemaining = payload.exp?.let { daysUntil(it, nowUtc) },
                    expiresAt = payload.exp
                )
            }
        }
        // Every return path sets ok = true, so callers tell the outcome apart by valid,
        // revoked and suspended.
        val revoked = issued.error == "device_revoked" || issued.error == "mac_revoked"
        // Revoked and suspended are separate flags, so callers can tell a kill-list answer apart
        // from a plain invalid or unreachable outcome.
        val suspended = issued.error == "license_suspended" || issued.error == "account_suspended"
        return LicenseCheckResult(
            ok = true,
            valid = false,
            revoked = revoked,
            suspended = suspended,
            error = issued.error,
            licenseType = issued.licenseType,
            message = issued.message
        )
    }

    /** Returns the cached non-temporary license while it is unexpired, otherwise requests a new one. */
    suspend fun ensureFreshLicense(): LicenseIssueResult {
        // Temporary licenses are never served from cache here, so they are refreshed on every
        // call. A permanent one is reused only while expiresAt is strictly in the future.
        val cached = cache.load()
        if (cached?.expiresAt != null &&
            cached.expiresAt > System.currentTimeMillis() / 1000 &&
            !cached.temporary
        ) {
            // Only the token, type, temporary flag (always false on this path) and expiry are
            // filled in; appType and permissions stay at their defaults.
            return LicenseIssueResult(
                ok = true,
                token = cached.token,
                licenseType = cached.licenseType,
                temporary = cached.temporary,
                expiresAt = cached.expiresAt
            )
        }
        return issueLicense()
    }

    /**
     * Rounds the remaining seconds up to whole days and clamps at zero. For example, 90,000 s
     * gives (90,000 + 86,399) / 86,400 = 2; 86,400 s gives 1; 1 s gives 1; a past exp gives 0.
     */
    private fun daysUntil(exp: Long, nowUtcSeconds: Long): Int =
        (((exp - nowUtcSeconds).coerceAtLeast(0) + 86_399) / 86_400).toInt()

    suspend fun cached(): CachedLicense? = cache.load()

    suspend fun clearCache() = cache.clear()

    /**
     * Unregisters this motherboard for the account that owns the active license, then clears
     * local cache and drops the in-memory gate into [LicenseReason.NOT_LICENSED].
     */
    suspend fun unregisterDevice(): DeviceUnregisterResult = withContext(Dispatchers.IO) {
        val device = deviceIdentity()
        // The portal needs the cached token to find the owning account. With no cache, no request
        // is made.
        val token = cache.load()?.token
            ?: return@withContext DeviceUnregisterResult(
                ok = false,
                error = "no_token",
                message = "Refresh the account-linked license and try again."
            )
        val networkResult = api.unregisterDevice(device, token)
            .getOrElse {
                return@withContext DeviceUnregisterResult(
                    ok = false,
                    error = "network",
                    message = it.message ?: "Could not reach the license portal."
                )
            }
        // On a failed or rejected request, the cache and the gate are left untouched.
        if (!networkResult.ok) return@withContext networkResult
        // The cache is cleared before the gate is set, so a later local check cannot revive the
        // unregistered license.
        cache.clear()
        LicenseGate.set(
            LicenseStatus(
                hasLicense = false,
                reason = LicenseReason.NOT_LICENSED,
                message = networkResult.message ?: "Device unregistered from its account.",
                checkedAtUtc = System.currentTimeMillis() / 1000,
                offline = false,
                deviceMac = device.mac,
                motherboardUuid = device.motherboardUuid,
                expiresAt = null,
                cachedAtUtc = null,
                revokeJti = null,
                temporary = false,
                temporaryDaysRemaining = null,
                licenseType = null
            )
        )
        networkResult
    }

    /** Portal upgrade page URL, prefilled with this TV’s motherboard id. */
    fun upgradePageUrl(): String =
        LicensePortal.upgradePageUrl(deviceIdentity().motherboardUuid)

    /** Portal URL for the Google login device registration web flow. */
    fun googleRegisterPageUrl(): String =
        LicensePortal.googleRegisterPageUrl(deviceIdentity().motherboardUuid)

    /**
     * Register this TV by Google identity.
     */
    suspend fun registerWithGoogle(
        accessToken: String? = null,
        idToken: String? = null
    ): GoogleDeviceRegisterResult = withContext(Dispatchers.IO) {
        // Both tokens are optional and forwarded as given. Any thrown failure becomes a "network"
        // result instead of propagating.
        api.registerWithGoogle(deviceIdentity(), accessToken, idToken)
            .getOrElse {
                GoogleDeviceRegisterResult(
                    ok = false,
                    error = "network",
                    message = it.message ?: "Could not reach the license portal"
                )
            }
    }

    /**
     * Fully local verification against the cached token. Also used as a fallback
     * when the server is unreachable.
     */
    suspend fun verifyCachedLocally(nowUtcSeconds: Long = System.currentTimeMillis() / 1000): CachedLicenseVerification? {
        val cached = cache.load() ?: return null
        val device = deviceIdentity()
        // A stored motherboard id that differs from this device, ignoring case, rejects the cache
        // without checking the signature. A blank stored id skips this check and leaves the
        // decision to the token verification.
        if (!cached.motherboardUuid.isNullOrBlank() &&
            !cached.motherboardUuid.equals(device.motherboardUuid, ignoreCase = true)
        ) {
            return CachedLicenseVerification(
                cached,
                LicenseJwtVerify.Result(false, LicenseJwtVerify.Reason.MOTHERBOARD_UUID_MISMATCH)
            )
        }
        // nowUtcSeconds is passed through so expiry is judged at the caller's clock. This lets
        // evaluateOnStartup use one timestamp for every check.
        val result = LicenseJwtVerify.verify(cached.token, publicKeyPem(), device, nowUtcSeconds)
        return CachedLicenseVerification(cached, result)
    }

    /**
     * Startup entrypoint. Always runs off the main thread and evaluates status in this order:
     * cached token ([cache], verified locally) → one [api.issueLicense] request → kill-list from the wire.
     */
    suspend fun evaluateOnStartup(): LicenseStatus = withContext(Dispatchers.IO) {
        val totalTimer = PerfLog.start("LicenseRepository.evaluateOnStartup.totalIO")
        try {
            // Timing is measured only when PerfLog is enabled; otherwise the start value is an
            // unused 0.
            val identityStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            val device = deviceIdentity()
            if (PerfLog.enabled) {
                Log.d(
                    "OMPerf",
                    "LicenseRepository.evaluateOnStartup.deviceIdentity took ${SystemClock.uptimeMillis() - identityStart}ms"
                )
            }
            val now = System.currentTimeMillis() / 1000
            PerfLog.event(
                "LicenseRepository.evaluateOnStartup.begin",
                "motherboardUuid" to device.motherboardUuid
            )
            val verifyStart = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            val cachedEval = verifyCachedLocally(now)
            if (PerfLog.enabled) {
                Log.d(
                    "OMPerf",
                    "LicenseRepository.evaluateOnStartup.verifyCachedLocally took ${SystemClock.uptimeMillis() - verifyStart}ms"
                )
            }
            PerfLog.event(
                "LicenseRepository.evaluateOnStartup.cache",
                "hasCache" to (cachedEval != null),
                "cacheValid" to (cachedEval?.result?.valid == true),
                "cacheReason" to (cachedEval?.result?.reason?.name ?: "none")
            )

            // The provisional status treats any cached result as offline, whether it is valid or
            // not. Without a cache, it reports NO_TOKEN with a background-request message.
            val pendingStatus = cachedEval?.let {
                statusFromCacheVerification(device, it, offline = true, message = null)
            } ?: noTokenStatus(device, now, message = "No license file found. Requesting a license in the background.")
            // The gate gets a status before the network call, so readers are not left without one
            // while the request is in flight.
            LicenseGate.set(pendingStatus)

            val issueTimer = PerfLog.start("LicenseRepository.evaluateOnStartup.api.issueLicense")
            // getOrThrow turns a failed result into an exception, so runCatching covers both a
            // returned failure and a thrown one.
            val issued = runCatching { api.issueLicense(device).getOrThrow() }
            issueTimer.stop("ok=${issued.isSuccess}")
            val networkResult = issued.getOrElse {
                // The cache is trusted offline only if it verified earlier in this call. An
                // invalid or missing cache becomes SERVER_UNREACHABLE.
                val finalStatus = if (cachedEval?.result?.valid == true) {
                    statusFromCacheVerification(
                        device,
                        cachedEval,
                        offline = true,
                        message = "License server unreachable. Using cached token validated locally (signature, expiry and hardware id)."
                    )
                } else {
                    serverUnreachableStatus(device, cachedEval, now)
                }
                LicenseGate.set(finalStatus)
                return@withContext finalStatus
            }

            val error = networkResult.error
            // Kill-list errors are checked before the token, so a revocation wins even if the
            // answer also carried a token.
            val killed = error == "device_revoked" || error == "mac_revoked"
            val suspended = error == "license_suspended" || error == "account_suspended"
            if (killed || suspended) {
                PerfLog.event(
                    "LicenseRepository.evaluateOnStartup.kill",
                    "revoked" to killed,
                    "suspended" to suspended,
                    "error" to (error ?: "")
                )
                // The cache is cleared so later offline starts cannot fall back to the revoked
                // token. revokeJti below still comes from cachedEval, which was captured before
                // clearing.
                clearCache()
                val reason = if (killed) LicenseReason.REVOKED else LicenseReason.SUSPENDED
                val message = networkResult.message ?: when {
                    killed -> "This device's license was revoked by the portal."
                    else -> "This device's license is suspended (e.g. chargeback). Contact support."
                }
                val status = LicenseStatus(
                    hasLicense = false,
                    reason = reason,
                    message = message,
                    checkedAtUtc = now,
                    offline = false,
                    deviceMac = device.mac,
                    motherboardUuid = device.motherboardUuid,
                    expiresAt = null,
                    cachedAtUtc = null,
                    revokeJti = cachedEval?.result?.payload?.jti,
                    temporary = false,
                    temporaryDaysRemaining = null,
                    licenseType = null
                )
                LicenseGate.set(status)
                return@withContext status
            }

            // A reachable portal with no token means no license. The stale cache is cleared so it
            // cannot be used offline later.
            if (networkResult.token.isNullOrBlank()) {
                PerfLog.event(
                    "LicenseRepository.evaluateOnStartup.noToken",
                    "ok" to networkResult.ok,
                    "licenseType" to (networkResult.licenseType ?: ""),
                    "error" to (error ?: "")
                )
                clearCache()
                val status = LicenseStatus(
                    hasLicense = false,
                    reason = LicenseReason.NOT_LICENSED,
                    message = networkResult.message
                        ?: "No active license for this device. Open the portal to issue or upgrade one.",
                    checkedAtUtc = now,
                    offline = false,
                    deviceMac = device.mac,
                    motherboardUuid = device.motherboardUuid,
                    expiresAt = null,
                    cachedAtUtc = null,
                    revokeJti = null,
                    temporary = false,
                    temporaryDaysRemaining = null,
                    licenseType = networkResult.licenseType
                )
                LicenseGate.set(status)
                return@withContext status
            }

            val verify = LicenseJwtVerify.verify(networkResult.token, publicKeyPem(), device)
            // The payload is stored only if the fresh token verified; the token itself is stored
            // either way.
            cache.save(networkResult.token, device, verify.payload?.takeIf { verify.valid })
            // Re-reading from the cache means the status reflects what was actually persisted,
            // including the motherboard-id check.
            val cachedEvalAfter = verifyCachedLocally(now)
            val finalStatus = cachedEvalAfter?.let {
                val status = statusFromCacheVerification(device, it, offline = false, message = null)
                // With offline = false, the reason can only end up VALID_TEMPORARY, VALID or
                // INVALID. An EXPIRED result from statusFromCacheVerification is overwritten here
                // as INVALID.
                val reason = if (it.result.valid) {
                    if (status.temporary) LicenseReason.VALID_TEMPORARY else LicenseReason.VALID
                } else {
                    LicenseReason.INVALID
                }
                status.copy(hasLicense = it.result.valid, reason = reason)
            } ?: noTokenStatus(device, now)
            LicenseGate.set(finalStatus)
            finalStatus
        } finally {
            totalTimer.stop()
        }
    }

    private fun statusFromCacheVerification(
        device: DeviceIdentity,
        ev: CachedLicenseVerification,
        offline: Boolean,
        message: String?
    ): LicenseStatus {
        val p = ev.result.payload
        // Falls back to the cache's stored type when there is no payload, as happens after a
        // failed verification.
        val licenseType = p?.licenseType ?: ev.cached.licenseType
        val temporary = licenseType.equals("temporary", ignoreCase = true)
        // checkedAtUtc uses a fresh clock reading, not the timestamp the caller used for
        // verification.
        val nowUtc = System.currentTimeMillis() / 1000
        val expiresAt = p?.exp ?: ev.cached.expiresAt
        val remaining = ev.payloadTemporaryDays(nowUtc)
        // Order matters: validity is checked before expiry, and offline-plus-temporary first. For
        // example, a valid token typed "Temporary" checked offline becomes
        // VALID_OFFLINE_TEMPORARY. An invalid token with reason EXPIRED becomes EXPIRED; any other
        // failure becomes INVALID.
        val reason = when {
            ev.result.valid && offline && temporary -> LicenseReason.VALID_OFFLINE_TEMPORARY
            ev.result.valid && offline -> LicenseReason.VALID_OFFLINE
            ev.result.valid && temporary -> LicenseReason.VALID_TEMPORARY
            ev.result.valid -> LicenseReason.VALID
            ev.result.reason == LicenseJwtVerify.Reason.EXPIRED -> LicenseReason.EXPIRED
            else -> LicenseReason.INVALID
        }
        // A caller-supplied message replaces the generated one. The app-type note below is still
        // appended to it.
        var resolvedMessage = message ?: when (reason) {
            LicenseReason.VALID_OFFLINE_TEMPORARY ->
                "Temporary license cached locally (offline). Expires in ${remaining ?: "?"} day(s)."
            LicenseReason.VALID_OFFLINE -> "Cached license is valid locally (offline)."
            LicenseReason.VALID_TEMPORARY -> "Temporary license — expires in ${remaining ?: "?"} day(s)."
            LicenseReason.VALID -> "License is active."
            LicenseReason.EXPIRED -> "Cached license has expired."
            LicenseReason.INVALID -> "Cached license failed local verification (${ev.result.reason.name.lowercase()})."
            else -> "License status: ${reason.name.lowercase()}"
        }
        // App type on the token must match this build's LicenseAppType.current.
        val currentApp = LicenseAppType.current
        val tokenApp = p?.appType
        // A mismatch is reported only when both the build's type and the token's type are present.
        // It changes only the message and the appTypeMismatch flag; hasLicense and reason are left
        // as they are.
        val appMismatch = currentApp != null && !tokenApp.isNullOrBlank() &&
            !tokenApp.equals(currentApp, ignoreCase = true)
        if (appMismatch) {
            resolvedMessage += " This license is assigned to '$tokenApp', but this is a '$currentApp' device."
        }
        return LicenseStatus(
            hasLicense = ev.result.valid,
            reason = reason,
            message = resolvedMessage,
            checkedAtUtc = nowUtc,
            offline = offline,
            deviceMac = device.mac,
            motherboardUuid = device.motherboardUuid,
            expiresAt = expiresAt,
            cachedAtUtc = ev.cached.cachedAt.takeIf { it > 0L },
            revokeJti = p?.jti,
            temporary = temporary,
            temporaryDaysRemaining = remaining,
            licenseType = licenseType,
            // Only a token that passed verification grants its permissions.
            permissions = if (ev.result.valid) p?.permissions.orEmpty() else emptyList(),
            appType = tokenApp,
            appTypeMismatch = appMismatch,
            licenseExpiry = p?.licenseExpiry,
            bannerMessage = p?.bannerMessage?.takeIf { it.isNotBlank() },
            bannerShowTime = p?.bannerShowTime
        )
    }

    /**
     * Used when there is no cache to evaluate, or when the cache cannot be read back after a save.
     */
    private fun noTokenStatus(
        device: DeviceIdentity,
        now: Long,
        message: String = "No license cached. Connect to the licensing portal to issue one."
    ): LicenseStatus =
        LicenseStatus(
            hasLicense = false,
            reason = LicenseReason.NO_TOKEN,
            message = message,
            checkedAtUtc = now,
            offline = false,
            deviceMac = device.mac,
            motherboardUuid = device.motherboardUuid,
            expiresAt = null,
            cachedAtUtc = null,
            revokeJti = null,
            temporary = false,
            temporaryDaysRemaining = null,
            licenseType = null
        )

    /**
     * expiresAt, cachedAtUtc, revokeJti and licenseType come from the rejected cache when one
     * exists, so the gate can still show what was on disk.
     */
    private fun serverUnreachableStatus(
        device: DeviceIdentity,
        cachedEval: CachedLicenseVerification?,
        now: Long
    ): LicenseStatus =
        LicenseStatus(
            hasLicense = false,
            reason = LicenseReason.SERVER_UNREACHABLE,
            message = if (cachedEval == null) {
                "License server unreachable and no cached license to validate."
            } else {
                "License server unreachable and cached token is invalid (${cachedEval.result.reason.name.lowercase()})."
            },
            checkedAtUtc = now,
            offline = false,
            deviceMac = device.mac,
            motherboardUuid = device.motherboardUuid,
            expiresAt = cachedEval?.cached?.expiresAt,
            cachedAtUtc = cachedEval?.cached?.cachedAt,
            revokeJti = cachedEval?.result?.payload?.jti,
            temporary = false,
            temporaryDaysRemaining = null,
            licenseType = cachedEval?.cached?.licenseType
        )
}
