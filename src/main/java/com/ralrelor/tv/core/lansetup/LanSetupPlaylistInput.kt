/*
 * Describes one playlist entry, with optional extra EPG inputs, as a serializable data class.
 */
package com.ralrelor.tv.core.lansetup

import kotlinx.serialization.Serializable

/**
 * Every property has an empty default, so decoding accepts absent keys.
 */
@Serializable
data class LanSetupPlaylistInput(
    val type: String = "",
    val label: String = "",
    val portal: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val mac: String = "",
    val extraEpgs: List<LanSetupEpgInput> = emptyList(),
)
