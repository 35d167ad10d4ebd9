/*
 * Draws the back arrow and, on tap, runs a PhoneRootBackAction built from the same view models and
 * shared section and live-view state. The button decides only whether it appears, never where back
 * leads.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

/** Top bar back button, shown only when [showBack] is set. */
internal class PhoneRootBackButton(
    private val showBack: Boolean,
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val sectionState: MutableState<PhoneSection>,
    private val liveViewState: MutableState<LiveView>,
) {
    @Composable
    operator fun invoke() {
        // When showBack is false nothing is emitted at all, not even a disabled button.
        if (showBack) {
            // The action reads section and live view inside its invoke, so a tap acts on the state
            // current at click time.
            IconButton(
                onClick = PhoneRootBackAction(liveVm, moviesVm, seriesVm, sectionState, liveViewState),
                content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
            )
        }
    }
}
