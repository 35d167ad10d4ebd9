/*
 * Pairs a playlist id and a library id with a display label.
 */
package com.ralrelor.tv.ui.settings

data class AccountOption(
    val playlistId: String,
    val libraryId: String,
    val label: String,
)
