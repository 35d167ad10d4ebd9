/*
 * Stateless zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.ralrelor.tv.ui.live

internal object SetCategoryEpgOffsetNoOp : () -> Unit {
    override fun invoke() = Unit
}
