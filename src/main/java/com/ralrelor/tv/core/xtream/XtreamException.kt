/*
 * Sealed IOException base for Xtream failures; each subclass must override redactedUrl.
 */
package com.ralrelor.tv.core.xtream

import java.io.IOException

sealed class XtreamException(
    message: String?,
    cause: Throwable? = null
) : IOException(message, cause) {
    abstract val redactedUrl: String
}
