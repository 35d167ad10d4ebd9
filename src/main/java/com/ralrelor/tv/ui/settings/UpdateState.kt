/*
 * Immutable update-screen state, so changes need copy; currentVersion defaults to 0.1.0,
 * latestVersion and message stay null until set, and progress starts at 0f.
 */
package com.ralrelor.tv.ui.settings

data class UpdateState(
    val currentVersion: String = "0.1.0",
    val architecture: String = "",
    val latestVersion: String? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val upToDate: Boolean = false,
    val message: String? = null,
)
