package com.ralrelor.tv.core.xtream

/** Human-readable reason phrases for common HTTP status codes. */
fun httpReason(status: Int): String = when (status) {
    // Exact codes come before the ranges because `when` takes the first match, so 418 reports
    // Client Error and 599 reports Server Error.
    400 -> "Bad Request"
    401 -> "Unauthorized \u2014 check Xtream username/password"
    403 -> "Forbidden \u2014 account suspended or IP blocked"
    404 -> "Not Found \u2014 wrong portal URL"
    408 -> "Request Timeout"
    409 -> "Conflict"
    410 -> "Gone"
    429 -> "Too Many Requests \u2014 portal rate-limited this client"
    500 -> "Internal Server Error"
    502 -> "Bad Gateway"
    503 -> "Service Unavailable"
    504 -> "Gateway Timeout"
    in 500..599 -> "Server Error"
    in 400..499 -> "Client Error"
    else -> "Unexpected"
}

/** Scrub `password=…` from a URL so it is never logged or surfaced to the UI. */
fun redactPassword(url: String): String =
    url.replace(Regex("(?i)([?&]password=)[^&]*"), "$1***")
