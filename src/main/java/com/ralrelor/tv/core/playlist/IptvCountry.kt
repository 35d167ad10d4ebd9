package com.ralrelor.tv.core.playlist

import kotlinx.serialization.Serializable

/** One country bucket (`code`, `name`, `sources`). */
@Serializable
data class IptvCountry(
    val code: String,
    val name: String,
    val sources: List<IptvSource> = emptyList(),
)
