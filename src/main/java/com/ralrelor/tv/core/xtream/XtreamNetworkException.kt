/*
 * Wraps a failed network call in an XtreamException that keeps the attempted action and a redacted
 * URL, with a message built from the cause's type and text.
 */
package com.ralrelor.tv.core.xtream

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class XtreamNetworkException(
    val action: String,
    override val redactedUrl: String,
    cause: Throwable,
) : XtreamException(buildMessage(action, cause), cause) {
    companion object {
        private fun buildMessage(action: String, cause: Throwable): String {
            // Known socket and TLS failures get readable labels, and any other cause falls back to
            // its simple class name.
            val base = when (cause) {
                is UnknownHostException -> "DNS lookup failed"
                is ConnectException -> "Connection refused"
                is SocketTimeoutException -> "Connection timed out"
                is SSLException -> "TLS/SSL error"
                else -> cause::class.java.simpleName
            }
            // A blank message counts as absent, so the result reads like "Connection refused while
            // loading."
            val detail = cause.message?.trim()?.takeIf { it.isNotEmpty() }
            return if (detail == null) {
                "$base while $action."
            } else {
                "$base while $action — $detail"
            }
        }
    }
}
