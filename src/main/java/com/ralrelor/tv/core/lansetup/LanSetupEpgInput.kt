/*
 * Holds one EPG source entry as a kotlinx-serializable value with defaults.
 */
package com.ralrelor.tv.core.lansetup

import kotlinx.serialization.Serializable

/**
 * Defaulted properties are optional when decoding, so absent keys become empty or zero.
 */
@Serializable
data class LanSetupEpgInput(
    val url:      String = "",
    val label:    String = "",
    val priority: Int    = 0,
)
