package com.ralrelor.tv.ui.live

import kotlin.Result

private object SwitchToAlternatePlaylistResult : (Result<*>) -> Unit {
    /**
     * Ignores the result, whether success or failure; nothing is reported.
     */
    override fun invoke(result: Result<*>) = Unit
}
