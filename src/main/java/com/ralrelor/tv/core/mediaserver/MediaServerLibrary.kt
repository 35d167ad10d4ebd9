/*
 * Serializable library record; every field has a default, so decoding tolerates omitted fields.
 */
package com.ralrelor.tv.core.mediaserver

import kotlinx.serialization.Serializable

@Serializable
data class MediaServerLibrary(
    val id: String = "",
    val name: String = "",
    val kind: String = "other",
    val enabled: Boolean = true,
)
