/*
 * Holds a custom EPG source URL, display label and priority, default zero.
 */
package com.ralrelor.tv.core.deeplink

data class SetupEpgAddRequest(
    val url: String,
    val label: String,
    val priority: Int = 0
)
