/*
 * A progress callback that discards every message it receives.
 */
package com.ralrelor.tv.core

private object ApplyLanSetupPlaylistNoop : (String) -> Unit {
    override fun invoke(message: String) {}
}
