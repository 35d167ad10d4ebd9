package com.ralrelor.tv.core.player

/**
 * Turns a stream URL's HTTP contact status (and related connection failures) into the
 * short, consistent notices shown to the user.
 *
 * Only specific blocking statuses and contact failures are mapped here; any other
 * status has no notice.
 */
object StreamHttpDiagnostics {

    const val VPN_BLOCKED = "VPN blocked by stream server."
    const val UPSTREAM_PROVIDER = "Upstream stream server issue. Contact provider."
    const val TEMPORARY_IP_BLOCK =
        "Temporary IP block by stream server. Please wait 5 minutes. " +
            "Typically due to IP change or mismatch in account location"
    const val ISP_BLOCK =
        "Unable to contact the stream server. An ISP block is detected. Try a VPN."

    /**
     * Matches a whole three-digit code after "HTTP", e.g. "http 458" but not "HTTP 4580".
     */
    private val httpStatus = Regex("""\bHTTP\s+(\d{3})\b""", RegexOption.IGNORE_CASE)

    /**
     * The short notice for a known HTTP contact [code], or null when [code] is not one of
     * the specific blocking statuses we surface.
     */
    fun explainStatus(code: Int): String? = when (code) {
        511 -> VPN_BLOCKED
        407 -> UPSTREAM_PROVIDER
        458 -> TEMPORARY_IP_BLOCK
        else -> null
    }

    /** The ISP-block notice when [message] describes a stream server we could not contact at all. */
    fun explainContactFailure(message: String?): String? {
        // Lowercased so the phrase checks ignore case; a null message has no notice.
        val m = message?.lowercase() ?: return null
        // The device itself has no network — not a stream-server / ISP block.
        if ("offline" in m || "not connected to the internet" in m) return null
        // Plain substring checks, so any listed phrase anywhere in the message counts.
        val connectFailure = listOf(
            "unable to resolve",
            "unknown host",
            "failed to connect",
            "could not connect",
            "cannot connect",
            "connection refused",
            "connection timed out",
            "connect timed out",
            "request timed out",
            "the request timed out",
            "no route to host",
            "network is unreachable",
            "name not resolved",
            "could not find host",
            "cannot find host",
            "hostname could not be found",
            "http probe failed",
            "err_name_not_resolved",
            "err_connection_timed_out",
            "err_connection_refused",
            "err_address_unreachable",
        ).any { it in m }
        return ISP_BLOCK.takeIf { connectFailure }
    }

    /** The notice for any known blocking status or contact failure found in [message]. */
    fun explainMessage(message: String): String? {
        // Only the first HTTP status in the message is considered.
        val code = httpStatus.find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // A recognised status wins; an unrecognised or absent status falls back to the
        // contact-failure phrases, so "HTTP 500 connection refused" still yields the ISP notice.
        return (code?.let(::explainStatus) ?: explainContactFailure(message))
    }

    /**
     * [message] with its known notice appended as `Status message — User explanation`;
     * unchanged when it carries no known notice or already contains it.
     */
    fun annotate(message: String): String {
        val notice = explainMessage(message) ?: return message
        // Keeps repeated annotation from appending the same notice twice.
        if (notice in message) return message
        return "$message — $notice"
    }

    /** The notice for the newest message carrying a known status or contact failure. */
    fun latestNotice(messages: List<String>): String? =
        messages.asReversed().firstNotNullOfOrNull(::explainMessage)
}
