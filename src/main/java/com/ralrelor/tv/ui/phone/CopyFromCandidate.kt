package com.ralrelor.tv.ui.phone

/**
 * A source that channels can be copied from. [mirrorsAnother] marks a source that already mirrors
 * another one.
 */
internal data class CopyFromCandidate(
    val accountId: String,
    val label: String,
    val mirrorsAnother: Boolean,
)
