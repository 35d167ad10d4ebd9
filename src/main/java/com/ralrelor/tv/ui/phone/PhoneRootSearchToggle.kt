/*
 * Turns search on or off, and checks the SEARCH_SUPPORT license permission only when opening.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.license.LicensePermissions

internal class PhoneRootSearchToggle(
    private val context: Context,
    private val searchActiveState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Closing skips the license check, and a false require leaves search closed.
        if (!readSearchActive(searchActiveState) && !LicensePermissions.require(context, "SEARCH_SUPPORT")) return
        writeSearchActive(searchActiveState, !readSearchActive(searchActiveState))
        // This reads the value just written, so the query is cleared only when this call closed
        // search.
        if (!readSearchActive(searchActiveState)) writeSearchQuery(searchQueryState, "")
    }
}
