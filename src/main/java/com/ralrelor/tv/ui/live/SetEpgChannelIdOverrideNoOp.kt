/*
 * Stateless zero-argument callback that does nothing when invoked.
 */
package com.ralrelor.tv.ui.live

internal object SetEpgChannelIdOverrideNoOp : () -> Unit {
    override fun invoke() = Unit
}
