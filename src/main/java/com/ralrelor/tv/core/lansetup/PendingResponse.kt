/*
 * Bundles an HTTP reply's status, reason, content type, body bytes, finish flag and optional
 * result.
 */
package com.ralrelor.tv.core.lansetup

data class PendingResponse(
    val status: Int,
    val reason: String,
    val contentType: String,
    val body: ByteArray,
    val finish: Boolean,
    val attempt: LanSetupApplyResult? = null,
)
