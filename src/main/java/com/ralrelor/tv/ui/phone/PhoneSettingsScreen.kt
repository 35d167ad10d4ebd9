/*
 * Hosts the phone settings as a scrollable tab row above one tab body, all driven by a single
 * SettingsUiState collected from SettingsViewModel. On entry it loads the settings and update info
 * once and selects the initial tab, which is Playlists when none is given. It also resumes a
 * pending APK install on every resume and opens any browser URL the view-model asks for, then
 * reports that URL as opened. Most tab bodies take the view-model and the state, but Storage and
 * Integrations use their own view-models, and Update gets only its state and a check callback.
 */
package com.ralrelor.tv.ui.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.mediaserver.IntegrationsSettings
import com.ralrelor.tv.ui.mediaserver.IntegrationsViewModel
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.settings.SettingsTab
import com.ralrelor.tv.ui.settings.SettingsViewModel
import com.ralrelor.tv.ui.settings.UpdateState
import com.ralrelor.tv.ui.storage.StorageSettingsContent
import com.ralrelor.tv.ui.storage.StorageViewModel

/** The Settings screen: one tab per [SettingsTab] (but the TV-only ones), opened on [initialTab]. */
@Composable
internal fun PhoneSettingsScreen(
    factory: AppViewModelFactory,
    settingsVm: SettingsViewModel,
    storageVm: StorageViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    initialTab: SettingsTab?,
    onCloudRestored: () -> Unit,
) {
    val ctx = LocalContext.current
    val state by settingsVm.state.collectAsState()
    // TV-only tabs are dropped, so positions in this list need not match SettingsTab ordinals.
    val tabs = SettingsTab.entries.filterNot { it.tvOnly }
    LaunchedEffect(Unit) {
        settingsVm.ensureLoaded()
        settingsVm.primeUpdateInfo()
    }
    // Runs again when initialTab changes, so a new entry point switches tabs; null opens
    // Playlists.
    LaunchedEffect(initialTab) { settingsVm.selectTab(initialTab ?: SettingsTab.Playlists) }
    // An APK that waited for the install permission is installed on return from the system page.
    LifecycleResumeEffect(Unit) {
        settingsVm.resumePendingInstall(ctx.applicationContext)
        // There is nothing to undo on pause.
        onPauseOrDispose { }
    }
    // Pages the view-model asks for (licence upgrade, Google registration) open in the browser once.
    LaunchedEffect(state.pendingBrowserUrl) {
        // Null means nothing is pending. The effect runs again for each new URL value.
        val url = state.pendingBrowserUrl ?: return@LaunchedEffect
        // runCatching absorbs a launch failure, such as no app to handle the URL. browserUrlOpened
        // is called in either case, so the same URL is not opened again.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        settingsVm.browserUrlOpened()
    }

    // A stored tab that is TV-only falls back to Playlists, so indexOf below always finds the tab.
    val active = state.activeTab.takeIf { it in tabs } ?: SettingsTab.Playlists
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = tabs.indexOf(active), edgePadding = 0.dp) {
            tabs.forEach { tab ->
                Tab(selected = tab == active, onClick = { settingsVm.selectTab(tab) }, text = { Text(tab.title) })
            }
        }
        when (active) {
            // The restore wizard mode is on only when the screen was opened directly on Backup.
            SettingsTab.Backup -> PhoneSettingsBackup(settingsVm, state, wizardRestore = initialTab == SettingsTab.Backup, onCloudRestored)
            SettingsTab.Playlists -> PhoneSettingsPlaylists(settingsVm, state)
            SettingsTab.Epg -> PhoneSettingsEpg(settingsVm, state)
            SettingsTab.Player -> PhoneSettingsPlayer(settingsVm, state)
            SettingsTab.Groups -> PhoneSettingsGroups(settingsVm, userPlaylistsVm, state)
            SettingsTab.Subtitles -> PhoneSettingsSubtitles(settingsVm, state)
            SettingsTab.Update -> PhoneSettingsUpdate(state.update) { settingsVm.checkAndUpdate(ctx.applicationContext) }
            SettingsTab.Recordings -> PhoneSettingsRecordings(settingsVm, state)
            // Storage gets its own vertical scroll here, since it is not wrapped in
            // SettingsTabColumn.
            SettingsTab.Storage -> StorageSettingsContent(storageVm, Modifier.verticalScroll(rememberScrollState()))
            // viewModel with the factory returns the ViewModel scoped to the current owner and
            // creates it on first use.
            SettingsTab.Integrations -> IntegrationsSettings(viewModel<IntegrationsViewModel>(factory = factory))
            // Display draws nothing here; the text size is set on the Player tab.
            SettingsTab.Display -> Unit
        }
    }
}

/** The Update tab: versions, the check / download / install button, progress and status. */
@Composable
private fun PhoneSettingsUpdate(update: UpdateState, onCheck: () -> Unit) {
    SettingsTabColumn {
        // A blank architecture adds nothing; any other value is appended in parentheses after the
        // version.
        Text("Installed version: ${update.currentVersion}" + update.architecture.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty())
        update.latestVersion?.let { Text("Latest version: $it") }
        // Disabled while a check or a download is running, so only one check can be in flight.
        Button(onClick = onCheck, enabled = !update.checking && !update.downloading) { Text("Check for updates") }
        // The bar shows only during a download and reads update.progress on each draw.
        if (update.downloading) LinearProgressIndicator(progress = { update.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        SettingsStatus(update.message)
    }
}
