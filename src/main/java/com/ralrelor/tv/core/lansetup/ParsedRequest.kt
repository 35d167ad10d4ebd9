package com.ralrelor.tv.core.lansetup

/** One HTTP request as read by [LanSetupHttp.read]; header names are lowercased. */
internal data class ParsedRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
)
