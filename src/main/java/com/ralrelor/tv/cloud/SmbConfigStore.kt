package com.ralrelor.tv.cloud

import android.content.Context

import com.ralrelor.tv.core.cloud.SmbConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-global, persisted SMB/NAS configuration, observable by the Settings UI.
 *
 * The Settings panel edits this state, [SmbPlayback] resolves playback from it.
 * Persisted in SharedPreferences.
 */
object SmbConfigStore {

    /**
     * Setters replace this through copy; StateFlow emits nothing when the new value equals the
     * old, e.g. setting the same URL twice.
     */
    data class SmbSettings(
        val enabled: Boolean = false,
        /** SMB share root, e.g. "smb://192.168.1.10/media". */
        val url: String = "",
        val username: String = "",
        val password: String = "",
    ) {
        /** Parsed config, or null when the URL is blank or does not parse. */
        val config: SmbConfig? get() = if (url.isBlank()) null else SmbConfig.parse(url, username, password)

        /** Usable only when toggled on AND the URL parses cleanly. */
        val usable: Boolean get() = enabled && config != null
    }

    private const val PREFS = "ralrelor_smb"
    private const val KEY_ENABLED = "smb_enabled"
    private const val KEY_URL = "smb_url"
    private const val KEY_USER = "smb_user"
    private const val KEY_PASS = "smb_pass"

    private val _state = MutableStateFlow(SmbSettings())
    val state: StateFlow<SmbSettings> = _state.asStateFlow()

    @Volatile
    private var loaded = false

    /** Loads persisted settings once. Safe to call repeatedly. */
    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _state.value = SmbSettings(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            url = prefs.getString(KEY_URL, "").orEmpty(),
            username = prefs.getString(KEY_USER, "").orEmpty(),
            password = prefs.getString(KEY_PASS, "").orEmpty(),
        )
        loaded = true
    }

    fun current(context: Context): SmbSettings {
        load(context)
        return _state.value
    }

    /** The usable, validated config the proxy serves with, or null if off/invalid. */
    fun activeConfig(context: Context): SmbConfig? = current(context).takeIf { it.usable }?.config

    fun setEnabled(context: Context, value: Boolean) = update(context) { it.copy(enabled = value) }

    fun setUrl(context: Context, value: String) = update(context) { it.copy(url = value) }

    fun setUsername(context: Context, value: String) = update(context) { it.copy(username = value) }

    fun setPassword(context: Context, value: String) = update(context) { it.copy(password = value) }

    /**
     * Writes the defaults rather than removing keys, so storage then holds enabled false and empty
     * strings.
     */
    fun clear(context: Context) = update(context) { SmbSettings() }

    private inline fun update(context: Context, transform: (SmbSettings) -> SmbSettings) {
        // Loads first so the transform starts from persisted values; otherwise an early setter
        // would write defaults over the other stored fields.
        load(context)
        val next = transform(_state.value)
        // State is published before the write, and apply() persists asynchronously, so observers
        // can see a value before it reaches disk.
        _state.value = next
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, next.enabled)
            .putString(KEY_URL, next.url)
            .putString(KEY_USER, next.username)
            .putString(KEY_PASS, next.password)
            .apply()
    }
}
