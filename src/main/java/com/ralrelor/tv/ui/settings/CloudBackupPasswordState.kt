/*
 * Holds the typed password draft, whether a password is configured, and optional status text.
 */
package com.ralrelor.tv.ui.settings

data class CloudBackupPasswordState(
    val draft: String = "",
    val configured: Boolean = false,
    val status: String? = null,
)
