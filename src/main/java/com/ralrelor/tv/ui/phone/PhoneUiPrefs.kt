package com.ralrelor.tv.ui.phone

import android.content.Context

/**
 * Tiny SharedPreferences wrapper for phone-UI-only toggles, such as the
 * collapse state of the Live / Movies / Series playlist sections, so it
 * persists across app launches.
 */
object PhoneUiPrefs {

    /**
     * Preferences file name; renaming it loses every stored toggle.
     */
    private const val PREFS = "ralrelor_phone_ui"
    const val PLAYLISTS_COLLAPSED_LIVE = "playlists_collapsed_live"
    const val PLAYLISTS_COLLAPSED_MOVIES = "playlists_collapsed_movies"
    const val PLAYLISTS_COLLAPSED_SERIES = "playlists_collapsed_series"

    /**
     * Keys never written read as false, so sections start expanded.
     */
    fun isCollapsed(context: Context, key: String): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key, false)

    /**
     * apply() writes to disk later, but a following isCollapsed already sees the new value.
     */
    fun setCollapsed(context: Context, key: String, collapsed: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, collapsed)
            .apply()
    }
}
