/*
 * Carries a portal HTTP status as an exception, whose message joins the status, its httpReason
 * phrase, the action and an optional body excerpt.
 */
package com.ralrelor.tv.core.xtream

class XtreamHttpException(
    val status: Int,
    val action: String,
    override val redactedUrl: String,
    val bodyExcerpt: String?
) : XtreamException(
    message = buildMessage(status, action, bodyExcerpt)
) {
    companion object {
        private fun buildMessage(status: Int, action: String, body: String?): String {
            val head = "HTTP $status ${httpReason(status)} while $action"
            // A null or blank body adds no trailer; any other body is trimmed and cut to 160
            // characters.
            val trailer = body?.trim()?.takeIf { it.isNotEmpty() }?.take(160)
            return if (trailer.isNullOrEmpty()) "$head." else "$head: $trailer"
        }
    }
}
