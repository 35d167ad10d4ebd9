/*
 * Holds what the settings screen shows as one immutable value: the active tab, the stored Xtream
 * endpoints, license and registration progress, cloud sync status, and a nested state object for
 * each settings section.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

/**
 * Every property has a default, so SettingsUiState() alone gives the starting state: the Backup
 * tab, no endpoints or messages, all four busy or checking flags false, and each section object
 * built with no arguments. As a data class, a change is made with copy(), which keeps every field
 * not named in the call. connectionTests maps a String key to its ConnectionTestState.
 */
data class SettingsUiState(
    val activeTab: SettingsTab = SettingsTab.Backup,
    val endpoints: List<XtreamEndpointEntry> = emptyList(),
    val lastPlaylistId: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val hardwareId: String = "",
    val macAddress: String = "",
    val licenseType: String? = null,
    val temporary: Boolean = false,
    val licenseChecking: Boolean = false,
    val licenseMessage: String? = null,
    val googleRegisterBusy: Boolean = false,
    val googleRegisterMessage: String? = null,
    val licenseUnregisterBusy: Boolean = false,
    val licenseUnregisterMessage: String? = null,
    val temporaryDaysRemaining: Int? = null,
    val cloudSyncState: CloudSyncState = CloudSyncState.Idle,
    val cloudBackupPassword: CloudBackupPasswordState = CloudBackupPasswordState(),
    val pendingBrowserUrl: String? = null,
    val epg: EpgSettingsState = EpgSettingsState(),
    val subtitles: SubtitleSettingsState = SubtitleSettingsState(),
    val player: PlayerSettingsState = PlayerSettingsState(),
    val display: DisplaySettingsState = DisplaySettingsState(),
    val recordings: RecordingsSettingsState = RecordingsSettingsState(),
    val update: UpdateState = UpdateState(),
    val groups: GroupManagementState = GroupManagementState(),
    val connectionTests: Map<String, ConnectionTestState> = emptyMap(),
    val playlistInfo: PlaylistInfoState = PlaylistInfoState()
)
