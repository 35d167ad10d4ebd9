/*
 * Zero-argument action that calls resetBehind on the given timeshift holder.
 */
package com.ralrelor.tv.ui.player

private class VlcResetBehindAction(
    val timeshift: TimeshiftHolder,
) : () -> Unit {
    override fun invoke() {
        timeshift.resetBehind()
    }
}
