package com.ralrelor.tv.core.lansetup

/**
 * Outcome of applying a LAN setup submission: success flag, message,
 * and whether setup should [finish].
 */
data class LanSetupApplyResult(
    val ok: Boolean,
    val message: String,
    val finish: Boolean = false
)
