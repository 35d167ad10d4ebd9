/*
 * Builds the phone UI from one set of view models, all made by the same factory for the hosting
 * ViewModel owner. Screen, section, search, dialog and player state are held with remember. While
 * setup is checking or visible on the Section screen, the wizard replaces everything. Otherwise a
 * Scaffold shows the top bar, the bottom navigation, and either Settings or the current section.
 * PhonePlayerHost is drawn over that content so the player can sit in the live section's inline
 * slot. Coroutines started once feed reminders, cloud-config events, license denials, the startup
 * playlist choice and VOD deep links into this state. The back handler, top bar and player all
 * read the same screen, section and liveView states.
 */
package com.ralrelor.tv.ui.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.ReminderEvent
import com.ralrelor.tv.cast.CastMiniController
import com.ralrelor.tv.cast.rememberCastSession
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.home.VodDeepLinkBus
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.downloads.DownloadsViewModel
import com.ralrelor.tv.ui.live.EpgViewModel
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.settings.SettingsTab
import com.ralrelor.tv.ui.settings.SettingsViewModel
import com.ralrelor.tv.ui.settings.SetupDeepLinkHandler
import com.ralrelor.tv.ui.setup.SetupWizardScreen
import com.ralrelor.tv.ui.setup.SetupWizardViewModel
import com.ralrelor.tv.ui.storage.StorageSettingsContent
import com.ralrelor.tv.ui.storage.StorageViewModel
import com.ralrelor.tv.ui.vod.MoviesView
import com.ralrelor.tv.ui.vod.SeriesView
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

