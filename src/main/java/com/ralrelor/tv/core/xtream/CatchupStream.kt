package com.ralrelor.tv.core.xtream

/**
 * Catch-up (timeshift) fields of an Xtream live stream: its id, direct source, archive flag and
 * archive duration.
 */
data class CatchupStream(val streamId: Long, val directSource: String?, val tvArchive: Int, val tvArchiveDuration: Long?)
