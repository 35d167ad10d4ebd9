package com.ralrelor.tv.core.playlist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** IPTV catalog of channels grouped by country. */
@Serializable
data class IptvCatalog(
    @SerialName("generated_at") val generatedAt: String = "",
    @SerialName("source_repo") val sourceRepo: String = "",
    val countries: List<IptvCountry> = emptyList(),
)
