package com.ralrelor.tv.core.playlist

import kotlinx.serialization.Serializable

/** One playlist source of a country: source name, file name and URL. */
@Serializable
data class IptvSource(
    val source: String,
    val filename: String,
    val url: String,
)