/**
 * The phone UI: the setup wizard on first run, else the sections (Live TV, Movies, TV Shows,
 * Downloads) under a top bar, the Settings screen, the player, and the dialogs and snackbars the
 * app's events raise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneRoot(factory: AppViewModelFactory) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RalreLorApplication
    // viewModel() returns the same instance for the owner on every recomposition, so each child
    // composable receives shared view models rather than its own.
    val liveVm: LiveViewModel = viewModel(factory = factory)
    val epgVm: EpgViewModel = viewModel(factory = factory)
    val moviesVm: VodMoviesViewModel = viewModel(factory = factory)
    val seriesVm: VodSeriesViewModel = viewModel(factory = factory)
    val settingsVm: SettingsViewModel = viewModel(factory = factory)
    val setupVm: SetupWizardViewModel = viewModel(factory = factory)
    val downloadsVm: DownloadsViewModel = viewModel(factory = factory)
    val userPlaylistsVm: UserPlaylistsViewModel = viewModel(factory = factory)
    val storageVm: StorageViewModel = viewModel(factory = factory)

    // The State holders, not their values, are passed down, so children read the latest value when
    // they compose.
    val live = liveVm.state.collectAsState()
    val movies = moviesVm.state.collectAsState()
    val series = seriesVm.state.collectAsState()
    val setup = setupVm.state.collectAsState()
    val storageState = storageVm.state.collectAsState()

    // Starts on the Section screen at the Live section.
    val screen = remember { mutableStateOf(PhoneScreen.Section) }
    val section = remember { mutableStateOf(PhoneSection.Live) }
    val initialSettingsTab = remember { mutableStateOf<SettingsTab?>(null) }
    val liveView = remember { mutableStateOf<LiveView>(LiveView.Groups) }
    val searchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val storageDialogOpen = remember { mutableStateOf(false) }
    // Handed to the live section and read by PhonePlayerHost to place the inline player; null
    // means no slot is measured and inline mode is not chosen.
    val inlineVideoBounds = remember { mutableStateOf<Rect?>(null) }
    // Non-null outranks every other source in the player host, and the back handler below closes
    // it before anything else.
    val localPlay = remember { mutableStateOf<LocalPlayback?>(null) }
    val pendingReminder = remember { mutableStateOf<ReminderEvent?>(null) }
    val addToPlaylistFor = remember { mutableStateOf<AddToPlaylistTarget?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val rootScope = rememberCoroutineScope()

    // These effects sit before the setup early return, so they keep collecting while the wizard is
    // showing; each runs until PhoneRoot leaves composition.
    LaunchedEffect(Unit) { app.reminderEvents.collect(PendingReminderCollector(pendingReminder)) }
    LaunchedEffect(Unit) {
        app.cloudConfigEvents.collect(PhoneRootCloudConfigCollector(ctx, settingsVm, liveVm, moviesVm, seriesVm))
    }
    LaunchedEffect(Unit) {
        val show = PhoneRootSnackbarLauncher(rootScope, snackbar)
        LicensePermissions.denied.collect { show(it) }
    }
    // The playlist picked at start by connection capacity.
    LaunchedEffect(Unit) { PhoneRootPlaylistSelected(liveVm)(app.startupPlaylistCapacityCheck.await()) }
    // Composed before the wizard check, so setup deep links are handled during setup too.
    SetupDeepLinkHandler(settingsVm)

    // The wizard only takes over on the Section screen. After the cloud path switches to Settings,
    // the Settings screen shows even while setup is still visible.
    if (screen.value == PhoneScreen.Section && (setup.value.checking || setup.value.visible)) {
        SetupWizardScreen(
            state = setup.value,
            isTv = false,
            onLocalSources = setupVm::chooseLocalSources,
            onAcceptWarning = setupVm::acceptLicenseWarning,
            onCountry = setupVm::selectCountry,
            onSource = { setupVm.importSource(it, PhoneRootShowLiveAction(liveVm, section, screen)) },
            onManual = { setupVm.finishManual(PhoneRootOpenPlaylistsSettings(initialSettingsTab, screen)) },
            onShowProfile = setupVm::showProfileStep,
            onProfileDraft = setupVm::updateProfileDraft,
            onSubmitProfile = { setupVm.submitProfile(PhoneRootOpenPlaylistsSettings(initialSettingsTab, screen)) },
            onCloud = {
                setupVm.beginCloud {
                    // The tab is set before the screen switch so Settings opens directly on
                    // Backup.
                    initialSettingsTab.value = SettingsTab.Backup
                    screen.value = PhoneScreen.Settings
                }
            },
            onBack = setupVm::back,
            onMobile = setupVm::beginMobileSetup,
        )
        // Returning here leaves out the Scaffold, the player and the back handler while the wizard
        // shows.
        return
    }

    // Search is reset only when moving to a different section; tapping the current one keeps the
    // query.
    val switchSection: (PhoneSection) -> Unit = { next ->
        if (next != section.value) SearchResetAction(searchActive, searchQuery)()
        section.value = next
    }
    // A VOD deep link opens the movie or series it names.
    LaunchedEffect(Unit) {
        // Started after the setup return, so deep links are only collected once the sections are
        // composed.
        val onSection = PhoneRootSectionSwitched(switchSection, screen, initialSettingsTab)
        VodDeepLinkBus.targets.collect(PhoneDeepLinkVodOpen(moviesVm, seriesVm, onSection))
    }
    // The back arrow appears only on the Section screen when the section has left its root view;
    // Downloads never shows it.
    val showBack = screen.value == PhoneScreen.Section && when (section.value) {
        PhoneSection.Live -> liveView.value != LiveView.Groups
        PhoneSection.Movies -> movies.value.view != MoviesView.Categories
        PhoneSection.Series -> series.value.view != SeriesView.Categories
        PhoneSection.Downloads -> false
    }
    val closePlayer = localPlay.value != null
    // Priority is local playback, then Settings, then section navigation. With a download playing
    // over Settings, the first back press closes the player and the second leaves Settings.
    BackHandler(enabled = closePlayer || screen.value == PhoneScreen.Settings || showBack) {
        when {
            closePlayer -> localPlay.value = null
            screen.value == PhoneScreen.Settings -> SetupCloseAction(setupVm, setup, screen, initialSettingsTab)()
            else -> PhoneRootBackAction(liveVm, moviesVm, seriesVm, section, liveView)()
        }
    }

    // A non-null session shows the mini controller here and makes PhonePlayerHost hide the local
    // player.
    val castSession = rememberCastSession()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchActive.value && screen.value == PhoneScreen.Section) {
                        SectionSearchBar(
                            query = searchQuery.value,
                            onQueryChange = PhoneRootSearchQueryChanged(searchQuery),
                            onClose = SearchResetAction(searchActive, searchQuery),
                        )
                    } else {
                        Text(
                            if (screen.value == PhoneScreen.Settings) "Settings" else section.value.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = { PhoneRootBackButton(showBack, liveVm, moviesVm, seriesVm, section, liveView)() },
                actions = PhoneRootTopBarActions(
                    liveVm, screen, section, live, moviesVm, seriesVm, liveView, searchActive, searchQuery,
                    ctx, storageState, storageVm, storageDialogOpen,
                ),
            )
        },
        bottomBar = {
            Column {
                // The mini controller sits above the navigation bar inside the same bottom Column.
                if (castSession != null) CastMiniController(castSession, onStop = PhoneRootStopCasting(ctx))
                NavigationBar {
                    val onSection = PhoneRootSectionSwitched(switchSection, screen, initialSettingsTab)
                    // One item per PhoneSection entry in declaration order; none is selected while
                    // Settings is open.
                    PhoneSection.entries.forEach { s ->
                        NavigationBarItem(
                            selected = screen.value == PhoneScreen.Section && section.value == s,
                            onClick = { onSection(s) },
                            icon = { Icon(s.icon, contentDescription = null) },
                            label = { Text(s.title) },
                        )
                    }
                    // The Settings item sits after the section items.
                    NavigationBarItem(
                        selected = screen.value == PhoneScreen.Settings,
                        onClick = PhoneRootOpenSettings(screen),
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = { Text("Settings") },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Settings replaces only the section content; the player host below stays composed, so
            // playback continues behind Settings.
            if (screen.value == PhoneScreen.Settings) {
                // Back from Settings, Live TV shows the group layout that Settings stored.
                DisposableEffect(Unit) { onDispose { liveVm.refreshLists() } }
                PhoneSettingsScreen(
                    factory = factory,
                    settingsVm = settingsVm,
                    storageVm = storageVm,
                    userPlaylistsVm = userPlaylistsVm,
                    initialTab = initialSettingsTab.value,
                    onCloudRestored = CloudSetupFinishAction(setupVm, liveVm, moviesVm, seriesVm, screen, initialSettingsTab),
                )
            } else {
                // Each section receives the shared snackbar and rootScope so its messages and
                // launched work outlive the section's own composition.
                when (section.value) {
                    PhoneSection.Live -> PhoneLiveSection(
                        liveVm = liveVm,
                        epgVm = epgVm,
                        userPlaylistsVm = userPlaylistsVm,
                        live = live,
                        liveView = liveView,
                        searchActive = searchActive,
                        searchQuery = searchQuery,
                        addToPlaylistFor = addToPlaylistFor,
                        inlineVideoBounds = inlineVideoBounds,
                        snackbar = snackbar,
                        rootScope = rootScope,
                    )
                    PhoneSection.Movies -> PhoneMoviesSection(
                        factory = factory,
                        moviesVm = moviesVm,
                        userPlaylistsVm = userPlaylistsVm,
                        searchQuery = searchQuery.value,
                        addToPlaylistFor = addToPlaylistFor,
                        snackbar = snackbar,
                        rootScope = rootScope,
                    )
                    PhoneSection.Series -> PhoneSeriesSection(
                        factory = factory,
                        seriesVm = seriesVm,
                        userPlaylistsVm = userPlaylistsVm,
                        searchQuery = searchQuery.value,
                        addToPlaylistFor = addToPlaylistFor,
                        snackbar = snackbar,
                        rootScope = rootScope,
                    )
                    // Downloads have two play paths, both ending in localPlay, which the player
                    // host then plays first.
                    PhoneSection.Downloads -> PhoneDownloadsSection(
                        downloadsVm = downloadsVm,
                        onPlayLocal = DownloadPlayAction(rootScope, ctx, liveVm, moviesVm, seriesVm, localPlay),
                        onPlayCloud = LocalPlaybackStarter(liveVm, moviesVm, seriesVm, localPlay),
                    )
                }
            }
            // Composed last in the content Box so it draws above Settings or the section. The
            // inline slot counts as shown only on the Live section in a channel detail or playlist
            // channel view.
            PhonePlayerHost(
                liveVm = liveVm,
                moviesVm = moviesVm,
                seriesVm = seriesVm,
                downloadsVm = downloadsVm,
                live = live,
                localPlay = localPlay,
                inlineVideoBounds = inlineVideoBounds,
                inlineSlotShown = screen.value == PhoneScreen.Section && section.value == PhoneSection.Live &&
                    (liveView.value is LiveView.ChannelDetail || liveView.value is LiveView.PlaylistChannelView),
                castSession = castSession,
                snackbar = snackbar,
                rootScope = rootScope,
            )
        }
    }

    // The dialogs follow the Scaffold so they compose above it; clearing addToPlaylistFor removes
    // this dialog.
    addToPlaylistFor.value?.let { target -> AddToPlaylistDialog(target, userPlaylistsVm, addToPlaylistFor) }
    // Both the dismiss request and the Dismiss button clear pendingReminder; Watch is handed the
    // reminder, the live view model, the section state and localPlay.
    pendingReminder.value?.let { reminder ->
        AlertDialog(
            onDismissRequest = PendingReminderDismiss(pendingReminder),
            title = { Text("Reminder") },
            text = { Text("${reminder.programmeTitle} on ${reminder.channelName}") },
            confirmButton = {
                TextButton(onClick = ReminderOpen(reminder, liveVm, section, localPlay, pendingReminder)) { Text("Watch") }
            },
            dismissButton = { TextButton(onClick = PendingReminderDismiss(pendingReminder)) { Text("Dismiss") } },
        )
    }
    // The Storage dialog shows the same StorageSettingsContent as a body, with Close as its only
    // button.
    if (storageDialogOpen.value) {
        AlertDialog(
            onDismissRequest = StorageDialogDismiss(storageDialogOpen),
            title = { Text("Storage") },
            text = { StorageSettingsContent(storageVm) },
            confirmButton = { TextButton(onClick = StorageDialogDismiss(storageDialogOpen)) { Text("Close") } },
        )
    }
}

/** The search field that stands in the top bar's title while section search is open. */
@Composable
internal fun SectionSearchBar(query: String, onQueryChange: (String) -> Unit, onClose: () -> Unit) {
    // Single line with default keyboard options; the trailing action is built from the current
    // query, the close callback and the change callback.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        placeholder = { Text("Search") },
        trailingIcon = {
            IconButton(onClick = SectionSearchBarClearAction(query, onClose, onQueryChange)) {
                // The content description gives the icon-only button a spoken label.
                Icon(Icons.Default.Close, contentDescription = "Clear search")
            }
        },
        keyboardOptions = KeyboardOptions.Default,
    )
}

