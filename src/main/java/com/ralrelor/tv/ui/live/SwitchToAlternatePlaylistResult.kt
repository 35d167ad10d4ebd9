package com.ralrelor.tv.ui.live

import kotlin.Result

/**
 * Result callback that ignores both success and failure outcomes.
 */
internal object SwitchToAlternatePlaylistResult : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) = Unit
}
