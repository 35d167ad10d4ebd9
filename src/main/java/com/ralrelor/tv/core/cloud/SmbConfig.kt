package com.ralrelor.tv.core.cloud

/**
 * @param host SMB server host (hostname or IP, no scheme, no port).
 * @param port TCP port, normally 445.
 * @param share Share name (the first path segment); never blank once a config is accepted.
 * @param path Directory inside the share, using the SMB separator `\` (e.g. `Movies\Kids` or `''`).
 * @param username Username without any `DOMAIN\` prefix when produced by [parse].
 * @param password Raw password, kept verbatim (no trimming).
 * @param domain NTLM domain; empty when none was given.
 */
data class SmbConfig(
    val host: String,
    val port: Int,
    val share: String,
    val path: String,
    val username: String,
    val password: String,
    val domain: String,
) {
    /** Full SMB relative path for [name] inside the configured share. */
    fun pathFor(name: String): String = if (path.isBlank()) name else "$path\\$name"

    /** `host/share/path` label identifying this location. */
    fun displayLabel(): String = buildString {
        append(host)
        append('/')
        append(share)
        if (path.isNotBlank()) {
            append('/')
            append(path.replace('\\', '/'))
        }
    }

    companion object {
        const val DEFAULT_PORT = 445

        /**
         * Parse the URL field's free-form input into a structured [SmbConfig]. Returns `null`
         * when the host or share is missing (path is allowed to be empty and the username may
         * be empty).
         *
         * Accepted forms:
         * - `host/share` and `host/share/sub/path`, optionally with `:port` after the host
         * - `\\host\share\sub\path` (Windows UNC)
         * - `smb://host/share/sub/path` and `cifs://host/share/sub/path`
         *
         * A host written as `user@host` has the userinfo dropped -- the credential fields are
         * the source of truth for auth.
         */
        fun parse(url: String, username: String, password: String): SmbConfig? {
            var remainder = url.trim()
            if (remainder.isBlank()) return null
            remainder = remainder.replace('\\', '/')
            val lower = remainder.lowercase()
            remainder = when {
                lower.startsWith("smb://") -> remainder.substring("smb://".length)
                lower.startsWith("cifs://") -> remainder.substring("cifs://".length)
                remainder.startsWith("//") -> remainder.substring(2)
                else -> remainder
            }.trim('/')
            if (remainder.isBlank()) return null

            val segments = remainder.split('/').filter { it.isNotBlank() }.toMutableList()
            // Drop any userinfo glued onto the host (`user@host:445`).
            if (segments.isNotEmpty()) {
                segments[0] = segments[0].substringAfterLast('@')
            }
            // Need at least `host` + `share`.
            if (segments.size < 2) return null

            val hostPort = segments[0]
            val hostPart = hostPort.substringBefore(':').trim()
            val portPart = hostPort.substringAfter(':', "")
            val port = portPart.toIntOrNull() ?: DEFAULT_PORT
            if (hostPart.isBlank()) return null

            val share = segments[1].trim()
            if (share.isBlank()) return null

            // Remaining segments form an SMB (backslash) path inside the share.
            val path = segments.drop(2).joinToString("\\")

            val (domain, nameOnly) = splitDomain(username.trim())
            return SmbConfig(
                host = hostPart,
                port = port,
                share = share,
                path = path,
                username = nameOnly,
                password = password,
                domain = domain,
            )
        }

        /**
         * Split a `DOMAIN\user` username into (domain, user). A plain username returns an
         * empty domain.
         */
        private fun splitDomain(username: String): Pair<String, String> {
            val backslash = username.indexOf('\\')
            return if (backslash > 0) {
                username.substring(0, backslash) to username.substring(backslash + 1)
            } else {
                "" to username
            }
        }
    }
}
