/*
 * Function object that calls resetBehind on its timeshift holder when invoked.
 */
package com.ralrelor.tv.ui.player

private class VlcResetBehindAltAction(
    val timeshift: TimeshiftHolder,
) : () -> Unit {
    override fun invoke() {
        timeshift.resetBehind()
    }
}