/** Picks the user playlist to add [target] to, or makes a new one named by the user. */
@Composable
internal fun AddToPlaylistDialog(
    target: AddToPlaylistTarget,
    userPlaylistsVm: UserPlaylistsViewModel,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) {
    // Collected here so the list updates when a playlist is created while the dialog is open.
    val state by userPlaylistsVm.state.collectAsState()
    var newName by remember { mutableStateOf("") }
    // Clearing the target removes the dialog, because PhoneRoot only composes it while
    // addToPlaylistFor is non-null.
    val close = { addToPlaylistFor.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(target.title) },
        text = {
            Column {
                LazyColumn {
                    // Only playlists of the target's scope are listed. Keying by id keeps item
                    // identity when the list changes.
                    items(state.playlists.filter { it.scope == target.scope }, key = { it.id }) { playlist ->
                        ListItem(
                            headlineContent = { Text(playlist.name) },
                            modifier = Modifier.clickable {
                                // close() runs right after the dispatch call, without waiting for
                                // any result.
                                dispatchAddToPlaylist(userPlaylistsVm, target, playlist.id)
                                close()
                            },
                        )
                    }
                }
                // The typed name lives only while the dialog is composed. "Create and add" is
                // disabled for a blank name and trims it, so "  Kids " becomes "Kids". The dialog
                // closes right after createPlaylist is called.
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    singleLine = true,
                    label = { Text("New playlist") },
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = newName.isNotBlank(),
                onClick = {
                    userPlaylistsVm.createPlaylist(newName.trim(), target.scope, AddToPlaylistNewId(userPlaylistsVm, target))
                    close()
                },
            ) { Text("Create and add") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}
