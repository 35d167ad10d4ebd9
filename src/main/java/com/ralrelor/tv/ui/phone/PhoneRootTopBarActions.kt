/*
 * Builds the phone top bar's trailing actions as a composable row lambda that reads the passed
 * states each time it composes. The profile switcher, storage icon and cast button are shown
 * unconditionally. The playlist menu and search button depend on the current screen, section and
 * playlists. Taps go to small callable classes built from the passed view models and states.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.ui.live.LiveUiState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.profile.ProfileSwitcherButton
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

/**
 * Trailing actions for the phone top bar:
 * profile switch, playlist, search, storage, cast.
 * Playlist and search only show on section screens.
 */
@Composable
internal fun PhoneRootTopBarActions(
    liveVm: LiveViewModel,
    screen: androidx.compose.runtime.MutableState<PhoneScreen>,
    section: androidx.compose.runtime.MutableState<PhoneSection>,
    live: androidx.compose.runtime.State<LiveUiState>,
    moviesVm: VodMoviesViewModel,
    seriesVm: VodSeriesViewModel,
    liveView: androidx.compose.runtime.MutableState<LiveView>,
    searchActive: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    storageState: androidx.compose.runtime.State<com.ralrelor.tv.ui.storage.StorageUiState>,
    storageVm: com.ralrelor.tv.ui.storage.StorageViewModel,
    storageDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
): @Composable (RowScope.() -> Unit) {
    // State is read inside the returned lambda, not here, so each recomposition of the row sees
    // current values.
    return {
        ProfileSwitcherButton(onSwitched = PhoneRootPlaylistSelected(liveVm))
        // For example, on the Series section screen with two playlists the menu appears, but on
        // Settings or with no playlists it does not.
        if (screen.value == PhoneScreen.Section &&
            section.value in setOf(PhoneSection.Live, PhoneSection.Movies, PhoneSection.Series) &&
            live.value.playlists.isNotEmpty()
        ) {
            // Picking a playlist goes through PhoneRootPlaylistPicked, which gets all three view
            // models plus the live view and search states.
            PlaylistMenuButton(
                playlists = live.value.playlists,
                selectedId = live.value.selectedPlaylistId,
                onSelect = PhoneRootPlaylistPicked(liveVm, moviesVm, seriesVm, liveView, searchActive, searchQuery),
            )
        }
        // Search is hidden on the Downloads section.
        if (screen.value == PhoneScreen.Section && section.value != PhoneSection.Downloads) {
            IconButton(
                onClick = PhoneRootSearchToggle(ctx, searchActive, searchQuery),
            ) {
                // PhoneRootSearchIcon is built and then invoked at once to draw the icon for the
                // current search state.
                PhoneRootSearchIcon(searchActive)()
            }
        }
        // Storage indicator — a single tappable icon showing how much
        // of the device storage is used.
        val storage = storageState.value.snapshot
        // With no snapshot yet, the icon shows 0 percent used.
        val deviceUsedPercent = storage?.deviceUsedPercent ?: 0
        IconButton(
            onClick = PhoneRootStorageRefresh(storageVm, storageDialogOpen),
        ) {
            PhoneRootStorageStatusIcon(deviceUsedPercent)()
        }
        com.ralrelor.tv.cast.CastButton(modifier = Modifier.padding(horizontal = 4.dp))
    }
}
