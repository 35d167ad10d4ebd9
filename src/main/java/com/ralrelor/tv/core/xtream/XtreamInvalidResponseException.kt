/*
 * Signals a portal reply that could not be used, building the message from the action and a
 * trimmed body excerpt of at most 160 characters, and keeping an optional underlying cause.
 */
package com.ralrelor.tv.core.xtream

class XtreamInvalidResponseException(
    val action: String,
    override val redactedUrl: String,
    val bodyExcerpt: String?,
    cause: Throwable? = null
) : XtreamException(
    message = buildMessage(action, bodyExcerpt),
    cause = cause
) {
    companion object {
        private fun buildMessage(action: String, body: String?): String {
            val trailer = body?.trim()?.takeIf { it.isNotEmpty() }?.take(160)
            // A null, empty or whitespace-only body yields the generic sentence ending in a period
            // instead of quoting an excerpt.
            return if (trailer.isNullOrEmpty())
                "Portal returned an empty/unexpected response while $action."
            else
                "Portal returned an unexpected response while $action: $trailer"
        }
    }
}
