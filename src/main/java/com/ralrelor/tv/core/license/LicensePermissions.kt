package com.ralrelor.tv.core.license

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Permission gating against the permission set of the current license status.
 */
object LicensePermissions {

    // License permission keys.
    const val CATCHUP = "CATCHUP"
    const val TIMESHIFT = "TIMESHIFT"
    const val STALKER_SUPPORT = "STALKER_SUPPORT"
    const val MULTIVIEW = "MULTIVIEW"
    const val PAUSE_SUPPORT = "PAUSE_SUPPORT"
    const val SEARCH_SUPPORT = "SEARCH_SUPPORT"
    const val AUTO_EPG_SOURCE = "AUTO_EPG_SOURCE"
    const val SUBTITLES = "SUBTITLES"
    const val PLAYLIST = "PLAYLIST"
    const val CONTROLS = "CONTROLS"
    const val BACKUP = "BACKUP"
    const val EXPLODE = "EXPLODE"
    const val AUTO_SWITCH_SOURCE = "AUTO_SWITCH_SOURCE"
    const val CHANGE_PLAYER_ENGINE = "CHANGE_PLAYER_ENGINE"
    const val AUTO_HIDE_SYMBOL_CHANNELS = "AUTO_HIDE_SYMBOL_CHANNELS"

    // Feature gates and counted-permission prefixes.
    const val RECORDING = "RECORDING"
    const val RECORDING_UPLOAD_CLOUD = "RECORDING_UPLOAD_CLOUD"
    const val DOWNLOADING_VOD = "DOWNLOADING_VOD"
    const val GDRIVE_ENABLE = "GDRIVE_ENABLE"
    const val SAMBA_ENABLE = "SAMBA_ENABLE"
    const val GROUP_SORTING = "GROUP_SORTING"
    /**
     * Counted keys end in a number, so read them with countedValue; has only matches whole keys.
     */
    const val PLAYLIST_SRC_COUNT_PREFIX = "PLAYLIST_SRC_COUNT_"
    const val EPG_SRC_COUNT_PREFIX = "EPG_SRC_COUNT_"
    const val MAX_TIMESHIFT_BUF_PREFIX = "MAX_TIMESHIFT_BUF_"

    /** Shown when a gated action is blocked. */
    const val PREMIUM_MESSAGE = "This feature is for premium users only"

    /** Emits the premium message whenever a gated action is blocked without a Context. */
    private val _denied = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * There is no replay, so a message emitted while nothing collects is lost.
     */
    val denied: SharedFlow<String> = _denied.asSharedFlow()

    /**
     * This reads LicenseGate on every call, so checks always follow the latest installed status.
     */
    fun permissions(): List<String> = LicenseGate.snapshot().permissions

    /** True if [permission] is in the license's permission set. */
    fun has(permission: String): Boolean = permissions().any { it == permission }

    /** Counted permission value ([prefix] + count, e.g. "MAX_TIMESHIFT_BUF_5"): the first
     *  matching entry whose suffix parses to a number ≥ [COUNTED_MIN], or null when none does. */
    fun countedValue(prefix: String): Int? = permissions()
        .filter { it.startsWith(prefix) }
        .firstNotNullOfOrNull { it.substring(prefix.length).toIntOrNull()?.takeIf { n -> n >= COUNTED_MIN } }
    /**
     * Smaller counts are skipped. For ["EPG_SRC_COUNT_1", "EPG_SRC_COUNT_3"], countedValue returns
     * 3; for only "EPG_SRC_COUNT_1", it returns null.
     */
    const val COUNTED_MIN = 2

    /** True if [permission] is granted; otherwise toasts the premium message and returns false.
     *  `if (!LicensePermissions.require(this, CATCHUP)) return`. */
    fun require(context: Context, permission: String): Boolean {
        if (has(permission)) return true
        toast(context)
        return false
    }

    /** Toasts the "premium users only" message (for callers branching on [has] directly). */
    fun toast(context: Context) {
        // The application context keeps the toast from depending on the caller's Activity.
        Toast.makeText(context.applicationContext, PREMIUM_MESSAGE, Toast.LENGTH_LONG).show()
    }

    /** [require] for call sites without a Context: returns true if granted, otherwise emits
     *  the message on [denied] and returns false. */
    fun requireOrEmit(permission: String): Boolean {
        if (has(permission)) return true
        emitDenied()
        return false
    }

    /** Emit the standard denied message (for call sites guarding with [has] directly). */
    fun emitDenied() {
        // tryEmit never suspends; if an earlier message still fills the single buffer slot, this
        // one is dropped.
        _denied.tryEmit(PREMIUM_MESSAGE)
    }
}
